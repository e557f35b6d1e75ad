/*
 * Shows a web URL carried in the launching intent's data string in a WebView that starts hidden,
 * with a spinner below it. A fixed prefix is stripped first; if the rest is not an http or https
 * URL, the activity finishes without loading anything.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;

public class SLAppToAppActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        root.setLayoutParams(params);
        root.setGravity(Gravity.CENTER);
        setContentView(root);
        
        Intent intent = getIntent();
        String urlString = intent.getDataString().replace("mobagesso-jp-APP_ID://url=", "");
        if (!isWebUrl(urlString)) {
            finish();
            return;
        }
        
        WebView webview = new WebView(this);
        webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(new AppToAppWebViewClient(this));
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        // Loaded while invisible, so only the spinner shows; this class never makes the WebView
        // visible itself.
        webview.setVisibility(View.INVISIBLE);
        root.addView(webview);
        webview.loadUrl(urlString);

        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(100);
        progressBar.setProgress(81);
        root.addView(progressBar);
    }

    /**
     * The scheme check ignores case; a string without a scheme yields null and is rejected.
     */
    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }
}
