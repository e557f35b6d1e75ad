/*
 * Runs the login web flow inside a dialog that owns two WebViews: slot 0 is shown to the user, and
 * slot 1 loads pages without opening the dialog. Each WebView has its own LoginWebClient. The
 * client turns redirects from the login pages into calls on the LoginController singleton, cast to
 * JPLoginController where needed. It also writes the user id into SessionState.instance and stores
 * a remember-me token. startLogin prepares a load: it stops every slot, picks one from the
 * StateFlags, arms its timeout and shows the dialog if needed. The showProgress and portrait
 * fields, set by startLogin and onCreate, control the spinner and the page layout.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Error;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.jp.widget.JPUIWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.apptoappsso.Token;

import app.jp.login.BaseDialog;
import app.jp.login.JpServerConfig;
import app.jp.login.JPConfig;

import app.web.SafeProgressDialog;
import app.web.SessionState;
import app.web.StateFlags;

import app.webview.JpWebViewClient;
import app.webview.StopLoadingTask;

import sdk.DisplayUtils;
import sdk.UrlUtils;

import storage.KeyValueStoreManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public class LoginDialog extends BaseDialog {

    /**
     * Pairs one WebView with the client installed on it, so startLogin and the timeout callback
     * can reach both through a single slot.
     */
    public class WebViewSlot {
        public WebView webView;
        public LoginWebClient handler;
    }

    /**
     * Always two entries after initWebViews: index 0 is the visible event WebView, index 1 the
     * background one; getWebView and startLogin index into it directly.
     */
    public WebViewSlot[] slots;
    /**
     * Shared by both slots' clients: onPageLoadStarted shows it and hideLoading dismisses it.
     */
    public final SafeProgressDialog progressDialog;
    /**
     * Copied from StateFlags.visible in startLogin; it is false until the first startLogin call,
     * so page loads show no spinner before then.
     */
    public boolean showProgress;
    /**
     * Set once in onCreate from the display size and read in onPageFinished to choose the page's
     * layout function.
     */
    public boolean portrait;

    public class LoginWebClient extends JpWebViewClient {

        public LoginWebClient(WebView webView) {
            super(webView);
        }

        /**
         * Errors go to the controller's onError; if the controller singleton is not initialized,
         * the SDKException is only logged and the error is dropped.
         */
        public void reportError(Error error) {
            // Retrieve LoginController instance
            try {
                LoginController loginController = LoginController.getInstance();
                loginController.onError(error);
            } catch (SDKException e) {
                Log.e("JPLoginDialog", "LoginController is not initialized.", e);
            }

        }

        @Override
        public void onIabPurchase(String url) {
            Log.w("JPLoginDialog", "Cannot handle in-app billing command:");
        }

        @Override
        public void onNotificationNumUpdate(int notificationNum, int gameNotificationNum) {
            // Do nothing.
        }

        /**
         * @method onLoginCancel
         * @brief callback method for login canceling event
         * @param url
         * @throws SDKException
         */
        @Override
        public void onLoginCancel(String url) throws SDKException {
            // Retrieve LoginController instance
            JPLoginController loginController = (JPLoginController) LoginController.getInstance();
            // Cancel Login dialog if it is shown
            if (loginController.loginDialog != null && loginController.loginDialog.isShowing()) {
                // Cancelling a Dialog runs its cancel listener and then dismisses it, so the login
                // sequence is reset through that listener rather than here.
                loginController.loginDialog.cancel();
            }
        }

        /**
         * @method onLoginSdkOut
         * @brief Handle SDK-out through URL redirect,
         *        Start one more HTTP request for OAuth access token.
         *        Store the outgoing URL for SDK-out on the login controller.
         *
         * @param url
         * @throws SDKException
         */
        @Override
        public void onLoginSdkOut(String url) throws SDKException {
            // Steps run in this order: parse, hide the dialog and start the access token request,
            // then validate. The token request therefore starts even when user_id or sdk_out is
            // missing and the method returns early.
            JPLoginController loginController = (JPLoginController) LoginController.getInstance();

            // Get user id and SDK-out path
            Bundle params = UrlUtils.parseUrlParams(url);

            // Hide login dialog if it is shown
            loginController.hideLoginDialog();

            // Initialize access token request
            try {
                // Failure to start the token request is only printed, so the user id and outgoing
                // URL below are still stored.
                loginController.startAccessTokenRequest(JPLoginController.State.ON_LOGIN);
            } catch (SDKException e) {
                e.printStackTrace();
            }

            // Restore user id
            String userId = params.getString("user_id");
            // Restore outgoing path
            String outgoingPath = params.getString("sdk_out");
            if (userId == null || outgoingPath == null) {
                Log.w("JPLoginController", "Failed to restore user ID or outgoing path");
                return;
            }

            // The session id is written before the hash check, so a missing user_id_hash only logs
            // and does not block the outgoing URL.
            SessionState.instance.sessionId = userId;
            // Check user ID hash
            String userIdHash = params.getString("user_id_hash");
            if (userIdHash == null) {
                Log.w("JPLoginController", "Failed to restore user ID hash");
            }

            // Create outgoing url
            String urlOut = null;
            try {
                ServerConfig config = ServerConfig.getInstance();
                urlOut = ((JpServerConfig)config).sslUrl + outgoingPath;
            } catch (SDKException e) {
                e.printStackTrace();
            }
            if (urlOut == null) {
                Log.w("JPLoginController", "Failed to generate outgoing URL");
                return;
            }

            // The flag and the URL are set together and only after every check has passed, so a
            // pending flag always comes with a non-null URL.
            loginController.pendingOutgoingUrl = true;
            loginController.outgoingUrl = urlOut;
        }

        @Override
        public void onLogout(String url) throws SDKException {
            LoginController loginController = LoginController.getInstance();
            JPLoginController jpLoginController = (JPLoginController) loginController;
            // These flags make startLogin pick the background slot 1 with a 10000 ms timeout, skip
            // showing the dialog, and allow the spinner on the next page load.
            StateFlags flags = new StateFlags();
            flags.enabled = false;
            flags.visible = true;
            flags.ready = true;
            // The startLogin argument is evaluated before logout runs, so all WebViews are stopped
            // and re-armed before the logout request starts; both callbacks do nothing.
            jpLoginController.logout(new Ralnevan.OnLogoutComplete() {
                @Override
                public void onCancel() {
                    // do nothing
                }

                @Override
                public void onSuccess() {
                    // do nothing
                }
            }, jpLoginController.loginDialog.startLogin(flags));
        }

        @Override
        public void handleOutUrl(String url) throws SDKException {

            JPLoginController loginController = (JPLoginController) LoginController.getInstance();

            // Only redirects carrying a "url" parameter act; anything else returns without effect.
            Bundle params = UrlUtils.parseUrlParams(url);
            if (params.containsKey("url")) {
                final Activity context = ActivityStorage.getInstance().defaultActivity;
                final String paramUrl = params.getString("url");
                Uri targetUri = Uri.parse(paramUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, targetUri);

                // Below API 30 the scheme is checked and installed handlers are resolved here;
                // from API 30 on the intent goes straight to the proxy activity.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    String appId = Platform.getInstance().appId;

                    // The app's own scheme is not launched; instead the session token is set from
                    // the stored session id.
                    if (intent.getScheme().equals("ralnevan-jp-" + appId)) {
                        try {
                            LoginController.getInstance().setSessionToken(SessionState.instance.sessionId);
                        } catch (SDKException e) {
                            Log.e("JPLoginController", "Ralnevan is not initialized.");
                        }
                    } else {
                        if (intent.getScheme().equals("ralnevan-jp")) {
                            // The package name is appended verbatim to the original parameter
                            // string, and the intent is rebuilt around the new URI.
                            targetUri = Uri.parse(paramUrl + "&packageName=" + context.getPackageName());
                            intent = new Intent(Intent.ACTION_VIEW, targetUri);
                        }

                        // The query API differs by API level, but both calls pass no flags.
                        List<ResolveInfo> resolveInfos;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            resolveInfos = ActivityStorage.getInstance().defaultActivity.getPackageManager().queryIntentActivities(intent, 0);
                        } else {
                            resolveInfos = ActivityStorage.getInstance().defaultActivity.getPackageManager().queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0));
                        }
                        ArrayList<String> pkgNames = new ArrayList<String>();
                        for (ResolveInfo resolveInfo : resolveInfos) {
                            pkgNames.add(resolveInfo.activityInfo.packageName);
                        }
                        String[] packages = null;
                        // "packages" is a colon-separated preference list, e.g. "a.b:c.d" with
                        // only c.d installed targets c.d. If none of the listed packages resolve,
                        // nothing is launched and no toast appears.
                        if (params.containsKey("packages")) {
                            String packNames = params.getString("packages");
                            if (packNames != null && packNames.length() > 0)
                                packages = packNames.split(":");
                        }
                        if (packages != null) {
                            for (String packName : packages) {
                                if (pkgNames.contains(packName)) {
                                    intent.setPackage(packName);
                                    RalnevanProxyActivity.startActivityViaProxy(context, intent);
                                    return;
                                }
                            }
                        } else if (pkgNames.size() > 0) {
                            RalnevanProxyActivity.startActivityViaProxy(context, intent);
                        } else {
                            Toast.makeText(context, JPConfig.localize("\u7aef\u672b\u306b\u8a72\u5f53\u30a2\u30d7\u30ea\u304c\u8a2d\u7f6e\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002"), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // From Android 11 (API 30) on, the app link url is handed to RalnevanProxyActivity directly.
                    RalnevanProxyActivity.startActivityViaProxy(context, intent);
                    Log.i("JPLoginController", "for targetSdkVersion30, run RalnevanProxyActivity directy.");
                }
            }
        }

        /**
         * @method onSessionCallback (for Android)
         * @brief Starts the login sequence with the given user ID
         * @param url value passed on as the user ID
         * @throws SDKException
         */
        @Override
        public void onSessionCallback(String url) throws SDKException {

            // The whole callback string is used as the user id, with no URL parsing.
            String userId = url;
            // Initialize login sequence with userId
            LoginController.getInstance().loginWithUserId(userId);
        }

        /**
         * @method onLoginSession
         * @brief Starts the JP login sequence with the given user ID
         * @param url value passed on as the user ID
         * @throws SDKException
         */
        @Override
        public void onLoginSession(String url) throws SDKException {
            // Same as onSessionCallback, but it calls the JPLoginController version of
            // loginWithUserId through a cast.
            String userId = url;
            // Initialize login sequence with userId
            LoginController loginController = LoginController.getInstance();
            ((JPLoginController) loginController).loginWithUserId(userId);
        }

        /**
         * Set session id, OAuth token and remember me token.
         *
         * @param oauthParams OAuth callback parameters redirected from WebView
         * @throws SDKException
         */
        @Override
        public void onOAuthCallback(String oauthParams) throws SDKException {
            // Retrieve LoginController instance
            JPLoginController jpLoginController = (JPLoginController) LoginController.getInstance();
            // Hide login dialog
            jpLoginController.hideLoginDialog();

            // Retrieve user id and OAuth parameters from URL redirect
            Bundle oauthBundle = UrlUtils.parseUrlParams(oauthParams);

            // An absent user_id keeps the previous session id rather than clearing it.
            String userId = oauthBundle.getString("user_id");
            if (userId != null) {
                SessionState.instance.sessionId = userId;
            }

            String oauthToken = oauthBundle.getString("oauth_token");
            String oauthTokenSecret = oauthBundle.getString("oauth_token_secret");
            String oauthExpires = oauthBundle.getString("oauth_expires_in");
            // Integer.parseInt throws NumberFormatException if oauth_expires_in is absent or not
            // numeric, so the token is never passed on in that case.
            int expires = Integer.parseInt(oauthExpires);
            String appInfo = oauthBundle.getString("app_info");

            // Pass the OAuth token to the login controller
            jpLoginController.onTokenReceived(oauthToken, oauthTokenSecret, expires, appInfo);

            String rememberMeToken = oauthBundle.getString("remember_me_token");
            // The remember-me store is created lazily from the application context and kept on the
            // controller, so later callbacks reuse it.
            if (!TextUtils.isEmpty(rememberMeToken)) {
                if (jpLoginController.rememberMeStore == null) {
                    Activity activity = ActivityStorage.getInstance().defaultActivity;
                    jpLoginController.rememberMeStore = new KeyValueStoreManager(activity.getApplicationContext());
                }
                KeyValueStoreManager store = jpLoginController.rememberMeStore;
                if (TextUtils.isEmpty(rememberMeToken)) {
                    Log.w("TokenManager", "Cannot store null string as remember me token.");
                } else {
                    String packageName = ActivityStorage.getInstance().defaultActivity.getPackageName();
                    // The token is saved with the host package name as its origin, under the fixed
                    // key "remember_me_token", which overwrites any earlier token.
                    Token token = new Token();
                    token.rememberMeToken = rememberMeToken;
                    token.appOrigin = packageName;
                    store.put("remember_me_token", token);
                }
            }
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // Apply the layout for the current orientation
            if(portrait) {
                // The page's layout_portrait or layout_landscape function runs only if the page
                // defines it, so pages without them load unchanged.
                webView.loadUrl("javascript:if (typeof layout_portrait == 'function') {layout_portrait();}");
            } else {
                webView.loadUrl("javascript:if (typeof layout_landscape == 'function') {layout_landscape();}");
            }
        }

        @Override
        public void onReceivedError(WebView webView, int code, String description, String failUrl) {

            // With a listener set on the base client, the base handling applies; without one, the
            // error code and text go to the login controller.
            if(listener != null) {
                super.onReceivedError(webView, code, description, failUrl);
            } else {
                Error error = new Error();
                error.setCode(code);
                error.setDescription(description);
                reportError(error);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) {
            // The base class decides how the SslErrorHandler proceeds; the failure is then always
            // reported to the controller with code 400 and the error's text.
            super.onReceivedSslError(view ,handler, error);
            Error err = new Error();
            err.setCode(400);
            err.setDescription(error.toString());
            reportError(err);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {

            // Anything the base client already consumed stops here, so the login paths below only
            // see URLs it let through.
            if(super.shouldOverrideUrlLoading(webView, url)) {
                return true;
            }

            Uri uri = Uri.parse(url);
            // Opaque URIs such as "mailto:x" have no path, so the value falls back to "" and the
            // URL is sent outside.
            String path = Objects.toString(uri.getPath(), "");

            if(path.equals(("/_lg"))) {
                return false;
            } else if(path.equals("/_logout")) {
                return false;
            } else if (path.equals("/_sdk_auth")) {
                return false;
            } else if (path.equals("/_sdk_chk2")) {
                return false;
            } else if (path.equals("/_sdk_chk_initialize")) {
                return false;
            } else if (path.equals("/_sdk_chk_and_auth")) {
                return false;
            } else if (path.equals("/_sdk_remember_me")) {
                return false;
            } else if (path.equals("/_sdk_remember_me_grant")) {
                return false;
            }

            // Any other URL is opened outside the login dialog
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            RalnevanProxyActivity.startActivityViaProxy(webView.getContext(), intent);
            return true;
        }

        @Override
        public void hideLoading() {
            // Called by startLogin for every slot, so any spinner from an earlier load is cleared
            // before a new one starts.
            progressDialog.dismiss();
        }

        @Override
        public void onPageLoadStarted() {
            if (showProgress) {
                progressDialog.show();
            }
        }
    }

    /**
     * The context must be an Activity: the cast throws otherwise, and the owner activity has to be
     * set before initWebViews uses it to build the WebViews.
     */
    public LoginDialog(Context context) {
        super(context);
        setOwnerActivity((Activity) context);

        // Must run before progressDialog is assigned only in the sense that both need the owner
        // activity; the WebViews exist before onCreate places slot 0 in the layout.
        initWebViews();

        progressDialog = new SafeProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(JPConfig.localize("\u8aad\u307f\u8fbc\u307f\u4e2d\n\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044"));
        // Do not implicitly dismiss the progressDialog when pressing back.
        progressDialog.setCancelable(false);
        showProgress = false;

        // On dismissal the event WebView loses its history and is blanked, so the next showing
        // starts fresh and BACK cannot return to old login pages.
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (getWebView(0) != null) {
                    getWebView(0).clearHistory();
                }
                if (getWebView(0) != null) {
                    getWebView(0).loadUrl("about:blank");
                }
            }
        });
    }

    public final void initWebViews() {

        // Calling this again replaces both slots and their clients, dropping any timeout or load
        // state held by the old handlers.
        slots = new WebViewSlot[2]; // [0]=event mode, [1]=background mode
        for (int i=0; i<slots.length; i++) {
            WebViewSlot slot = new WebViewSlot();
            slot.webView = new JPUIWebView(getOwnerActivity());
            slot.handler = new LoginWebClient(slot.webView);
            slot.webView.setWebViewClient(slot.handler);
            slots[i] = slot;
        }
        // Only the event WebView gets this fixed view id; the background WebView keeps the
        // default.
        slots[0].webView.setId(2140733441);

    }

    /**
     *
     * Dispatch user event: swallow the SEARCH key and platform-filtered keys, and handle BACK
     * by navigating the login WebView history or ignoring it while not cancelable.
     *
     *
     * @param event
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // SEARCH and the keys picked by Platform.isMenuKeyQuirk are consumed whether the dialog is
        // cancelable or not.
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
            return true;
        } else if (Platform.isMenuKeyQuirk(event)) {
            return true;
        }
        // BACK first steps back in the event WebView's history. With no history and a
        // non-cancelable dialog it is swallowed; otherwise the default handling runs and may
        // cancel the dialog.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Navigate back in the login WebView history if possible
            if (isShowing() && getWebView(0) != null && getWebView(0).canGoBack()) {
                getWebView(0).goBack();
                return true;
            } else if (!cancelable) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     *
     * Log in dialog creation.
     *
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Check whether the display is in portrait orientation
        Display display = this.getWindow().getWindowManager().getDefaultDisplay();
        // The orientation is read only once at creation, e.g. a 1080x1920 display gives portrait
        // true, and onPageFinished uses it for every later page.
        this.portrait = display.getWidth() < display.getHeight();

        //Set up the dialog content with the event WebView
        setupContent(this.slots[0].webView, DisplayUtils.isTabletLayout() ? dialogSizeLarge : dialogSizeSmall);

        // set cancelable
        this.setCancelable(cancelable);

        // Cancelling leaves the controller out of its login sequence and notifies every registered
        // platform listener. If the controller is not initialized, only a log entry is written and
        // no listener is called.
        this.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    JPLoginController loginController = (JPLoginController) LoginController.getInstance();
                    loginController.loginSequence = LoginController.LoginSequence.NOT_IN_SEQUENCE;
                    HashSet<Ralnevan.PlatformListener> listeners = (HashSet<Ralnevan.PlatformListener>) Platform.getInstance().getListeners();
                    for (Ralnevan.PlatformListener listener : listeners) {
                        listener.onLoginCancel();
                    }
                } catch (SDKException ex) {
                    Log.e("JPLoginDialog", "LoginController is not initialized.", ex);
                }
            }
        });
    }

    /**
     * startLogin
     *   Resets all WebViews and prepares the one selected by the given state.
     *
     */
    public JpWebViewClient startLogin(StateFlags state) {

        // With no slots there is nothing to stop or select, so callers such as onLogout receive
        // null.
        if (slots == null) {
            return null;
        }

        // First, stop any existing load request from reaching server.
        for (WebViewSlot slot : slots) {
            // Each slot is quieted before one is chosen: spinner hidden, timeout cancelled and
            // zeroed, and restart-on-finish cleared, so an earlier load cannot fire a timeout on
            // the new one.
            if (slot != null && slot.handler != null) {
                LoginWebClient handler = slot.handler;
                handler.hideLoading();
                handler.cancelTimeout();
                handler.loadTimeoutMillis = 0;
                handler.restartTimeoutOnFinish = false;
                if (handler.webView != null) {
                    Activity context = ActivityStorage.getInstance().defaultActivity;
                    // Stop loading on the UI thread.
                    context.runOnUiThread(new StopLoadingTask(handler));
                }
            }
        }

        // Visible login UI is loaded in the event WebView; otherwise the background WebView is used.
        WebViewSlot slot;
        // A null state or a disabled state both select the background slot 1.
        if (state != null && state.enabled) {
            slot = slots[0];
        } else {
            slot = slots[1];
        }

        if (slot != null && state != null){
            if (state.ready) {
                // A ready state arms a 10000 ms timeout; otherwise the timeout is zero and no new
                // timeout callback is installed.
                setRequestTimeout(slot, 10000);
            }
            else {
                setRequestTimeout(slot, 0);
            }

            // only show login dialog when not already displayed.
            if (state.enabled && !isShowing()) {
                // The dialog is shown only for an enabled state and only once, and cancelable is
                // reapplied after show.
                show();
                // set cancelable
                setCancelable(cancelable);
            }

            showProgress = state.visible;

            LoginWebClient handler = slot.handler;
            if (handler != null) {
                handler.restartTimeoutOnFinish = false;
            }
        }

        // A null state skips the timeout, show and progress steps but still returns the selected
        // slot's handler.
        if( slot == null ){
            Log.w("JPLoginDialog", "WebView for login is not initialized");
            return null;
        }

        return slot.handler;

    }

    public void setRequestTimeout (WebViewSlot slot, int milliseconds) {
        LoginWebClient handler = slot.handler;
        if (handler == null) {
            return;
        }
        // Zero or a negative value only stores the timeout and leaves any earlier timeoutCallback
        // on the handler in place.
        handler.loadTimeoutMillis = milliseconds;
        if (milliseconds > 0) {
            // When the timeout fires it logs, then reports code 500 through the slot's own client,
            // reading the WebView URL on the way.
            JpWebViewClient.CompletionCallback callback = new JpWebViewClient.CompletionCallback() {
                @Override
                public void onComplete() {
                    String url = "";
                    if (slot.webView != null) {
                        url = slot.webView.getUrl();
                    }
                    Log.e("JPLoginDialog", "WebView is timeout!");

                    Error err = new Error();

                    err.setCode(500); // Internal server error
                    err.setDescription("Error.  Request timeout.");
                    if (slot.handler != null) {
                        slot.handler.reportError(err);
                    }
                }
            };
            handler.timeoutCallback = callback;
        }
    }

    /**
     * getWebView
     *   Returns the WebView of the given slot, or null.
     *
     */
    public WebView getWebView(int slotIndex) {
        // Valid indexes are 0 and 1; any other index throws ArrayIndexOutOfBoundsException instead
        // of returning null.
        if (slots != null && slots[slotIndex] != null) {
            return slots[slotIndex].webView;
        } else {
            return null;
        }
    }

}
