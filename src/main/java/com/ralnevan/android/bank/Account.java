/*
 * Fetches the user's balance through a provider built by BalanceFactory and reports it as a plain
 * int. The provider is cast to BalanceLoader, so the factory must return that type for an Account
 * or the call throws ClassCastException. Errors are logged and passed on unchanged, and on success
 * only the balance field is forwarded.
 */
package com.ralnevan.android.bank;

import android.util.Log;

import app.web.MessageBuilder;

import com.ralnevan.android.jp.BalanceFactory;

public final class Account {

    public static void getBalance(final OnGetBalanceComplete callback) {
        ((BalanceFactory.BalanceLoader) BalanceFactory.createBalanceProvider(new Account())).getBalance(new BalanceFactory.OnGetBalanceComplete() {
            @Override // com.ralnevan.android.jp.BalanceFactory.OnGetBalanceComplete
            public final void onError(com.ralnevan.android.Error error) {
                Log.e("Account", MessageBuilder.build("getBalance error:").append(error.toString()).toString());
                callback.onError(error);
            }

            @Override // com.ralnevan.android.jp.BalanceFactory.OnGetBalanceComplete
            public final void onSuccess(BalanceFactory.Balance balance) {
                callback.onSuccess(balance.balance);
            }
        });
    }

    public interface OnGetBalanceComplete {
        void onError(com.ralnevan.android.Error error);

        void onSuccess(int balance);
    }
}
