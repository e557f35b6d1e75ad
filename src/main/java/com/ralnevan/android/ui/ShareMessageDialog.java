/*
 * Partial web-view dialog for sharing a message. Its only link back to the caller is a
 * Service.DismissCallback stored in CallbackRegistry under callbackId, which receives onDismiss
 * and is then removed when the dialog is dismissed. Its web client adds nothing to the base ngcore
 * URL handling except passing null instead of the received parameters.
 */
package com.ralnevan.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.ralnevan.android.jp.widget.JPUIWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.jp.Service;
import com.ralnevan.android.utils.CallbackRegistry;

public class ShareMessageDialog extends PartialViewDialog {

    public ShareMessageDialog(Context context, int callbackId) {
        // The listener captures callbackId, so the entry must exist under
        // Integer.toString(callbackId) when the dialog is dismissed; otherwise only an error is
        // logged.
        super(context, callbackId);

        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Service.DismissCallback callback = (Service.DismissCallback) CallbackRegistry.getInstance().get(
                        Integer.toString(callbackId));
                // Removal follows onDismiss, so a second dismissal finds no entry and logs an
                // error rather than calling the callback again.
                if (callback != null) {
                    callback.onDismiss();
                    CallbackRegistry.getInstance().pop(Integer.toString(callbackId));
                } else {
                    Log.e("ShareMessageDialog", "Invalid callback!");
                }
            }
        });
    }

    @Override
    public void createWebView() {
        JPUIWebView newWebView = new JPUIWebView(this.getOwnerActivity());
        // As in the other partial dialogs, the new client is set on the previous web view, if one
        // exists, and then on the new one.
        PartialViewWebClient newWebClient = this.webClient = new ShareMessageWebClient(newWebView);
        if (this.webView != null)
            this.webView.setWebViewClient(newWebClient);
        this.webView = newWebView;
        if (this.webClient != null)
            this.webView.setWebViewClient(this.webClient);
    }

    public class ShareMessageWebClient extends PartialViewWebClient {
        public ShareMessageWebClient(WebView partialWebView) {
            super(partialWebView);
        }

        @Override
        public void handleNgcoreUrl(WebView view, String url, Bundle parameters) throws SDKException {
            super.handleNgcoreUrl(view, url, null);
        }
    }
}
