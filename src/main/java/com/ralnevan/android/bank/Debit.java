package com.ralnevan.android.bank;

import com.ralnevan.android.Platform;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.ErrorMap;

import debit.TransactionFetcher;

import network.ApiRequester;

import java.util.ArrayList;

import sdk.RalnevanRequestHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bank debit transactions. Every state change goes through bankdebit.update. Before sending, a
 * JSONException is reported as BAD_REQUEST and an SDKException as RALNEVAN_NOT_INITIALIZED.
 */
public final class Debit {

    /**
     * Payload example: {"transactionId": id, "transaction": {"state": "canceled"}}. Close and open
     * differ only in the state value.
     */
    public static void cancelTransaction(String transactionId, OnProcessTransactionComplete onProcessTransactionComplete) {
        try {
            ApiRequester buildRequest = RalnevanRequestHelper.buildRequest();
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("transactionId", transactionId);
            JSONObject jSONObject2 = new JSONObject();
            jSONObject2.put("state", "canceled");
            jSONObject.put("transaction", jSONObject2);
            buildRequest.callJsonRpc("bankdebit.update", jSONObject, new TransactionFetcher.ProcessTransactionCallback(onProcessTransactionComplete));
        } catch (JSONException e) {
            onProcessTransactionComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e2) {
            onProcessTransactionComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    public static void closeTransaction(String transactionId, OnProcessTransactionComplete onProcessTransactionComplete) {
        try {
            ApiRequester buildRequest = RalnevanRequestHelper.buildRequest();
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("transactionId", transactionId);
            JSONObject jSONObject2 = new JSONObject();
            jSONObject2.put("state", "closed");
            jSONObject.put("transaction", jSONObject2);
            buildRequest.callJsonRpc("bankdebit.update", jSONObject, new TransactionFetcher.ProcessTransactionCallback(onProcessTransactionComplete));
        } catch (JSONException e) {
            onProcessTransactionComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e2) {
            onProcessTransactionComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    /**
     * On the Google market the bankstatus.get call is skipped and the transaction is fetched at
     * once. The appId object is then built but not sent.
     */
    public static void continueTransaction(String transactionId, OnProcessTransactionWithDialogComplete onProcessTransactionWithDialogComplete) {
        try {
            ApiRequester buildRequest = RalnevanRequestHelper.buildRequest();
            TransactionFetcher.DialogPurchaseFlow dialogPurchaseFlow = new TransactionFetcher.DialogPurchaseFlow(onProcessTransactionWithDialogComplete);
            dialogPurchaseFlow.transactionId = transactionId;
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("appId", "@app");
            if (Platform.isGoogleMarket()) {
                // Skip the bank status request and fetch the transaction directly
                TransactionFetcher.DialogPurchaseFlow owner = dialogPurchaseFlow.bankStatusCallback.flow;
                TransactionFetcher.getTransaction(owner.transactionId, owner.transactionListener);
            } else {
                buildRequest.callJsonRpc("bankstatus.get", jSONObject, dialogPurchaseFlow.bankStatusCallback);
            }
        } catch (JSONException e) {
            onProcessTransactionWithDialogComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e2) {
            onProcessTransactionWithDialogComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    /**
     * Exactly one item is accepted. The list check runs before buildRequest, so a bad list is
     * reported as 400 even when the SDK is not initialized. The null-item check runs after
     * buildRequest, so there the not-initialized error comes first.
     */
    public static void createTransaction(ArrayList<BillingItem> billingItems, String transactionId, OnProcessTransactionWithDialogComplete onProcessTransactionWithDialogComplete) {
        if (billingItems == null || billingItems.size() != 1) {
            onProcessTransactionWithDialogComplete.onError(new com.ralnevan.android.Error(400, "Invalid Parameter. size of BillingItems must be 1 for now."));
            return;
        }
        try {
            ApiRequester buildRequest = RalnevanRequestHelper.buildRequest();
            BillingItem billingItem = billingItems.get(0);
            if (billingItem == null) {
                onProcessTransactionWithDialogComplete.onError(new com.ralnevan.android.Error(400, "Invalid Parameter. BillingItem instance is null."));
                return;
            }
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("appId", "@app");
            TransactionFetcher.BillingStatusHandler billingStatusHandler = new TransactionFetcher.BillingStatusHandler(onProcessTransactionWithDialogComplete);
            billingStatusHandler.quantity = billingItem.getQuantity();
            billingStatusHandler.transactionId = transactionId;
            billingStatusHandler.billingItem = billingItem;
            // On the Google market the item is processed locally and no status request is sent.
            if (Platform.isGoogleMarket()) {
                // Skip the bank status request and continue with the item directly
                TransactionFetcher.BillingStatusHandler.BillingItemHandler itemHandler = billingStatusHandler.billingItemHandler;
                itemHandler.lookupItem(itemHandler.handler.billingItem);
            } else {
                buildRequest.callJsonRpc("bankstatus.get", jSONObject, billingStatusHandler.billingItemHandler);
            }
        } catch (JSONException e) {
            onProcessTransactionWithDialogComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e2) {
            onProcessTransactionWithDialogComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    /**
     * getTransaction without an id (JSONObject drops a null value): {"transaction": {"state":
     * "open"}}, the oldest transaction still open.
     */
    public static void getPendingTransactions(OnProcessTransactionComplete onProcessTransactionComplete) {
        TransactionFetcher.getTransaction(null, onProcessTransactionComplete);
    }

    public static void getTransaction(String transactionId, OnProcessTransactionComplete onProcessTransactionComplete) {
        TransactionFetcher.getTransaction(transactionId, onProcessTransactionComplete);
    }

    public static void openTransaction(String transactionId, OnProcessTransactionComplete onProcessTransactionComplete) {
        try {
            ApiRequester buildRequest = RalnevanRequestHelper.buildRequest();
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("transactionId", transactionId);
            JSONObject jSONObject2 = new JSONObject();
            jSONObject2.put("state", "open");
            jSONObject.put("transaction", jSONObject2);
            buildRequest.callJsonRpc("bankdebit.update", jSONObject, new TransactionFetcher.ProcessTransactionCallback(onProcessTransactionComplete));
        } catch (JSONException e) {
            onProcessTransactionComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e2) {
            onProcessTransactionComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    /**
     * Quantity defaults to 0 when the JSON has no usable "quantity" value.
     */
    public static class BillingItem {
        public ItemData item = null;
        public int quantity = 0;

        public static BillingItem createFromJson(JSONObject jSONObject) {
            BillingItem billingItem = new BillingItem();
            billingItem.setFromJson(jSONObject);
            return billingItem;
        }

        public ItemData getItem() {
            return this.item;
        }

        public int getQuantity() {
            return this.quantity;
        }

        public void setFromJson(JSONObject jSONObject) {
            setItem(ItemData.createFromJson(jSONObject.optJSONObject("item")));
            setQuantity(jSONObject.optInt("quantity"));
        }

        public void setItem(ItemData itemData) {
            this.item = itemData;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public JSONObject toJsonObject() {
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("item", getItem().toJsonObject());
                jSONObject.put("quantity", getQuantity());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jSONObject;
        }
    }

    /**
     * String fields default to "". optString also yields "" for missing keys, so after setFromJson
     * none of them are null. getUpdate and setUpdate are aliases for the updated field.
     */
    public static class Transaction {
        public String id = "";
        public ArrayList<BillingItem> items;
        public String comment = "";
        public String state = "";
        public String published = "";
        public String updated = "";

        public static Transaction createFromJson(JSONObject jSONObject) {
            Transaction transaction = new Transaction();
            transaction.setFromJson(jSONObject);
            return transaction;
        }

        public String getComment() {
            return this.comment;
        }

        public String getId() {
            return this.id;
        }

        public ArrayList<BillingItem> getItems() {
            return this.items;
        }

        public String getPublished() {
            return this.published;
        }

        public String getState() {
            return this.state;
        }

        public String getUpdate() {
            return this.updated;
        }

        public String getUpdated() {
            return this.updated;
        }

        public void setComment(String str) {
            this.comment = str;
        }

        public void setFromJson(JSONObject jSONObject) {
            setId(jSONObject.optString("id"));
            setComment(jSONObject.optString("comment"));
            setState(jSONObject.optString("state"));
            setPublished(jSONObject.optString("published"));
            setUpdated(jSONObject.optString("updated"));
            ArrayList<BillingItem> arrayList = new ArrayList<>();
            JSONArray optJSONArray = jSONObject.optJSONArray("items");
            // Without an "items" array the list is set empty rather than null.
            if (optJSONArray == null) {
                setItems(arrayList);
                return;
            }
            for (int i = 0; i < optJSONArray.length(); i++) {
                arrayList.add(BillingItem.createFromJson(optJSONArray.optJSONObject(i)));
            }
            setItems(arrayList);
        }

        public void setId(String str) {
            this.id = str;
        }

        public void setItems(ArrayList<BillingItem> arrayList) {
            this.items = arrayList;
        }

        public void setPublished(String str) {
            this.published = str;
        }

        public void setState(String str) {
            this.state = str;
        }

        public void setUpdate(String str) {
            this.updated = str;
        }

        public void setUpdated(String str) {
            this.updated = str;
        }
    }

    public interface OnProcessTransactionComplete {
        void onError(com.ralnevan.android.Error error);

        void onSuccess(Transaction transaction);
    }

    public interface OnProcessTransactionWithDialogComplete {
        void onCancel();

        void onError(com.ralnevan.android.Error error);

        void onSuccess(Transaction transaction);
    }
}
