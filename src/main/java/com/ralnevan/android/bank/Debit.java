/*
 * Drives a bank debit transaction through JSON-RPC calls, with results delivered to
 * caller-supplied listeners instead of return values. Open, close and cancel differ only in the
 * state string they send, and getTransaction and getPendingTransactions delegate straight to
 * TransactionFetcher. createTransaction and continueTransaction are multi-step flows: they set up
 * a handler object from TransactionFetcher, then either start with bankstatus.get or, on the
 * Google market, call the handler's next step directly. BillingItem and Transaction are mutable
 * holders filled from server JSON with opt lookups, so missing scalar keys become empty strings or
 * zero.
 */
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
     * Sends {"transactionId": id, "transaction": {"state": "canceled"}}. Both success and error
     * come back through a ProcessTransactionCallback that wraps the listener. A null transactionId
     * is simply absent from the params and is not rejected here.
     */
    public static void cancelTransaction(String transactionId, OnProcessTransactionComplete onProcessTransactionComplete) {
        try {
            ApiRequester requester = RalnevanRequestHelper.buildRequest();
            JSONObject params = new JSONObject();
            params.put("transactionId", transactionId);
            JSONObject transaction = new JSONObject();
            transaction.put("state", "canceled");
            params.put("transaction", transaction);
            requester.callJsonRpc("bankdebit.update", params, new TransactionFetcher.ProcessTransactionCallback(onProcessTransactionComplete));
        } catch (JSONException e) {
            onProcessTransactionComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            onProcessTransactionComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    /**
     * The request has the same shape as in cancelTransaction and openTransaction; only the state
     * string differs. A change to the parameter layout must therefore be made in all three
     * methods.
     */
    public static void closeTransaction(String transactionId, OnProcessTransactionComplete onProcessTransactionComplete) {
        try {
            ApiRequester requester = RalnevanRequestHelper.buildRequest();
            JSONObject params = new JSONObject();
            params.put("transactionId", transactionId);
            JSONObject transaction = new JSONObject();
            transaction.put("state", "closed");
            params.put("transaction", transaction);
            requester.callJsonRpc("bankdebit.update", params, new TransactionFetcher.ProcessTransactionCallback(onProcessTransactionComplete));
        } catch (JSONException e) {
            onProcessTransactionComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            onProcessTransactionComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    /**
     * Resumes an existing transaction in the dialog flow, so the listener may also receive
     * onCancel. The id is stored on the DialogPurchaseFlow before branching, because the
     * Google-market branch reads it back from a flow object instead of from the argument.
     */
    public static void continueTransaction(String transactionId, OnProcessTransactionWithDialogComplete onProcessTransactionWithDialogComplete) {
        try {
            ApiRequester requester = RalnevanRequestHelper.buildRequest();
            TransactionFetcher.DialogPurchaseFlow dialogPurchaseFlow = new TransactionFetcher.DialogPurchaseFlow(onProcessTransactionWithDialogComplete);
            dialogPurchaseFlow.transactionId = transactionId;
            JSONObject params = new JSONObject();
            params.put("appId", "@app");
            if (Platform.isGoogleMarket()) {
                // Skip the bank status request and fetch the transaction directly
                TransactionFetcher.DialogPurchaseFlow owner = dialogPurchaseFlow.bankStatusCallback.flow;
                TransactionFetcher.getTransaction(owner.transactionId, owner.transactionListener);
            } else {
                requester.callJsonRpc("bankstatus.get", params, dialogPurchaseFlow.bankStatusCallback);
            }
        } catch (JSONException e) {
            onProcessTransactionWithDialogComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            onProcessTransactionWithDialogComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    /**
     * Only one billing item is accepted: a null list, an empty list or a list of two items each
     * end with a 400 error before any request is built. A null element is checked only after
     * buildRequest, so an uninitialized SDK is reported as RALNEVAN_NOT_INITIALIZED even when the
     * item is null.
     */
    public static void createTransaction(ArrayList<BillingItem> billingItems, String transactionId, OnProcessTransactionWithDialogComplete onProcessTransactionWithDialogComplete) {
        if (billingItems == null || billingItems.size() != 1) {
            onProcessTransactionWithDialogComplete.onError(new com.ralnevan.android.Error(400, "Invalid Parameter. size of BillingItems must be 1 for now."));
            return;
        }
        try {
            ApiRequester requester = RalnevanRequestHelper.buildRequest();
            BillingItem billingItem = billingItems.get(0);
            if (billingItem == null) {
                onProcessTransactionWithDialogComplete.onError(new com.ralnevan.android.Error(400, "Invalid Parameter. BillingItem instance is null."));
                return;
            }
            JSONObject params = new JSONObject();
            params.put("appId", "@app");
            TransactionFetcher.BillingStatusHandler billingStatusHandler = new TransactionFetcher.BillingStatusHandler(onProcessTransactionWithDialogComplete);
            // The quantity, the caller's transaction id and the item travel on the handler into
            // the later steps. The Google-market branch reads billingItem back right away, so
            // these assignments must come before the branch.
            billingStatusHandler.quantity = billingItem.getQuantity();
            billingStatusHandler.transactionId = transactionId;
            billingStatusHandler.billingItem = billingItem;
            if (Platform.isGoogleMarket()) {
                // Skip the bank status request and continue with the item directly
                TransactionFetcher.BillingStatusHandler.BillingItemHandler itemHandler = billingStatusHandler.billingItemHandler;
                itemHandler.lookupItem(itemHandler.handler.billingItem);
            } else {
                requester.callJsonRpc("bankstatus.get", params, billingStatusHandler.billingItemHandler);
            }
        } catch (JSONException e) {
            onProcessTransactionWithDialogComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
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

    /**
     * This is a direct pass-through, so a null id behaves exactly like getPendingTransactions.
     */
    public static void getTransaction(String transactionId, OnProcessTransactionComplete onProcessTransactionComplete) {
        TransactionFetcher.getTransaction(transactionId, onProcessTransactionComplete);
    }

    /**
     * The request has the same shape as the close and cancel requests, with state "open".
     * Reopening a transaction makes it one that getPendingTransactions can return.
     */
    public static void openTransaction(String transactionId, OnProcessTransactionComplete onProcessTransactionComplete) {
        try {
            ApiRequester requester = RalnevanRequestHelper.buildRequest();
            JSONObject params = new JSONObject();
            params.put("transactionId", transactionId);
            JSONObject transaction = new JSONObject();
            transaction.put("state", "open");
            params.put("transaction", transaction);
            requester.callJsonRpc("bankdebit.update", params, new TransactionFetcher.ProcessTransactionCallback(onProcessTransactionComplete));
        } catch (JSONException e) {
            onProcessTransactionComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            onProcessTransactionComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    /**
     * One purchase line: an item and a quantity, which stay null and 0 until they are set.
     */
    public static class BillingItem {
        public ItemData item = null;
        public int quantity = 0;

        public static BillingItem createFromJson(JSONObject json) {
            BillingItem billingItem = new BillingItem();
            billingItem.setFromJson(json);
            return billingItem;
        }

        public ItemData getItem() {
            return this.item;
        }

        public int getQuantity() {
            return this.quantity;
        }

        /**
         * A missing quantity, or one that is not a number, becomes 0 through optInt.
         */
        public void setFromJson(JSONObject json) {
            setItem(ItemData.createFromJson(json.optJSONObject("item")));
            setQuantity(json.optInt("quantity"));
        }

        public void setItem(ItemData itemData) {
            this.item = itemData;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        /**
         * Nests the item's own JSON under "item", the same layout that setFromJson reads, so a
         * parsed value can be written back in the shape the server sent.
         */
        public JSONObject toJsonObject() {
            JSONObject json = new JSONObject();
            try {
                json.put("item", getItem().toJsonObject());
                json.put("quantity", getQuantity());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * The server's view of a transaction. The string fields start empty, and items stays null
     * until setFromJson or setItems runs.
     */
    public static class Transaction {
        public String id = "";
        public ArrayList<BillingItem> items;
        public String comment = "";
        public String state = "";
        public String published = "";
        public String updated = "";

        public static Transaction createFromJson(JSONObject json) {
            Transaction transaction = new Transaction();
            transaction.setFromJson(json);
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

        /**
         * getUpdate and getUpdated return the same field, and setUpdate and setUpdated both write
         * it.
         */
        public String getUpdate() {
            return this.updated;
        }

        public String getUpdated() {
            return this.updated;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        /**
         * Each call replaces all six fields, items included with a fresh list, so nothing from an
         * earlier parse survives. Without an "items" array the list is empty rather than null;
         * with one, the entries are parsed in array order.
         */
        public void setFromJson(JSONObject json) {
            setId(json.optString("id"));
            setComment(json.optString("comment"));
            setState(json.optString("state"));
            setPublished(json.optString("published"));
            setUpdated(json.optString("updated"));
            ArrayList<BillingItem> billingItems = new ArrayList<>();
            JSONArray itemsArray = json.optJSONArray("items");
            if (itemsArray == null) {
                setItems(billingItems);
                return;
            }
            for (int i = 0; i < itemsArray.length(); i++) {
                billingItems.add(BillingItem.createFromJson(itemsArray.optJSONObject(i)));
            }
            setItems(billingItems);
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setItems(ArrayList<BillingItem> items) {
            this.items = items;
        }

        public void setPublished(String published) {
            this.published = published;
        }

        public void setState(String state) {
            this.state = state;
        }

        public void setUpdate(String updated) {
            this.updated = updated;
        }

        public void setUpdated(String updated) {
            this.updated = updated;
        }
    }

    public interface OnProcessTransactionComplete {
        void onError(com.ralnevan.android.Error error);

        void onSuccess(Transaction transaction);
    }

    /**
     * Used by the dialog flows; it adds onCancel alongside success and error.
     */
    public interface OnProcessTransactionWithDialogComplete {
        void onCancel();

        void onError(com.ralnevan.android.Error error);

        void onSuccess(Transaction transaction);
    }
}
