package app.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.ui.PartialViewController;

import app.jp.login.CommunityButtonController;
import app.jp.login.JPConfig;
import app.jp.login.JpServerConfig;
import app.web.ErrorHandlingWebViewClient;
import app.web.LoginTypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import sdk.DisplayUtils;
import sdk.UrlUtils;

/**
 * Subclasses supply the session, login and UI hooks declared at the end; each hook is reached
 * either from handleNgcoreUrl or from the WebView page callbacks.
 */
public abstract class JpWebViewClient extends ErrorHandlingWebViewClient {
    /**
     * Runs after the connection alert completes; when a timeout fires, timeoutCallback is the one
     * passed in.
     */
    public interface CompletionCallback {
        void onComplete();
    }

    /**
     * Callback type that the SSL-error and please_login paths require: they cast listener to it,
     * so a listener of any other type makes those casts throw ClassCastException.
     */
    public static abstract class DefaultListener implements ErrorHandlingWebViewClient.UrlCallback {
        // Login controller that owns this listener.
        protected JPLoginController loginController;
        // Notified when the current session is dropped.
        protected Ralnevan.OnLogoutComplete logoutCallback;
    }

    /**
     * Handler created on the thread that armed the timeout; startTimeout sets it together with
     * timeoutTimer and cancelTimeout clears both.
     */
    public Handler timeoutHandler;
    /**
     * Set by handleUrl to its callback, null included; receives onLoadFailed for blocked URLs,
     * WebView errors and the file-URI checks.
     */
    public ErrorHandlingWebViewClient.UrlCallback listener = null;
    /**
     * When true, onPageFinished arms one extra 3000 ms timeout and then clears the flag; the
     * timeout expiry, the error paths and handleNgcoreUrl reset it to false.
     */
    public boolean restartTimeoutOnFinish;
    /**
     * Passed to the connection alert shown when a timeout fires; null means dismissing the alert
     * runs nothing.
     */
    public CompletionCallback timeoutCallback = null;
    /**
     * Timer for the pending timeout; null when none is armed.
     */
    public Timer timeoutTimer;
    // Loading timeout in milliseconds; 0 disables the timeout.
    public int loadTimeoutMillis;
    /**
     * The WebView this client drives; loads, stops and javascript: replies all go to it.
     */
    public final WebView webView;

    public JpWebViewClient(WebView webView) {
        this.timeoutTimer = null;
        this.timeoutHandler = null;
        this.restartTimeoutOnFinish = false;
        this.webView = webView;
        this.webView.getSettings().getUserAgentString();
        // Starting at 0 leaves timeouts disabled until a caller sets a positive value.
        this.loadTimeoutMillis = 0;
    }

