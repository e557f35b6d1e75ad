/*
 * Looks up one bank item by id through the JSON-RPC call bankinventory.get and hands the parsed
 * ItemData to a listener. Only the id, price, imageUrl, name and description fields are requested,
 * and ItemResponseHandler is left to parse the response and pick the listener method.
 */
package com.ralnevan.android.bank;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.ErrorMap;

import debit.ItemResponseHandler;

import network.ApiRequester;

import sdk.RalnevanRequestHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Inventory {

    /**
     * A null or empty itemId fails with a 400 error before the SDK state is checked. A
     * JSONException becomes BAD_REQUEST, and an SDKException from buildRequest becomes
     * RALNEVAN_NOT_INITIALIZED.
     */
    public static void getItem(String itemId, OnGetItemComplete onGetItemComplete) {
        if (itemId == null || itemId.length() == 0) {
            onGetItemComplete.onError(new com.ralnevan.android.Error(400, "Invalid Params : itemId is empty"));
            return;
        }
        try {
            ApiRequester requester = RalnevanRequestHelper.buildRequest();
            JSONObject params = new JSONObject();
            params.put("itemId", itemId);
            JSONArray fields = new JSONArray();
            fields.put("id").put("price").put("imageUrl").put("name").put("description");
            params.put("fields", fields);
            requester.callJsonRpc("bankinventory.get", params, new ItemResponseHandler(onGetItemComplete));
        } catch (JSONException e) {
            onGetItemComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            onGetItemComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    public interface OnGetItemComplete {
        void onError(com.ralnevan.android.Error error);

        void onSuccess(ItemData itemData);
    }
}
