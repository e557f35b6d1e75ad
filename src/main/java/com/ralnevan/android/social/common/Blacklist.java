/*
 * Requests one page of a user's blacklist through the blacklist.get JSON-RPC method, optionally
 * narrowed to one personId. A null or empty userId is rejected before any request with an Error
 * coded 400. A null paging becomes a default PagingOption, and the PagingOption actually used goes
 * to the handler together with the callback.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.utils.ErrorMap;

import network.ApiRequester;
import app.social.CheckBlacklistResponseHandler;

import java.util.ArrayList;

import sdk.RalnevanRequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class Blacklist
{
	public interface OnCheckBlacklistComplete
	{
	    public abstract void onSuccess(ArrayList<String> result, PagingResult paging);
	    public abstract void onError(Error error);
	}

	public static void checkBlacklist(String userId,
			String personId,
			PagingOption paging,
			Blacklist.OnCheckBlacklistComplete callback)
	{
        if (userId == null || userId.length() == 0) {
        	Error err = new Error();
        	err.setCode(400);
       	 	err.setDescription("userId should not be empty");
            callback.onError(err);
        }
        else {

            // An empty personId means the personId filter is left out, so all entries are queried.
            if (personId == null) { personId = ""; }
            if (paging == null) { paging = new PagingOption(); }

	        try
	        {
	            ApiRequester requestObj = RalnevanRequestHelper.buildRequest();
	           
	            JSONObject params = new JSONObject();

                params.put("userId", userId);
                params.put("groupId", "@all");
                if (personId.length() != 0) {
                    params.put("personId", personId);
                }
                // The page window is sent as startIndex and count, taken from paging.start and
                // paging.count.
                params.put("startIndex", paging.start);
                params.put("count", paging.count);

	            requestObj.callJsonRpc("blacklist.get", params, new CheckBlacklistResponseHandler(callback, paging));
	        }
	        catch (JSONException e)
	        {
	        	// As with the other request helpers, build failures reach the callback
	        	// synchronously, before any network call.
	        	callback.onError(new Error(ErrorMap.BAD_REQUEST));
	        }
	        catch (SDKException e)
	        {
	            callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
	        }

        }
    }
}
