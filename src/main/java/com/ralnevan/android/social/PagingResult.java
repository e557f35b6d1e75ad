/*
 * Holds the start, count and total of one page of a query result. setFromJson and toJsonObject use
 * the keys start, count and total. setFromResponseJson reads startIndex, itemsPerPage and
 * totalResults instead.
 */
package com.ralnevan.android.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Structure for holding response information of a paged query.
 */
public final class PagingResult
{
	public int start = 0;
	public int count = 0;
	public int total = 0;
	
	public static PagingResult createFromJson(JSONObject jo)
	{
		PagingResult result = new PagingResult();
		result.setFromJson(jo);
		return result;
	}

	public void setFromJson(JSONObject jo)
	{
		// optInt yields 0 for a missing key, so absent values reset the field to 0.
		this.start = jo.optInt("start");
		this.count = jo.optInt("count");
		this.total = jo.optInt("total");
	}

	public void setFromResponseJson(JSONObject jo) throws JSONException {
		// Absent keys keep the current value here, but a present non-integer value throws
		// JSONException.
		if (jo.has("startIndex"))
			this.start = jo.getInt("startIndex");
		if (jo.has("itemsPerPage"))
			this.count = jo.getInt("itemsPerPage");
		if (jo.has("totalResults"))
			this.total = jo.getInt("totalResults");
	}

	public JSONObject toJsonObject()
	{
		JSONObject jo = new JSONObject();
		try {
			jo.put("start", this.start);
			jo.put("count", this.count);
			jo.put("total", this.total);
		} catch (JSONException e) {
			// Not reachable here.
			e.printStackTrace();
		}
		return jo;
	}

}