    /**
     * Cancels any pending timeout, then arms a new one only if loadTimeoutMillis is positive. The
     * argument is the delay, not the gate, so startTimeout(3000) after a timeout has zeroed
     * loadTimeoutMillis arms nothing. The Handler is created on the calling thread, so the expiry
     * runs there once the Timer thread posts it.
     */
    public final synchronized void startTimeout(int timeoutMillis) {
        if (this.timeoutTimer != null) {
            cancelTimeout();
        }
        if (this.loadTimeoutMillis > 0) {
            this.timeoutHandler = new Handler();
            // false makes the Timer thread non-daemon; cancelTimeout ends it.
            this.timeoutTimer = new Timer(false);
            this.timeoutTimer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    // cancelTimeout on the UI thread may have cleared the handler since this fired.
                    Handler handler = JpWebViewClient.this.timeoutHandler;
                    if (handler == null) {
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Log.w("JPWebViewClient", "Webview loading timeout");
                            JpWebViewClient.this.webView.getUrl();
                            // On expiry the load is stopped, the alert shown and the timer
                            // dropped; loadTimeoutMillis is zeroed so later pages load without a
                            // timeout until a caller sets it again.
                            JpWebViewClient.this.webView.stopLoading();
                            JpWebViewClient.this.showConnectionAlert(JpWebViewClient.this.timeoutCallback);
                            JpWebViewClient.this.cancelTimeout();
                            JpWebViewClient.this.loadTimeoutMillis = 0;
                            JpWebViewClient.this.restartTimeoutOnFinish = false;
                        }
                    });
                }
            }, timeoutMillis);
        }
    }

    // Splits the comma separated value stored under the given key in the URL fragment.
    public ArrayList<String> getFragmentValues(String url, String key) {
        HashMap<String, String> params = null;
        ArrayList<String> values = new ArrayList<>();
        Uri uri = Uri.parse(url);
        // params stays null when the URL has no fragment, so the result is an empty list; for
        // "page#ids=a,b" it is ["a", "b"].
        if (uri.getEncodedFragment() != null) {
            params = parseQuery(uri.getEncodedFragment());
        }
        String value = params != null ? params.get(key) : null;
        if (value != null) {
            values.addAll(Arrays.asList(value.split(",")));
        }
        return values;
    }

    /**
     * Synchronized with startTimeout so the timer and handler are swapped as a pair; with nothing
     * pending it does nothing.
     */
    public final synchronized void cancelTimeout() {
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
            this.timeoutTimer.purge();
            // A timeout that the timer has already posted is dropped as well.
            this.timeoutHandler.removeCallbacksAndMessages(null);
            // Nulling the handler makes a TimerTask that is already running return without
            // posting.
            this.timeoutHandler = null;
            this.timeoutTimer = null;
        }
    }

    /**
     * Reads the host from the shared server config, which must be a JpServerConfig; if the config
     * is not initialized it logs and returns an empty host.
     */
    public final String getServerHost() {
        try {
            return ((JpServerConfig) ServerConfig.getInstance()).host;
        } catch (SDKException e) {
            Log.e("JPWebViewClient", "ServerConfig is not initialized.", e);
            return "";
        }
    }

    /**
     * The default only logs; shouldOverrideUrlLoading still reports mailto: links as handled, so
     * without an override the tap has no visible effect.
     */
    public void handleMailtoLink(String url) {
        Log.w("JPWebViewClient", "mailto: link detected. handleMailtoLink need to be overridden.");
    }

    public void handleMinimailSenderResponse(String url) {
        Log.w("JPWebViewClient", "handleMinimailSenderResponse need to be overridden.");
    }

    public void handleDiaryWriterResponse(String url) {
        Log.w("JPWebViewClient", "handleDiaryWriterResponse need to be overridden.");
    }

    public void handleOutUrl(String url) throws SDKException {
        Bundle params = UrlUtils.parseUrlParams(url);
        if (params.containsKey("url")) {
            Activity activity = ActivityStorage.getInstance().defaultActivity;
            String targetUrl = params.getString("url");
            Uri uri = Uri.parse(targetUrl);
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            String appId = com.ralnevan.android.Platform.getInstance().appId;
            // The plain scheme gets the host app's package name added as a packageName parameter,
            // joined with '&'.
            if ("ralnevan-jp".equals(intent.getScheme())) {
                uri = Uri.parse(targetUrl + "&packageName=" + activity.getComponentName().getPackageName());
                intent = new Intent("android.intent.action.VIEW", uri);
            } else if (("ralnevan-kr-" + appId).equals(intent.getScheme()) || ("ralnevan-jp-" + appId).equals(intent.getScheme())) {
                Activity activeActivity = ActivityStorage.getInstance().getActiveActivity();
                if (activeActivity != null && activeActivity.getLocalClassName().equals(RalnevanDashboardActivity.class.getCanonicalName())) {
                    ((RalnevanDashboardActivity) activeActivity).closeDashboard();
                } else if (intent.getScheme().equals("ralnevan-jp-" + appId)) {
                    try {
                        LoginController.getInstance().setSessionToken(LoginTypes.LoginFlowKind.APP_SCHEME);
                        return;
                    } catch (SDKException e) {
                        Log.e("JPWebViewClient", "Ralnevan system is not ready.", e);
                        return;
                    }
                }
            }
            // Below API 30 the handlers of the intent are queried first, so the launch can be
            // narrowed to listed packages or replaced by a toast; from API 30 on the intent is
            // launched directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                List<ResolveInfo> queryIntentActivities;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    queryIntentActivities = ActivityStorage.getInstance().defaultActivity.getPackageManager().queryIntentActivities(intent, 0);
                } else {
                    queryIntentActivities = ActivityStorage.getInstance().defaultActivity.getPackageManager().queryIntentActivities(intent,
                            PackageManager.ResolveInfoFlags.of(0));
                }
                // Package names of each activity that can handle the intent.
                ArrayList<String> installedPackages = new ArrayList<>();
                for (ResolveInfo info : queryIntentActivities) {
                    installedPackages.add(info.activityInfo.packageName);
                }
                String[] packages = null;
                // An optional colon-separated packages list, e.g. "a:b:c", limits the launch to
                // the first listed package that is installed; an empty value behaves as if the
                // list were absent.
                if (params.containsKey("packages")) {
                    String packagesParam = params.getString("packages");
                    if (packagesParam != null && packagesParam.length() > 0) {
                        packages = packagesParam.split(":");
                    }
                    if (packages != null) {
                        int length = packages.length;
                        int i = 0;
                        boolean launched = false;
                        // Launch the first listed package that is installed.
                        while (true) {
                            if (i >= length) {
                                break;
                            } else if (installedPackages.contains(packages[i])) {
                                // setPackage limits resolution of the intent to that one package.
                                intent.setPackage(packages[i]);
                                RalnevanProxyActivity.startActivityViaProxy(activity, intent);
                                launched = true;
                                break;
                            } else {
                                i++;
                            }
                        }
                        if (!launched) {
                            Toast.makeText(activity, JPConfig.localize("端末に該当アプリが設置されていません。"), Toast.LENGTH_SHORT).show();
                        }
                    } else if (installedPackages.size() > 0) {
                        RalnevanProxyActivity.startActivityViaProxy(activity, intent);
                    } else {
                        Toast.makeText(activity, JPConfig.localize("端末に該当アプリが設置されていません。"), Toast.LENGTH_SHORT).show();
                    }
                } else if (installedPackages.size() > 0) {
                    RalnevanProxyActivity.startActivityViaProxy(activity, intent);
                } else {
                    Toast.makeText(activity, JPConfig.localize("端末に該当アプリが設置されていません。"), Toast.LENGTH_SHORT).show();
                }
            } else {
                RalnevanProxyActivity.startActivityViaProxy(activity, intent);
                Log.i("JPWebViewClient","for targetSdkVersion30, run RalnevanProxyActivity directy.");
            }
        }
    }

    /**
     * Splits an "a=b&c=d" string into a map with both sides URI-decoded. Pairs without exactly one
     * '=' are skipped, so "a=1&b&c=2=3&d=" yields only {a=1}, and a repeated key keeps its last
     * value. Null input returns null, which callers treat as no parameters.
     */
    public HashMap<String, String> parseQuery(String query) {
        if (query == null) {
            return null;
        }
        HashMap<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] keyValue = pair.split("=");
            if (keyValue.length == 2) {
                params.put(Uri.decode(keyValue[0]), Uri.decode(keyValue[1]));
            }
        }
        return params;
    }

    @Override
    public void onLoadResource(WebView webView, String url) {
        // Only file URIs are intercepted; they are reported as error -12, stopped and replaced
        // with an empty page.
        if (!UrlUtils.isFileUri(url)) {
            super.onLoadResource(webView, url);
            return;
        }
        Log.e("JPWebViewClient", "Could not load the resource url:" + url);
        if (this.listener != null) {
            this.listener.onLoadFailed(this.webView, -12, "Could not load the resource url via the SDK.", url);
        }
        webView.stopLoading();
        webView.loadData("<html></html>", "text/html", null);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // Flushes cookies, hides the loading UI and ends this page's timeout; if
        // restartTimeoutOnFinish was set, one more 3000 ms timeout is armed, which still needs
        // loadTimeoutMillis above 0.
        super.onPageFinished(webView, url);
        CookieSyncManager.getInstance().sync();
        hideLoading();
        cancelTimeout();
        if (this.restartTimeoutOnFinish) {
            startTimeout(3000);
            this.restartTimeoutOnFinish = false;
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        // Non-file pages arm the timeout with loadTimeoutMillis as the delay before the subclass
        // is told loading began; file URIs get the same blocking as in onLoadResource.
        if (!UrlUtils.isFileUri(url)) {
            startTimeout(this.loadTimeoutMillis);
            onPageLoadStarted();
            super.onPageStarted(webView, url, bitmap);
            return;
        }
        Log.e("JPWebViewClient", "Could not load the url:" + url);
        if (this.listener != null) {
            this.listener.onLoadFailed(this.webView, -12, "Could not load the url via the SDK.", url);
        }
        webView.stopLoading();
        webView.loadData("<html></html>", "text/html", null);
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        // Forwards the error to listener, then clears the loading UI and all timeout state so no
        // timeout alert follows the error.
        Log.e("JPWebViewClient", "onReceivedError" + errorCode + ":" + description);
        if (this.listener != null) {
            this.listener.onLoadFailed(webView, errorCode, description, failingUrl);
        }
        hideLoading();
        cancelTimeout();
        this.loadTimeoutMillis = 0;
        this.restartTimeoutOnFinish = false;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host, String realm) {
        // Uses credentials already stored in the WebView for this host and realm; with none stored
        // the auth request is cancelled.
        String[] credentials = webView.getHttpAuthUsernamePassword(host, realm);
        if (credentials == null) {
            httpAuthHandler.cancel();
        } else {
            httpAuthHandler.proceed(credentials[0], credentials[1]);
        }
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // Each SSL error cancels the request. With a listener set it is handled like a dropped
        // session: auto-login is switched on, logoutCallback fires and a badge refresh is tried
        // with any RuntimeException ignored. Timeout state is then reset as in onReceivedError.
        Log.e("JPWebViewClient", "onReceivedSslError:" + sslError.toString());
        Log.i("JPWebViewClient", "Please check and correct your phone time and date.");
        if (this.listener != null) {
            DefaultListener defaultListener = (DefaultListener) this.listener;
            sslErrorHandler.cancel();
            defaultListener.loginController.setAutoLogin(true);
            if (defaultListener.logoutCallback != null) {
                defaultListener.logoutCallback.onSuccess();
            }
            try {
                CommunityButtonController.getInstance().refreshBadge();
            } catch (RuntimeException unused) {
            }
        } else {
            sslErrorHandler.cancel();
        }
        hideLoading();
        cancelTimeout();
        this.loadTimeoutMillis = 0;
        this.restartTimeoutOnFinish = false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Returns false to let the WebView load url itself and true when the client has taken it
        // over.
        CookieManager cookieManager = CookieManager.getInstance();
        getServerHost();
        cookieManager.getCookie(getServerHost() + "/");
        cookieManager.hasCookies();
        if (this.listener != null) {
            DefaultListener defaultListener = (DefaultListener) this.listener;
            // A please_login parameter on any navigation ends the session as an SSL error does,
            // and also syncs cookies and dismisses the partial view; it needs listener to be a
            // DefaultListener.
            if (UrlUtils.parseUrlParams(url).containsKey("please_login")) {
                defaultListener.loginController.setAutoLogin(true);
                CookieSyncManager.getInstance().sync();
                if (defaultListener.logoutCallback != null) {
                    defaultListener.logoutCallback.onSuccess();
                }
                try {
                    CommunityButtonController.getInstance().refreshBadge();
                } catch (RuntimeException unused) {
                }
                PartialViewController.getInstance().dismiss();
            }
        }
        if (url == null) {
            return false;
        }
        if (url.startsWith("ngcore://")) {
            try {
                handleNgcoreUrl(webView, url, null);
            } catch (SDKException e) {
                Log.e("JPWebViewClient", "Unexpected exception is found.", e);
            }
            return true;
        } else if (url.startsWith("mailto:")) {
            handleMailtoLink(url);
            return true;
        } else {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            // A URL without a host is checked as the empty host name; if the login controller is
            // unavailable the host counts as not allowed.
            String hostName = host == null ? "" : host;
            boolean isKnownHost = false;
            try {
                isKnownHost = LoginController.getInstance().isAllowedHost(hostName);
            } catch (SDKException e) {
                isKnownHost = false;
            }
            if (isKnownHost) {
                return false;
            }
            // Other hosts are opened through the server's redirect page.
            try {
                // The whole URL is percent-encoded as one parameter, so ':' '/' '?' become %3A %2F
                // %3F. handleUrl gets a null callback here, which also clears listener.
                handleUrl("https://" + getServerHost() + "/_sdk_out?url=" + URLEncoder.encode(url, "UTF-8"), null);
                return true;
            } catch (UnsupportedEncodingException e) {
                return false;
            }
        }
    }

    @Override
    public void handleUrl(String url, ErrorHandlingWebViewClient.UrlCallback urlCallback) {
        boolean loadable = false;
        try {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                String scheme = uri.getScheme();
                if (scheme != null) {
                    scheme = scheme.toLowerCase();
                }
                loadable = scheme == null || "http".equals(scheme) || "https".equals(scheme) || "javascript".equals(scheme);
            }
        } catch (NullPointerException e) {
        }
        if (!loadable) {
            Log.e("JPWebViewClient", "Could not load the url:" + url);
            if (urlCallback != null) {
                urlCallback.onLoadFailed(this.webView, -12, "Could not load the url via the SDK.", url);
                return;
            }
            return;
        }
        this.listener = urlCallback;
        try {
            ActivityStorage.getInstance().defaultActivity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    JpWebViewClient.this.webView.loadUrl(url);
                }
            });
        } catch (Exception e) {
            Log.e("JPWebViewClient", "loadUrl Error", e);
            hideLoading();
            cancelTimeout();
            this.loadTimeoutMillis = 0;
            this.restartTimeoutOnFinish = false;
            showConnectionAlert(null);
            this.webView.loadDataWithBaseURL("", "<html lang='ja'><head><meta content='text/html; charset=utf-8' http-equiv='Content-Type'><title>ネットワークエラー</title></head><body onload=\"(function(){document.body.style.backgroundColor='#ffffff';})();\"><div onClick=\"(function(){location.replace('ngcore:///dismiss_window');})();\" style=\"width:100%; height:100%;\">" + "<div align='center'><h3>ネットワークエラー</h3><p>インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。</p></div></div></body></html>", "text/html", "UTF-8", "");
        }
    }

    /**
     * Shows a one-button confirm dialog with a localized title and message; completionCallback,
     * which may be null, runs when the dialog completes and never runs if the dialog controller
     * throws SDKException.
     */
    public void showConnectionAlert(CompletionCallback completionCallback) {
        String message = JPConfig.localize("インターネット接続を確認してください。インターネット接続が有効な場合、時間をおいてからお試しください。");
        try {
            com.ralnevan.android.ConfirmDialogController.getInstance().showConfirmDialog(JPConfig.localize("サーバー接続エラー"), message, "OK", new com.ralnevan.android.ConfirmDialogController.CompletionListener() {
                @Override
                public void onComplete() {
                    if (completionCallback != null) {
                        completionCallback.onComplete();
                    }
                }
            });
        } catch (SDKException e) {
            Log.e("JPWebViewClient", "ConnectionAlertDialog initialize error:", e);
        }
    }

    public void handleNgcoreUrl(WebView webView, String url, Bundle parameters) throws SDKException {
        String[] packages = null;
        cancelTimeout();
        this.restartTimeoutOnFinish = false;
        if (url.startsWith("ngcore:///session_callback")) {
            onSessionCallback(url);
        } else if (url.startsWith("ngcore:///oauth_callback")) {
            onOAuthCallback(url);
        } else if (url.startsWith("ngcore:///login_session")) {
            onLoginSession(url);
        } else if (url.startsWith("ngcore:///login_cancel")) {
            onLoginCancel(url);
        } else if (url.startsWith("ngcore:///logout")) {
            onLogout(url);
        } else if (url.startsWith("ngcore:///out")) {
            handleOutUrl(url);
        } else if (url.startsWith("ngcore:///can_launch")) {
            Bundle urlParams = UrlUtils.parseUrlParams(url);
            // Replies through javascript:can_launch(n); e.g. packages "a:b:c" with only b
            // installed gives 2, and without a list n is 1 if any app handles the url. From API 30
            // on no query is made and n stays 0. A link without url gets no reply.
            if (urlParams.containsKey("url")) {
                // 1-based index of the first installed listed package, 0 if none.
                int launchIndex = 0;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    Uri targetUri = Uri.parse(urlParams.getString("url"));
                    Intent intent = new Intent("android.intent.action.VIEW", targetUri);
                    List<ResolveInfo> queryIntentActivities;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        queryIntentActivities = ActivityStorage.getInstance().defaultActivity.getPackageManager().queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0));
                    } else {
                        queryIntentActivities = ActivityStorage.getInstance().defaultActivity.getPackageManager().queryIntentActivities(intent, 0);
                    }
                    ArrayList<String> installedPackages = new ArrayList<>();
                    for (ResolveInfo info : queryIntentActivities) {
                        installedPackages.add(info.activityInfo.packageName);
                    }
                    if (urlParams.containsKey("packages")) {
                        String packagesParam = urlParams.getString("packages");
                        if (packagesParam != null && packagesParam.length() > 0) {
                            packages = packagesParam.split(":");
                        }
                        if (packages != null) {
                            int i = 0;
                            while (true) {
                                if (i >= packages.length) {
                                    break;
                                } else if (installedPackages.contains(packages[i])) {
                                    launchIndex = i + 1;
                                    break;
                                } else {
                                    i++;
                                }
                            }
                        } else {
                            launchIndex = installedPackages.size() > 0 ? 1 : 0;
                        }
                    } else {
                        launchIndex = installedPackages.size() > 0 ? 1 : 0;
                    }
                }
                webView.loadUrl("javascript:can_launch(" + launchIndex + ");");
            }
        } else if (url.startsWith("ngcore:///iab_purchase")) {
            onIabPurchase(url);
        } else if (url.startsWith("ngcore:///webview_api")) {
            // Only the can_execute_onetime_command query is answered, always with 1; other
            // commands get no reply.
            HashMap<String, String> query = parseQuery(Uri.parse(url).getEncodedFragment());
            String command = query != null ? query.get("command") : null;
            if (command != null && command.equals("can_execute_onetime_command")) {
                this.webView.loadUrl("javascript: recv_can_execute_onetime_command(1)");
            }
        } else if (url.startsWith("ngcore:///open_with_new_view")) {
            // Opens the url fragment parameter in this same WebView through handleUrl, refusing
            // javascript: targets; the null callback clears listener.
            HashMap<String, String> query = parseQuery(Uri.parse(url).getEncodedFragment());
            String newViewUrl = query != null ? query.get("url") : null;
            String urlScheme = newViewUrl != null ? Uri.parse(newViewUrl).getScheme() : null;
            if (newViewUrl != null && !"javascript".equalsIgnoreCase(urlScheme)) {
                handleUrl(newViewUrl, null);
            }
        } else if (url.startsWith("ngcore:///notification_num_update")) {
            // Without a fragment both counts are 0; num_game may be absent or empty and then
            // counts as 0, e.g. "#num=3&num_game=1" gives (3, 1).
            HashMap<String, String> params = parseQuery(Uri.parse(url).getEncodedFragment());
            if (params == null) {
                onNotificationNumUpdate(0, 0);
                return;
            }
            try {
                int num = Integer.parseInt(params.get("num"));
                String gameNum = params.get("num_game");
                onNotificationNumUpdate(num, gameNum != null && gameNum.length() > 0 ? Integer.parseInt(gameNum) : 0);
            } catch (NumberFormatException e) {
                // A missing or non-numeric count is taken as none, as for a link without a fragment.
                onNotificationNumUpdate(0, 0);
            }
        } else if (url.startsWith("ngcore:///minimail_sent")) {
            handleMinimailSenderResponse(url);
        } else if (url.startsWith("ngcore:///diary_written")) {
            handleDiaryWriterResponse(url);
        } else if (url.startsWith("ngcore:///get_local_files")) {
            // Replies with setLocalFile(name, dataUri) for each comma-separated entry of the names
            // parameter, read from a drawable in the app resources.
            Context context = webView.getContext();
            String names = UrlUtils.parseUrlParams(url).getString("names");
            if (names != null) {
                for (String entry : names.split(",")) {
                    String fileName = entry.trim();
                    // Each name must split on '.' into exactly two parts; the first that does not,
                    // e.g. "a.b.c", ends the method and later names get no reply.
                    String[] nameParts = fileName.split("\\.");
                    if (nameParts.length != 2) {
                        Log.i("JPWebViewClient", "Failed to get image file's name");
                        return;
                    }
                    String baseName = nameParts[0];
                    boolean hasLandscapeVariant = "login_img".equals(baseName) || "nickname_img".equals(baseName);
                    String extension = nameParts[1];
                    // The drawable name is the fixed prefix plus the base name, then _tablet on
                    // tablet layouts, then _landscape in landscape for login_img and nickname_img
                    // only; login_img.png on a landscape tablet looks up the prefixed
                    // login_img_tablet_landscape.
                    String resourceName = "ralnevan_custom_" + baseName;
                    if (DisplayUtils.isTabletLayout()) {
                        resourceName = resourceName + "_tablet";
                    }
                    if (DisplayUtils.isLandscape() && hasLandscapeVariant) {
                        resourceName = resourceName + "_landscape";
                    }
                    // getIdentifier returns 0 when no such drawable exists, which leads to a null
                    // reply.
                    int identifier = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
                    Resources resources = context.getResources();
                    String encoded;
                    if (resources != null && identifier != 0) {
                        InputStream stream = resources.openRawResource(identifier);
                        byte[] bytes = null;
                        if (stream != null) {
                            try {
                                bytes = new byte[stream.available()];
                                stream.read(bytes);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    stream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // NO_WRAP keeps the Base64 text on one line so it fits inside the
                        // javascript: URL.
                        encoded = bytes != null ? Base64.encodeToString(bytes, Base64.NO_WRAP) : null;
                    } else {
                        Log.i("JPWebViewClient", "Invalid resource.");
                        encoded = null;
                    }
                    if (encoded == null) {
                        // Name and extension are escaped so quotes or backslashes in them stay
                        // inside the quoted JavaScript string.
                        webView.loadUrl("javascript:setLocalFile('" + escapeJsString(fileName) + "', null)");
                    } else {
                        webView.loadUrl("javascript:setLocalFile('" + escapeJsString(fileName) + "', 'data:image/" + escapeJsString(extension) + ";base64," + encoded + "')");
                    }
                }
                return;
            }
            Log.i("JPWebViewClient", "Failed to get image files' name");
        } else if (url.startsWith("ngcore:///login_sdk_out_callback")) {
            onLoginSdkOut(url);
        }
    }

    /**
     * Keeps ASCII letters, digits, '.', '_' and '-' and writes every other UTF-16 unit as a
     * backslash-u escape of four hex digits; for a single quote, hex is "27" and two zeros from
     * "0000" are put before it, giving 0027.
     */
    private static String escapeJsString(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-') {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                // append("0000", hex.length(), 4) adds four minus the hex length zeros; a char
                // never needs more than four hex digits.
                sb.append("\\u").append("0000", hex.length(), 4).append(hex);
            }
        }
        return sb.toString();
    }

    /**
     * Hooks reached from handleNgcoreUrl; an SDKException they throw is logged when the link came
     * through shouldOverrideUrlLoading.
     */
    public abstract void onIabPurchase(String url) throws SDKException;

    public abstract void onLoginCancel(String url) throws SDKException;

    public abstract void onLoginSdkOut(String url) throws SDKException;

    public abstract void onLoginSession(String url) throws SDKException;

    public abstract void onLogout(String url) throws SDKException;

    public abstract void onNotificationNumUpdate(int num, int gameNum);

    public abstract void onOAuthCallback(String url) throws SDKException;

    /**
     * Called from onPageStarted for non-file pages, after the timeout is armed.
     */
    public abstract void onPageLoadStarted();

    public abstract void onSessionCallback(String url) throws SDKException;

    /**
     * Called when a page finishes, on load and SSL errors, and when posting a load fails; the
     * timeout expiry does not call it.
     */
    public abstract void hideLoading();
}
