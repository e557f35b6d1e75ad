/*
 * Wraps three JSON-RPC calls that delete, read and update string key-value entries. Each method
 * gets a requester from RalnevanRequestHelper.buildRequest. It fills params with the fixed appId,
 * userId and groupId values "@app", "@me" and "@self". It then passes the params to a response
 * handler that later reports to the given callback. Each callback interface has onSuccess and
 * onError, and each method calls onError synchronously when building the request fails.
 */
package com.ralnevan.android.social.common;

import android.util.Log;

import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.ErrorMap;

import network.ApiRequester;
import app.social.DeleteEntriesResponseHandler;
import app.social.GetEntriesResponseHandler;
import app.social.UpdateEntriesResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import sdk.RalnevanRequestHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Covers the raw new ArrayList() assigned to an ArrayList<String> in getEntries.
 */
@SuppressWarnings("unchecked")
public final class Appdata {

	public interface OnDeleteEntriesComplete {
	    void onSuccess(ArrayList<String> deletedEntries);
	    void onError(Error error);
	};

	public interface OnGetEntriesComplete
	{
	    void onSuccess(HashMap<String, String> result);
	    void onError(Error error);
	}	

	public interface OnUpdateEntriesComplete {
	    void onSuccess(ArrayList<String> result);
	    void onError(Error error);
	}	
	
	public static void deleteEntries(ArrayList<String> keys,
			Appdata.OnDeleteEntriesComplete callback) {
        // Null or empty keys fail at once with BAD_REQUEST, and no request is sent.
        if (keys == null || keys.isEmpty()) {
            Log.w("JPAppdata", "Keys for delete is not specified.");
            callback.onError(new Error(ErrorMap.BAD_REQUEST));
        } else {
            try {
                ApiRequester requestObj = RalnevanRequestHelper.buildRequest();
                JSONObject params = new JSONObject();
                params.put("keys", new JSONArray(keys));

                params.put("appId", "@app");
                params.put("userId", "@me");
                params.put("groupId", "@self");
                // The handler receives the requested keys as well as the callback.
                requestObj.callJsonRpc("appdata.delete", params, new DeleteEntriesResponseHandler(callback, keys));
            } catch (JSONException e) {
                // A JSON build failure is reported as a bad request, and an uninitialized SDK as
                // RALNEVAN_NOT_INITIALIZED; the callback is called synchronously in both cases.
                callback.onError(new Error(ErrorMap.BAD_REQUEST));
            } catch (SDKException e) {
                callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            }
        }
    }	

    public static void getEntries(ArrayList<String> keys,	
    								OnGetEntriesComplete callback){
       
        // Unlike deleteEntries, null keys are not an error. They become an empty list, and the
        // request is sent with an empty keys array.
        if (keys == null) {
            keys = new ArrayList();
        }

        try {
            final JSONArray keyArray = new JSONArray();
            for (String key : keys) {
                keyArray.put(key);
            }

            ApiRequester requestObj = RalnevanRequestHelper.buildRequest();
            final JSONObject params = new JSONObject();
            params.put("keys", keyArray);
            params.put("appId", "@app");
            params.put("userId", "@me");
            params.put("groupId", "@self");
            
            // This handler takes only the callback, with no key list.
            requestObj.callJsonRpc("appdata.get", params, new GetEntriesResponseHandler(callback));
        } catch (JSONException e) {
            // Build failures map the same way as in deleteEntries: JSONException becomes
            // BAD_REQUEST and SDKException becomes RALNEVAN_NOT_INITIALIZED.
            callback.onError(new Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
	}

    public static void updateEntries(HashMap<String, String> entries,
			Appdata.OnUpdateEntriesComplete callback) {
        // Null or empty entries report success with a null list instead of an error, and no
        // request is sent, so onSuccess must accept null.
        if (entries == null || entries.isEmpty()) {
            Log.w("JPAppdata", "Entries for update is not specified.");
            callback.onSuccess(null);
        } else {
            try {
                ApiRequester requestObj = RalnevanRequestHelper.buildRequest();
                JSONObject params = new JSONObject();
                JSONArray fields = new JSONArray();
                JSONObject data = new JSONObject();

                // Each entry adds its key to fields and its key and value to data, so fields lists
                // the keys of data. For {a=1, b=2} this gives fields [a, b] in HashMap iteration
                // order and data {"a":"1","b":"2"}.
                Iterator<Map.Entry<String, String>> iterator = entries.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    String key = entry.getKey();
                    String value = entry.getValue();

                    fields.put(key);
                    data.put(key, value);
                }

                params.put("fields", fields);
                params.put("data", data);
                params.put("appId", "@app");
                params.put("userId", "@me");
                params.put("groupId", "@self");
                requestObj.callJsonRpc("appdata.update", params, new UpdateEntriesResponseHandler(callback, entries));
            } catch (JSONException e) {
                callback.onError(new Error(ErrorMap.BAD_REQUEST));
            } catch (SDKException e) {
                callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            }
        }
    }
}
