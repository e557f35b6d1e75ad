/*
 * Shows a friend request page in a WebView dialog and reports the user IDs that the page returns.
 * Its web client copies the IDs from a friend_request_sent command URL into friendUserIds. When
 * the dialog is dismissed, the dismiss listener passes that list to the callback registered under
 * the dialog's callback ID.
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

import java.util.ArrayList;

public class FriendRequestSenderDialog extends PartialViewDialog {
    /**
     * This list stays empty unless a friend_request_sent URL arrives, so in that case the callback
     * receives an empty list.
     */
    public ArrayList<String> friendUserIds = new ArrayList<String>();

    public FriendRequestSenderDialog(Context context, int callbackId) {
        super(context, callbackId);

        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The callback is looked up by the decimal string of callbackId and removed after
                // use, so a second dismissal finds nothing and only logs an error.
                final Service.StringListCallback callback =
                    (Service.StringListCallback)CallbackRegistry.getInstance().get(Integer.toString(FriendRequestSenderDialog.this.callbackId));
                if (callback != null) {
                    callback.onResult(friendUserIds);
                    CallbackRegistry.getInstance().pop(Integer.toString(FriendRequestSenderDialog.this.callbackId));
                } else {
                    Log.e("FriendRequestSenderDialog", "Invalid callback!");
                }

            }
        });
    }

    @Override
    public void createWebView() {
        // This runs from the superclass constructor, where the owner activity is already set but
        // webView is still null, so only the new view gets the client.
        WebView wv = new JPUIWebView(this.getOwnerActivity());
        FriendRequestWebClient client = new FriendRequestWebClient(wv);
        this.webClient = client;
        if (null != this.webView) {
            this.webView.setWebViewClient(client);
        }
        this.webView = wv;
        if (null != this.webClient) {
            this.webView.setWebViewClient(this.webClient);
        }
    }

    public class FriendRequestWebClient extends PartialViewWebClient {

        public FriendRequestWebClient(WebView webView) {
            super(webView);
        }

        @Override
        public void handleNgcoreUrl(WebView view, String url, Bundle frameworkBundle) throws SDKException {
            // The parent handler runs first and is given no framework bundle, so a dismiss_window
            // command still closes this dialog.
            super.handleNgcoreUrl(view, url, null);
            if (url.startsWith("ngcore:///friend_request_sent")) {
                friendUserIds = this.getFragmentValues(url, "user_ids");
            }
        }

    }
}
