/*
 * Gives a balance reader only to callers whose class is on an allow-list, and fetches the
 * virtual-currency or coin balance with a "bankbalance.get" JSON-RPC call. createBalanceProvider
 * checks the caller's class and returns a BalanceLoader, whose getBalance builds the request.
 * BalanceCallback turns the API reply into a Balance or an Error and passes it to the caller's
 * OnGetBalanceComplete.
 */
package com.ralnevan.android.jp;

import network.ApiCallback;
import network.ApiRequester;

import app.log.ErrorLogger;
import app.log.ThrowableLogger;
import app.web.MessageBuilder;

import com.ralnevan.android.Error;
import com.ralnevan.android.Platform;
import com.ralnevan.android.bank.Account;
import com.ralnevan.android.jp.widget.JPBalanceButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.ErrorMap;

import debit.TransactionFetcher;

import java.util.ArrayList;
import java.util.List;

import sdk.RalnevanRequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class BalanceFactory {

    /**
     * The check compares the exact runtime class, so subclasses and anonymous subclasses of
     * allowed classes are rejected. A null argument fails at o.getClass() with a
     * NullPointerException.
     */
    public static BalanceProvider createBalanceProvider(Object o) {
        // only these classes may read the balance
        List<Class<?>> providerClasses = new ArrayList<Class<?>>() {
            {
                this.add(JPBalanceButton.class);
                this.add(TransactionFetcher.BillingStatusHandler.ItemLookupCallback.class);
                this.add(TransactionFetcher.DialogPurchaseFlow.TransactionListener.class);
                this.add(Account.class);
            }
        };

        if (!providerClasses.contains(o.getClass())) {
            String errorMessage =
                o.getClass().getCanonicalName() + " is not allowed to access to the virtual currency balance.";
            throw new UnsupportedOperationException(errorMessage);
        }

        return new BalanceLoader() {
            // Errors are delivered through onGetBalanceComplete rather than thrown. A JSON build
            // failure maps to BAD_REQUEST, and an uninitialized SDK maps to
            // RALNEVAN_NOT_INITIALIZED.
            public void getBalance(OnGetBalanceComplete onGetBalanceComplete) {
                try {
                    ApiRequester requester = RalnevanRequestHelper.buildRequest();
                    JSONObject paramJson = new JSONObject();
                    // "@app" is sent as literal text, not as a concrete app id.
                    paramJson.put("appId", "@app");
                    // Google market builds ask for "virtual_currency"; every other market asks for
                    // "coin".
                    paramJson.put("currencyId", Platform.isGoogleMarket() ? "virtual_currency" : "coin");
                    requester.callJsonRpc("bankbalance.get", paramJson, new BalanceCallback(onGetBalanceComplete));
                } catch (JSONException e) {
                    onGetBalanceComplete.onError(new Error(ErrorMap.BAD_REQUEST));
                } catch (SDKException e) {
                    onGetBalanceComplete.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
                }
            }
        };
    }

    /**
     * Marker interface with no methods; the object returned by createBalanceProvider must be cast
     * to BalanceLoader before getBalance can be called.
     */
    public interface BalanceProvider {
    }

    /** The provider handed out by createBalanceProvider; it reads the balance for its caller. */
    public interface BalanceLoader extends BalanceProvider {
        void getBalance(OnGetBalanceComplete onGetBalanceComplete);
    }

    public interface OnGetBalanceComplete {
        void onSuccess(Balance balance);

        void onError(Error e);
    }

    public static class Balance {
        public String state;
        public int limitation;
        public int balance;

        public static Balance createFromJson(JSONObject jsonObject) {
            Balance balance = new Balance();
            balance.setFromJson(jsonObject);
            return balance;
        }

        /**
         * Missing keys do not throw: state becomes "" and limitation and balance become 0, so a
         * zero balance cannot be told apart from an absent field.
         */
        public void setFromJson(JSONObject jsonObject) {
            this.state = jsonObject.optString("state");
            this.limitation = jsonObject.optInt("limitation");
            this.balance = jsonObject.optInt("balance");
        }
    }

    /**
     * Adapts ApiCallback outcomes to OnGetBalanceComplete. A transport failure becomes
     * NETWORK_UNAVAILABLE, an API error is logged and passed on unchanged, and a result is parsed
     * into a Balance.
     */
    public static class BalanceCallback extends ApiCallback {

        public final OnGetBalanceComplete completeCallback;

        public BalanceCallback(OnGetBalanceComplete completeCallback) {
            super(completeCallback);
            this.completeCallback = completeCallback;
        }

        @Override
        public void onFailure(Throwable throwable, String response) {
            ThrowableLogger.logThrowable(
                throwable,
                MessageBuilder.build("getBalance - request failure due to not connecting to the server: "),
                "BalanceFactory"
            );
            completeCallback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
        }

        @Override
        public void onResult(JSONObject jsonObject) {
            // The whole result object is parsed as the balance; no field is checked first.
            completeCallback.onSuccess(Balance.createFromJson(jsonObject));
        }

        @Override
        public void onApiError(Error error, JSONObject jsonObject) {
            ErrorLogger.logError(
                error,
                MessageBuilder.build("getBalance - request failure").append(error.getCode()),
                "BalanceFactory"
            );
            completeCallback.onError(error);
        }
    }
}
