/*
 * Runs after the login controller is built. It tells the controller that login is done, then
 * copies the WebView cookies for the server host into a persistent cookie store. It then sends an
 * asynchronous initialize request that carries those cookies and the WebView user agent, and the
 * result goes to an InitializeCallback bound to the same login controller. ServerConfig must
 * already hold a JpServerConfig, and ActivityStorage must have a default activity; if a
 * getInstance call throws SDKException, the sync is logged and skipped.
 */
package com.ralnevan.android;

import android.util.Log;
import android.webkit.CookieManager;

import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.lang.SDKException;

import app.jp.login.InitializeCallback;
import app.jp.login.JpServerConfig;
import cookies.PersistentCookieStore;
import http.HttpClient;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;

import jp.obtarel.android.http.HttpRequest;

public class CookieSyncTask implements Runnable {
	public final JPLoginController loginController;

	public CookieSyncTask(final Platform platform, final JPLoginController loginController) {
        this.loginController = loginController;
	}

    @Override
    public void run() {
        // Called before the try block, so the controller is notified even when an SDKException
        // skips the request below.
        loginController.onLoginDone();

        // On launch SDK initialize
        try {
            HttpClient httpClient = new HttpClient();

            String domain = ((JpServerConfig)  ServerConfig.getInstance()).host;
            String url = "https://" + domain + "/_sdk_chk_initialize?on_launch=1";

            PersistentCookieStore cookieStore = new PersistentCookieStore(ActivityStorage.getInstance().defaultActivity);

            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(url);

            ArrayList<HttpCookie> cookies = new ArrayList<>();
            // getCookie returns every cookie for the URL as one header string, such as "a=1; b=2".
            // Each entry is rebuilt as an HttpCookie scoped to the server host and root path, and
            // is then stored under the request URI.
            for (String current : cookie.split(";")) {
                // Splits at the first '=' only, so a value containing '=' is kept whole; entries
                // without '=' are dropped.
                String[] kv = current.trim().split("=", 2);

                if (kv.length > 1) {
                    HttpCookie httpCookie = new HttpCookie(kv[0], kv[1]);
                    httpCookie.setDomain(domain);
                    httpCookie.setPath("/");

                    cookies.add(httpCookie);
                }
            }

            URI uri = URI.create(url);
            for ( HttpCookie httpCookie : cookies ) {
                cookieStore.putCookie(uri, httpCookie);
            }
            // Written out once, after all cookies are added, rather than once per cookie.
            cookieStore.save();

            httpClient.setBaseUrl(url);
            // Takes the user agent of the login dialog's WebView with index 1, so the request and
            // that WebView report the same agent.
            httpClient.userAgent = loginController.loginDialog.getWebView(1).getSettings().getUserAgentString();
            httpClient.setCookieStore(cookieStore);
            HttpRequest httpRequest = new HttpRequest();
            InitializeCallback initCallback = new InitializeCallback(loginController);
            httpClient.executeAsync(httpRequest, initCallback);
        } catch (final SDKException e) {
            Log.e("JPLoginController", "Ralnevan System is not ready.", e);
        }
    }
}
