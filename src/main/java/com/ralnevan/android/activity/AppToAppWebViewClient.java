package com.ralnevan.android.activity;

import android.content.Intent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;

/**
 * Sends login and app-link navigations out of the WebView to the client app. Every navigation it
 * handles also finishes the hosting activity.
 */
public class AppToAppWebViewClient extends WebViewClient {
    public final SLAppToAppActivity activity;

    public AppToAppWebViewClient(SLAppToAppActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds an intent from an intent-style URI but clears the component, the selector and the URI
     * grant flags, and adds the browsable category. The page can then choose only the action and
     * data, not which component receives the intent, a non-browsable activity, or which content
     * URIs it may read or write.
     */
    private static Intent parseAppIntent(String uri) throws URISyntaxException {
        Intent intent = Intent.parseUri(uri, 0);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        return intent;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // A load error of the page itself closes the activity instead of leaving a broken page on
        // screen.
        if (request.isForMainFrame()) {
            activity.finish();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        try {
            // Hand the login over to the Ralnevan client app instead of loading it here
            if (url.startsWith("https://connect.ralnevan.jp/login")) {
                // The fixed client URI drops everything else in the login URL.
                Intent intent = Intent.parseUri("ralnevan-client://YOUR_APP_ID/", 0);
                activity.startActivity(intent);
                activity.finish();
                return true;
            } else if (url.startsWith("intent://YOUR_APP_ID/")) {
                // Only the prefix is rewritten. The rest of the URI, including any intent extras,
                // is kept and parsed by parseAppIntent.
                Intent intent = parseAppIntent(url.replace(
                        "intent://YOUR_APP_ID/", "ralnevan-client://YOUR_APP_ID/"
                ));
                activity.startActivity(intent);
                activity.finish();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            if (url.startsWith("https://connect.ralnevan.jp/login")) {
                Intent intent = Intent.parseUri("ralnevan-client://YOUR_APP_ID/", 0);
                activity.startActivity(intent);
                activity.finish();
                return true;
            } else if (url.startsWith("intent://YOUR_APP_ID/")) {
                Intent intent = parseAppIntent(url.replace(
                        "intent://YOUR_APP_ID/", "ralnevan-client://YOUR_APP_ID/"
                ));
                activity.startActivity(intent);
                activity.finish();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
