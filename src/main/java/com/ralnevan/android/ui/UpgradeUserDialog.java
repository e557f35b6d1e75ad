/*
 * Partial web-view dialog for the user upgrade flow. Its web client watches for the ngcore
 * upgrade_callback URL, reads its status parameter, logs an error status and then cancels the
 * dialog. Cancelling dismisses the dialog, and the dismiss listener then calls onDismiss on the
 * registered callback and removes that entry from CallbackRegistry.
 */
package com.ralnevan.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.jp.widget.JPUIWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.CallbackRegistry;

import sdk.UrlUtils;

/**
 * Partial web dialog for upgrading the user. On dismiss it notifies the
 * Ralnevan.OnUpgradeDialogComplete stored under callbackId.
 */
public class UpgradeUserDialog extends PartialViewDialog {

    public UpgradeUserDialog(Context context, int callbackId) {
        super(context, callbackId);

        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Ralnevan.OnUpgradeDialogComplete callback = (Ralnevan.OnUpgradeDialogComplete) CallbackRegistry.getInstance().get(
                        Integer.toString(callbackId));
                if (callback != null) {
                    callback.onDismiss();
                    // The entry is removed only after onDismiss and only when it was found. A
                    // repeated dismissal logs an error rather than notifying twice.
                    CallbackRegistry.getInstance().pop(Integer.toString(callbackId));
                } else {
                    Log.e("UpgradeUserDialog", "Invalid callback!");
                }
            }
        });
    }

    @Override
    public void createWebView() {
        JPUIWebView newWebView = new JPUIWebView(this.getOwnerActivity());
        // The new client replaces webClient before the web view swap, and the earlier web view, if
        // present, is pointed at it as well.
        PartialViewWebClient newWebClient = this.webClient = new UpgradeUserWebClient(newWebView);
        if (this.webView != null)
            this.webView.setWebViewClient(newWebClient);
        this.webView = newWebView;
        if (this.webClient != null)
            this.webView.setWebViewClient(this.webClient);
    }

    public class UpgradeUserWebClient extends PartialViewWebClient {
        public UpgradeUserWebClient(WebView partialWebView) {
            super(partialWebView);
        }

        @Override
        public void handleNgcoreUrl(WebView view, String url, Bundle parameters) throws SDKException {
            // Base handling runs for every ngcore URL before the upgrade check, with null passed
            // instead of the received parameters.
            super.handleNgcoreUrl(view, url, null);

            if (url.startsWith("ngcore:///upgrade_callback")) {
                // The status comes from the parameters parsed out of this URL. A missing status
                // key falls back to the empty string and takes the default branch.
                Bundle args = UrlUtils.parseUrlParams(url);

                // Only "error" is logged. "success", any other status and none lead to the same
                // close.
                switch (args.getString("status", "")) {
                case "success":
                    break;
                case "error":
                    Log.e("UpgradeUserDialog", "Error. User upgrade failed.");
                    break;
                default:
                    break;
                }
                // Every upgrade_callback URL closes the dialog, whatever its status. cancel() goes
                // on to dismiss, which fires the listener set in the constructor.
                UpgradeUserDialog.this.cancel();
            }

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only delegates to the base error handling; nothing extra is logged or reported here.
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
