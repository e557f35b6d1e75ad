/*
 * Partial web-view dialog for inviting players. It reports back through a
 * Service.OnPlayerInviterComplete stored in CallbackRegistry under callbackId. Its web client
 * passes the inv_list fragment value from invitation_sent and users_invited ngcore URLs to
 * onInviteSent. Dismissing the dialog calls onDismiss and then removes the entry. The entry must
 * be pushed before these events; after dismissal, later URL events find no callback and only log.
 */
package com.ralnevan.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.ralnevan.android.jp.widget.JPUIWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.CallbackRegistry;

public class PlayerInviterDialog extends PartialViewDialog {

    public PlayerInviterDialog(Context context, int callbackId) {
        super(context, callbackId);

        // The entry is removed only after onDismiss returns and only when it was found. A repeated
        // dismissal therefore logs an error instead of notifying twice.
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Service.OnPlayerInviterComplete callback = (Service.OnPlayerInviterComplete) CallbackRegistry.getInstance().get(
                        Integer.toString(callbackId));
                if (callback != null) {
                    callback.onDismiss();
                    CallbackRegistry.getInstance().pop(Integer.toString(callbackId));
                } else {
                    Log.e("PlayerInviterDialog", "Invalid callback!");
                }
            }
        });
        // Unlike the share and upgrade dialogs, this one calls setBackEnabled(false), after the
        // dismiss listener is set.
        super.setBackEnabled(false);
    }

    @Override
    public void createWebView() {
        JPUIWebView newWebView = new JPUIWebView(this.getOwnerActivity());
        // The new client is stored in webClient before the swap. The previous web view, if any,
        // and the new one both end up using it.
        PartialViewWebClient newWebClient = this.webClient = new PlayerInviterWebClient(newWebView);
        if (this.webView != null)
            this.webView.setWebViewClient(newWebClient);
        this.webView = newWebView;
        if (this.webClient != null)
            this.webView.setWebViewClient(this.webClient);
    }

    public class PlayerInviterWebClient extends PartialViewWebClient {
        public PlayerInviterWebClient(WebView partialWebView) {
            super(partialWebView);
        }

        @Override
        public void handleNgcoreUrl(WebView view, String url, Bundle parameters) throws SDKException {
            // Base handling runs first for every ngcore URL, with null passed instead of the
            // received parameters.
            super.handleNgcoreUrl(view, url, null);

            Service.OnPlayerInviterComplete callback = (Service.OnPlayerInviterComplete) CallbackRegistry.getInstance().get(
                    Integer.toString(callbackId));
            // Without a registered callback, handling stops after the base step, so invite URLs
            // are dropped with only a log entry.
            if (callback == null) {
                Log.e("PlayerInviterDialog", "Invalid callback!");
                return;
            }
            // Both invitation_sent and users_invited hand the inv_list fragment value to the
            // callback. Other URLs get only the base handling.
            if (url.startsWith("ngcore:///invitation_sent") || url.startsWith("ngcore:///users_invited")) {
                callback.onInviteSent(getFragmentValues(url, "inv_list"));
            }

        }
    }
}
