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
     * A null or empty id is rejected with a 400 error before any request. The requested fields
     * match the five keys ItemData.setFromJson reads.
     */
    public static void getItem(String itemId, OnGetItemComplete onGetItemComplete) {
        if (itemId == null || itemId.length() == 0) {
            onGetItemComplete.onError(new com.ralnevan.android.Error(400, "Invalid Params : itemId is empty"));
            return;
        }
        try {
            ApiRequester buildRequest = RalnevanRequestHelper.buildRequest();
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("itemId", itemId);
            JSONArray jSONArray = new JSONArray();
            jSONArray.put("id").put("price").put("imageUrl").put("name").put("description");
            jSONObject.put("fields", jSONArray);
            buildRequest.callJsonRpc("bankinventory.get", jSONObject, new ItemResponseHandler(onGetItemComplete));
        } catch (JSONException e) {
            onGetItemComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e2) {
            onGetItemComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    public interface OnGetItemComplete {
        void onError(com.ralnevan.android.Error error);

        void onSuccess(ItemData itemData);
    }
}
