/*
 * Drives a web-based login against the configured server: it builds OAuth-signed requests for the
 * check, auth, login and logout endpoints and loads them into a login dialog, after first writing
 * SDK identification cookies into the WebView cookie jar. The server answers through
 * loginWithUserId, which parses the callback query, updates SessionState and the allowed-host
 * list, and then picks the next step: reopen the login page, reset the session, request a token or
 * store credentials. onTokenReceived stores the token pair, schedules a periodic refresh task, and
 * either opens a pending outgoing URL or notifies platform listeners. Shared flags (resumed,
 * pendingLogin, inLoginSequence, loginSequence, loginEnabled, hasInfoView) tie together the
 * activity-resume path, the new-intent event observer and these callbacks. A splash timer is
 * cancelled when login starts and rescheduled on the next activity resume.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.fcm.RemoteNotificationController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.ui.PartialViewController;
import com.ralnevan.android.utils.apptoappsso.Token;
import com.ralnevan.android.utils.sharedkeyvaluestore.Value;

import app.jp.login.CommunityButtonController;
import app.jp.login.JpServerConfig;
import app.jp.login.LoginCancelListener;
import app.jp.login.LoginDismissListener;

import app.analytics.ClientInfo;
import app.web.SessionState;
import app.web.StateFlags;
import app.web.ErrorHandlingWebViewClient;
import app.webview.JpWebViewClient;

import cookies.Pair;

import http.HttpClient;
import http.ResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.obtarel.android.http.HttpRequest;

import sdk.CryptoUtils;
import sdk.DisplayUtils;
import sdk.EventListener;
import sdk.EventMessage;
import sdk.OAuthCredentials;
import sdk.OAuthRequestBuilder;
import sdk.SdkConfig;
import sdk.UrlUtils;

import storage.KeyValueStore;
import storage.KeyValueStoreManager;

import app.jp.login.WebDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constructing an instance reads the default activity from ActivityStorage at once, builds both
 * dialogs on it and writes the SDK cookies, so a default activity must already be stored before
 * construction.
 */
public class JPLoginController extends LoginController {

    /**
     * Passed to createParams, where only ON_RESUME changes the request: it sets on_resume to "1",
     * and every other value leaves it empty.
     */
    public enum State {
        DEFAULT,
        ON_LOGIN,
        ON_LAUNCH,
        ON_RESUME,
        ON_INIT
    }

    /**
     * Receives the URI built by openLoginUrl; every caller in this class passes it straight to
     * loadUrl, which signs and loads it.
     */
    public interface UriCallback {
        public void onUriReceived(android.net.Uri uri);
    }

    /**
     * Replaced by initDialogs each time a different activity resumes, and the old dialog is
     * dismissed first if it is showing. onLoginStarted and loadPageWithOptions dereference it
     * without a null check.
     */
    public LoginDialog loginDialog;
    /**
     * Shown by setLoggedIn when hasInfoView is set, loading baseUrl followed by infoUrl.
     */
    public WebDialog infoDialog;

    /**
     * Created together with refreshTimer in onTokenReceived and set back to null by
     * cancelRefreshTimer.
     */
    public Handler handler = null;
    /**
     * Non-daemon Timer running LoginStateResetTask at three quarters of the session lifetime;
     * replaced on each onTokenReceived and stopped by cancelRefreshTimer.
     */
    public Timer refreshTimer = null;
    /**
     * Stays false until the first onLoginCallbackReceived. After that, each later callback runs
     * the /_sdk_chk2 check with ON_RESUME. The new-intent observer clears it for /login_complete
     * and /sso_response, so the next callback skips that check.
     */
    public boolean resumed;
    /**
     * Copied from RalnevanDashboardActivity.paused on each onLoginCallbackReceived. While true it
     * keeps hasInfoView false, and loginWithUserId resets it on every exit path.
     */
    public boolean launchedFromDashboard;
    /**
     * Set by the /login_complete event and consumed, then cleared, by the next
     * onLoginCallbackReceived.
     */
    public boolean pendingLogin;
    /**
     * When true, onTokenReceived opens outgoingUrl through the proxy activity instead of notifying
     * listeners, then clears this flag and the URL.
     */
    public boolean pendingOutgoingUrl;
    public String outgoingUrl;
    /**
     * Path appended to baseUrl in setLoggedIn; parseInfoViewEnabled overwrites it only when the
     * info view is enabled, so a disabled response keeps the previous value.
     */
    public String infoUrl;
    /**
     * Recomputed only when a callback carries info_view. While true, setLoggedIn shows the info
     * dialog instead of the login page, and the logged_in and already_login callbacks reset the
     * session. Both logout methods clear it.
     */
    public boolean hasInfoView;

    /**
     * While non-null, its state field drives the timer cancel in onLoginStarted and the reschedule
     * in the activity-resume listener.
     */
    public SplashScreen splashScreen = null;

    /**
     * Created lazily from the default activity's application context by getRememberMeToken and
     * setAutoLogin.
     */
    public KeyValueStoreManager rememberMeStore;
    /**
     * While false, loadUrl returns without loading anything. logout(cb) clears it once the logout
     * dialog opens; LogoutObserver.finish and the logout failure paths set it back to true.
     */
    public boolean loginEnabled;

    /**
     * Set when notifyLoginComplete finds no listeners. The next notify that finds listeners first
     * calls notifySplashComplete, then clears it.
     */
    public boolean pendingListenerNotify = false;

    // Keeps track whether the login sequence has been started so that
    // the OnLoginComplete() success callback is only executed once.
    public boolean inLoginSequence;

    /**
     * Filled from the comma-separated allowed_hosts callback parameter and replaced as a whole
     * each time. Entries are kept exactly as split, with no trimming or lowercasing, and match a
     * host exactly or as a parent domain in isAllowedHost.
     */
    public final List<String> allowedHosts = new ArrayList<String>();
    /**
     * Built on the first isAllowedHost call as 16 names (4 server prefixes by 4 zone prefixes on
     * the config host). This class never clears it, so later calls reuse the first host read.
     */
    public final List<String> allowedHostCache = new ArrayList<String>();

    /**
     * Moves through STARTED in login, CALLBACK_RECEIVED in loginWithUserId, and LOGIN_DONE after a
     * token request or credentials. onError returns it to NOT_IN_SEQUENCE. loginWithUserId keeps
     * the value it found to decide whether a no_reload callback ends early.
     */
    public LoginSequence loginSequence = LoginSequence.NOT_IN_SEQUENCE;

    /** Flag for skipping the browser SSO, set from the "skip_browser_sso" query parameter. */
    public boolean skipBrowserSso;

    public JPLoginController() {
        // The listener below starts with this same activity as its last-resumed one, so the first
        // resume of the constructing activity does not rebuild the dialogs just made.
        Activity activity = ActivityStorage.getInstance().getDefaultActivity();
        initDialogs(activity);

        resumed = false;
        launchedFromDashboard = false;
        pendingLogin = false;
        pendingOutgoingUrl = false;
        outgoingUrl = null;
        loginEnabled = true;

        // Set the SDK cookies.
        onLoginDone();

        inLoginSequence = false;

        ActivityStorage.getInstance().addListener(
                new ActivityStorage.NoOpActivityListener() {

                    // Per-listener record of the last resumed activity; dialogs are rebuilt only
                    // when the resumed activity differs by identity.
                    public Activity resumedActivity = activity;

                    @Override
                    public void onResume(Activity activity) {
                        // A different activity instance means the dialogs are rebuilt on that
                        // activity's context, with the old ones dismissed in initDialogs.
                        if (resumedActivity != activity) {
                            resumedActivity = activity;
                            initDialogs(activity);
                        }
                        // state 2 means onLoginStarted cancelled the splash timer. On the
                        // next resume the timer is rescheduled to fire after 2000 ms, and the
                        // status goes back to 1.
                        if (splashScreen != null
                                && splashScreen.state == 2) {
                            // Schedule the task that notifies the end of the splash.
                            synchronized (splashScreen) {
                                // Locked on the same SplashScreen monitor that onLoginStarted and
                                // TimeoutTask use to cancel or clear the timer, so they do not see
                                // a half-replaced timer.
                                splashScreen.timer = new Timer(false);
                                splashScreen.timer
                                        .schedule(
                                                splashScreen.new TimeoutTask(),
                                                2000L);
                            }
                            splashScreen.state = 1;
                        }
                    }

                });

        // Only messages named fromRalnevanProxyActivityOnNewIntent that carry a url_command with a
        // path are acted on. For example, a command whose path is /sso_response with
        // token=abc&provider=p becomes handleSsoResponse(null, "abc", "p"), which builds and loads
        // the /_lg SSO end URI.
        setObserver(new EventListener() {
            @Override
            public void onEvent(EventMessage msg) {
                if (!msg.name.equals("fromRalnevanProxyActivityOnNewIntent")) {
                    return;
                }
                String urlCommand = msg.params.getString("url_command");
                if (urlCommand == null) {
                    return;
                }
                Uri uri = Uri.parse(urlCommand);
                String path = uri.getPath();
                if (path == null) {
                    return;
                }

                // Defers the completion to the next onLoginCallbackReceived, and clearing resumed
                // there skips the /_sdk_chk2 check on that pass.
                if (path.equals("/login_complete")) {
                    resumed = false;
                    pendingLogin = true;
                } else if (path.equals("/sso_response")) {
                    // Clearing resumed makes the following onLoginCallbackReceived skip its state
                    // check, since the SSO response is being loaded now.
                    resumed = false;
                    String redirectUri = uri.getQueryParameter("redirect_uri");
                    String token = uri.getQueryParameter("token");
                    String provider = uri.getQueryParameter("provider");
                    handleSsoResponse(redirectUri, token, provider);
                }

                // Checked on its own, not as an else branch. Only the exact value "1" turns
                // skipBrowserSso on; any other value or a missing parameter turns it off.
                // buildSsoUri and openLoginUrl read the result.
                if(path.equals("/from_aff_app_launch")) {
                    String skipBrowserSsoParam = uri.getQueryParameter("skip_browser_sso");
                    skipBrowserSso = "1".equals(skipBrowserSsoParam);
                }
            }
        });
    }

    //@formatter:off
    /**
     * login() loads the signed /_sdk_chk_and_auth request in the login dialog.
     */
    //@formatter:on
    @Override
    public void login() throws SDKException {

        // Clear old access tokens.  They are not necessary in login.
        OAuthCredentials sessionStore = SessionState.instance.sessionStore;
        // These are the shared session credentials, so every later request that signs with the
        // session store sees empty token values until onTokenReceived fills them.
        sessionStore.token = "";
        sessionStore.tokenSecret = "";

        onLoginDone();

        // Marks a fresh sequence, so the next notifyLoginComplete will fire and loginWithUserId
        // will honour no_reload.
        this.loginSequence = LoginSequence.STARTED;
        inLoginSequence = true;

        String bundleIdentifier = "";
        String sdkType = "";
        // If encoding fails, both values stay as empty strings and are still sent.
        try {
            sdkType = URLEncoder.encode(SdkConfig.getTargetWithOs(), "UTF-8");
            bundleIdentifier = URLEncoder.encode(ActivityStorage.getInstance().defaultActivity.getComponentName().getPackageName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        // ServerConfig.getInstance may throw SDKException here; it propagates to the caller after
        // the tokens above are already cleared.
        String apiUrl = ((JpServerConfig) ServerConfig.getInstance()).sslUrl + "/_sdk_chk_and_auth";
        OAuthRequestBuilder builder = new OAuthRequestBuilder();
        // ON_LAUNCH gives game_id, an empty on_launch and an empty on_resume; the four SP_SDK_*
        // values below repeat cookies onLoginDone just set.
        TreeMap<String, String> params = createParams(State.ON_LAUNCH);
        params.put("SP_SDK_BUNDLE_IDENTIFIER", bundleIdentifier);
        params.put("SP_SDK_RALNEVAN_BUNDLE_IDENTIFIER", ClientInfo.getAppPackageName());
        // Android SDKでのSDKタイプを明示的に指定
        params.put("SP_SDK_TYPE", sdkType);
        params.put("SP_SDK_NOTIFICATION_TOKEN_TYPE", "FCM");
        builder.setCredentials(SessionState.instance.sessionStore);
        // The parameters are signed as a GET request; toQueryString then yields the signed
        // parameters as the query that follows apiUrl.
        builder.sign("GET", apiUrl, params);
        String url = apiUrl + "?" + builder.toQueryString();

        // All three flags false, the same as startAccessTokenRequest and checkLoginState; loadUrl
        // instead passes enabled and visible as true.
        StateFlags flags = new StateFlags();
        flags.enabled = false;
        flags.visible = false;
        flags.ready = false;
        loadPageWithOptions(url, flags);

    }

    /**
     * If no listener is registered yet, the notice stays pending and inLoginSequence stays true,
     * so a later call can deliver it. For example, a first call with no listeners sets
     * pendingListenerNotify; a second call after a listener is added posts notifySplashComplete,
     * calls onLoginComplete on each listener, and ends the sequence. The badge refresh runs
     * whenever a sequence was active.
     */
    public final void notifyLoginComplete(final String sessionId) {

        // Only notify while a login sequence is running.
        if (!inLoginSequence)
            return;

        HashSet<Ralnevan.PlatformListener> listeners = (HashSet<Ralnevan.PlatformListener>) Platform
                .getInstance().getListeners();

        if (listeners.isEmpty()) {
            // No listener has been added yet; remember that the notification is pending.
            pendingListenerNotify = true;
        } else {
            if (pendingListenerNotify) {
                // The notification was pending, so notify the end of the splash here.
                Platform.getInstance().notifySplashComplete();
            }
            pendingListenerNotify = false;

            for (Ralnevan.PlatformListener listener : listeners) {
                listener.onLoginComplete(sessionId);
            }
            inLoginSequence = false;
        }

        // Refresh the Community Button badge.
        try {
            // A RuntimeException from the button controller is swallowed, so a missing or failing
            // button never stops the login notice.
            CommunityButtonController button = CommunityButtonController
                    .getInstance();
            button.refreshBadge();
        } catch (RuntimeException e) {
            // Ignored.
        }
    }

    /**
     * Copies vc_name and vc_unit_name, when present, onto the object returned by
     * LoginController.getInstance(). Parse and initialization failures are only logged. An empty
     * string, which the callback paths in this class pass through onTokenReceived, fails to parse
     * and is logged as a parse error without changing anything.
     */
    public void applyAppInfo(final String appInfo) {
        try {
            JSONObject appInfoJSONObject = new JSONObject(appInfo);
            if (appInfoJSONObject.has("vc_name")) {
                String vcName = appInfoJSONObject
                        .getString("vc_name");
                LoginController controller = LoginController.getInstance();
                if (vcName != null) {
                    controller.vcName = vcName;
                }
            }
            if (appInfoJSONObject.has("vc_unit_name")) {
                String vcUnitName = appInfoJSONObject
                        .getString("vc_unit_name");
                LoginController controller = LoginController.getInstance();
                if (vcUnitName != null) {
                    controller.vcUnitName = vcUnitName;
                }
            }
        } catch (JSONException e) {
            Log.e("JPLoginController", "parse error...");
        } catch (SDKException e) {
            Log.e("JPLoginController", "Ralnevan is not initialized.");
        } catch (NullPointerException e) {
            Log.e("JPLoginController", "appInfo is null", e);
        }
    }

    // Sets the SP_SDK_* cookies for the server domain.
    @Override
    public void onLoginDone() {
        Platform platform = Platform.getInstance();
        String gameId = platform.appId;
        int versionCode = platform.versionCode;
        String url;
        String domain;

        try {
            url = ((JpServerConfig) ServerConfig.getInstance()).baseUrl + "/";
            domain = "." + ((JpServerConfig) ServerConfig.getInstance()).host;
        } catch (SDKException e) {
            Log.e("JPLoginController", "ServerConfig is not initialized:", e);
            return;
        }

        CookieManager cookieManager = CookieManager.getInstance();

        // Set the SP_SDK_* cookies.
        cookieManager.setCookie(url,
                "SP_SDK_DEVICE_ID=" + CryptoUtils.sha1Hex(Platform.getInstance().deviceId)
                + ";domain=" + domain);
        cookieManager.setCookie(url, "SP_SDK_TYPE="
                + SdkConfig.getTargetWithOs() + ";domain=" + domain);
        cookieManager.setCookie(url,
                "SP_SDK_VERSION=" + Ralnevan.getSdkVersion() + ";domain="
                        + domain);
        cookieManager.setCookie(url, "SP_SDK_GAME_ID=" + gameId
                + ";domain=" + domain);
        String packageId = ActivityStorage.getInstance().defaultActivity
                .getComponentName().getPackageName();
        cookieManager.setCookie(url, "SP_SDK_ANDROID_PACKAGE=" + packageId
                + ";domain=" + domain);
        cookieManager.setCookie(url, "SP_SDK_BUNDLE_IDENTIFIER=" + packageId
                + ";domain=" + domain);
        cookieManager.setCookie(url, "SP_SDK_RALNEVAN_BUNDLE_IDENTIFIER=" + ClientInfo.getAppPackageName()
                + ";domain=" + domain);
        // The same package name as above, with "android:" in front.
        cookieManager.setCookie(url,
                "SP_SDK_APP_IDENTIFIER=android:" + packageId
                        + ";domain=" + domain);

        cookieManager.setCookie(url, "SP_SDK_A_ID=android_id;domain=" + domain);

        cookieManager.setCookie(url, "SP_SDK_VERSION_CODE=" + versionCode
                + ";domain=" + domain);

        // SP_SDK_DUID is an HS256-signed JWT.
        String uniqueId = Platform.getInstance().uuid;
        // iat therefore carries milliseconds since the epoch, stored as a JSON number.
        double timestamp = System.currentTimeMillis();
        String appId = Platform.getInstance().appId;
        JSONObject payload = new JSONObject();
        try {
            payload.put("jti", uniqueId);
            payload.put("iat", timestamp);
            payload.put("iss", appId);
            payload.put("idfa", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A null consumer secret throws out of onLoginDone after all the cookies above are set,
        // but before SP_SDK_DUID and the later cookies.
        String secret = SessionState.instance.sessionStore.consumerSecret;
        if (secret == null) {
            throw new IllegalArgumentException("secrect must be specified");
        }
        JSONObject header = new JSONObject();
        try {
            header.put("alg", "HS256");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // URL-safe alphabet, no '=' padding and no line breaks: the base64url form used in compact
        // JWS tokens.
        int base64Flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        // The signing input is the encoded header and the encoded payload joined by '.'; getBytes
        // uses the platform default charset.
        String signingInput = Base64.encodeToString(header.toString().getBytes(), base64Flags) + "."
                + Base64.encodeToString(payload.toString().getBytes(), base64Flags);
        byte[] signature;
        try {
            SecretKeySpec keySpec = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(keySpec);
            signature = mac.doFinal(signingInput.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            signature = new byte[0];
        }
        // The JWT is header.payload.signature, each part encoded with the same flags.
        String duid = signingInput + "." + Base64.encodeToString(signature, base64Flags);
        cookieManager
                .setCookie(url, "SP_SDK_DUID=" + duid + ";domain=" + domain);

        cookieManager.setCookie(url,
                "SP_SDK_SIGNATURE=" + Platform.getInstance().hashKey + ";domain=" + domain);
        cookieManager.setCookie(url, "SP_SDK_PLAYABLE_WITHOUT_LOGIN=" + Platform.getInstance().loginMode + ";domain=" + domain);

        // "1" only when Platform.isGoogleMarket() is true, otherwise "0".
        cookieManager.setCookie(url, "SP_SDK_USE_VC=" + (Platform.isGoogleMarket() ? "1" : "0") + ";domain=" + domain);

        cookieManager.getCookie(url);
    }

    /**
     * Synchronized on this controller; it does nothing when the dialog is null or not showing.
     */
    public synchronized void hideLoginDialog() {

        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
        }
    }

    /**
     * Returns the saved remember-me token, or null if it has no token or origin.
     */
    public final Token getRememberMeToken() {
        // Built on first use so a store exists even if setAutoLogin has not run yet.
        if (rememberMeStore == null) {
            rememberMeStore = new KeyValueStoreManager(
                    ActivityStorage.getInstance().defaultActivity.getApplicationContext());
        }
        Value value = rememberMeStore.get("remember_me_token");
        // Token.from may yield null; a token missing either rememberMeToken or appOrigin counts as
        // absent.
        Token token = Token.from(value);
        if (token != null && !TextUtils.isEmpty(token.rememberMeToken)
                && !TextUtils.isEmpty(token.appOrigin)) {
            // This is a valid token.
            return token;
        }
        return null;
    }

    /**
     * Synchronized on this controller, the same monitor as the block in onTokenReceived, so a
     * replacement timer is never cancelled halfway. Nulling both fields lets onTokenReceived
     * create them again.
     */
    public final synchronized void cancelRefreshTimer() {
        if (refreshTimer == null)
            return;
        // cancel stops future runs and purge drops the cancelled tasks from the timer's queue.
        refreshTimer.cancel();
        refreshTimer.purge();
        handler = null;
        refreshTimer = null;
    }

    //@formatter:off
    /**
     * startAccessTokenRequest() loads the signed /_sdk_auth request in the login dialog.
     */
    //@formatter:on
    public void startAccessTokenRequest(State state) throws SDKException {

        onLoginDone();

        String apiUrl = ((JpServerConfig) ServerConfig.getInstance()).sslUrl + "/_sdk_auth";

        OAuthRequestBuilder builder = new OAuthRequestBuilder();
        TreeMap<String, String> params = createParams(state);
        // Fixed callback URI sent with every token request; loginWithCredentials sends the same
        // value.
        params.put("oauth_callback", "ngcore:///oauth_callback");
        // Send the remember-me token if one is saved.
        Token token = getRememberMeToken();
        if (token != null) {
            params.put("remember_me_token", token.rememberMeToken);
        }
        // Sign without a token.
        OAuthCredentials oAuthCredentials = new OAuthCredentials(SessionState
                .instance.sessionStore);
        oAuthCredentials.token = "";
        oAuthCredentials.tokenSecret = "";
        builder.setCredentials(oAuthCredentials);
        builder.sign("GET", apiUrl, params);
        String url = apiUrl + "?" + builder.toQueryString();

        StateFlags flags = new StateFlags();
        flags.enabled = false;
        flags.visible = false;
        flags.ready = false;
        loadPageWithOptions(url, flags);
    }

    /**
     * Asks /_sdk_chk2 for the login state. Unlike startAccessTokenRequest, it signs with the
     * session store as it stands, including its current token. onLoginCallbackReceived calls it
     * with ON_RESUME.
     */
    public void checkLoginState(State state) throws SDKException {

        onLoginDone();

        String apiUrl = ((JpServerConfig) ServerConfig.getInstance()).sslUrl + "/_sdk_chk2";

        OAuthRequestBuilder builder = new OAuthRequestBuilder();
        TreeMap<String, String> params = createParams(state);
        builder.setCredentials(SessionState.instance.sessionStore);
        builder.sign("GET", apiUrl, params);
        String url = apiUrl + "?" + builder.toQueryString();

        StateFlags flags = new StateFlags();
        flags.enabled = false;
        flags.visible = false;
        flags.ready = false;
        loadPageWithOptions(url, flags);
    }

    /**
     * TreeMap keeps the keys sorted. ON_RESUME gives {game_id=<appId>, on_launch="",
     * on_resume="1"}; any other state gives the same map with on_resume empty.
     */
    public final TreeMap<String, String> createParams(State state) {
        TreeMap<String, String> params = new TreeMap<String, String>();

        params.put("on_launch", "");
        String onResume = state == State.ON_RESUME ? "1" : "";
        params.put("on_resume", onResume);

        Platform platform = Platform.getInstance();
        String gameId = platform.appId;
        params.put("game_id", gameId);
        return params;
    }

    /**
     * Handles the launch intent and checks the login state.
     */
    @Override
    public void onLoginCallbackReceived() {
        Activity activity = ActivityStorage.getInstance().defaultActivity;
        Intent appLaunchIntent = activity.getIntent();
        Bundle extras = appLaunchIntent.getExtras();

        // Read and then reset, so only this callback sees that the dashboard was paused.
        launchedFromDashboard = RalnevanDashboardActivity.paused;
        RalnevanDashboardActivity.paused = false;

        if (extras != null) {
            try {
                // An SSO "uri" extra takes over the launch once. The response is handled, the extra
                // is removed and the login-state check below is skipped.
                if (extras.getString("uri") == null) {
                    // Nothing to do; continue on to application logic.
                } else {
                    Uri uri = Uri.parse(extras.getString("uri"));
                    // Removed before handling, so a later callback on the same intent does not
                    // replay the SSO response.
                    appLaunchIntent.removeExtra("uri");
                    String redirectUri = uri.getQueryParameter("redirect_uri");
                    String token = uri.getQueryParameter("token");
                    String provider = uri.getQueryParameter("provider");
                    handleSsoResponse(redirectUri, token, provider);
                    return;
                }
            } catch (Exception e) {
                Log.e("JPLoginController", "failed to get token", e);
            }
        }

        Bundle ralnevanApiCall = appLaunchIntent
                .getBundleExtra("RALNEVAN_API_CALL");
        if (ralnevanApiCall != null) {
            Log.w("JPLoginController",
                    "NOT IMPLEMENTED YET!  onResume() bundle=" + ralnevanApiCall);
            // The bundle is dropped after the warning, so it is reported once per intent.
            appLaunchIntent.removeExtra("RALNEVAN_API_CALL");
        }

        try {
            // False on the first call after construction, so the first launch skips the check;
            // every later call sends ON_RESUME.
            if (resumed) {
                checkLoginState(State.ON_RESUME);
            }
        } catch (SDKException e) {
            Log.w("JPLoginController", "updateAccessToken() failed.", e);
        }
        resumed = true;

        if (pendingLogin) {
            // Notify the login only if the credentials are set; otherwise fetch new ones.
            OAuthCredentials sessionStore = SessionState.instance.sessionStore;
            // With valid credentials the pending completion is delivered now. Otherwise
            // setSessionToken starts a fresh token request, and completion is reported later
            // through onTokenReceived.
            if(sessionStore == null
                    || TextUtils.isEmpty(sessionStore.token)
                    || TextUtils.isEmpty(sessionStore.tokenSecret)) {
                Log.w("JPLoginController", "The credentials is not valid.  Fetching new tokens...");
                setSessionToken(SessionState.instance.sessionId);
            } else {
                notifyLoginComplete(SessionState.instance.sessionId);
            }
        }
        // Cleared on every path that reaches here, so a pending login is acted on at most once.
        pendingLogin = false;
    }

    @Override
    public void resetSession() {
        // Notify the listeners that a login is required
        HashSet<Ralnevan.PlatformListener> listeners = (HashSet<Ralnevan.PlatformListener>) Platform
                .getInstance().getListeners();
        // Every registered listener is told a login is required; nothing here calls openLoginUrl.
        for (Ralnevan.PlatformListener listener : listeners) {
            listener.onLoginRequired();
        }

        // Close the partial dialog
        PartialViewController partialViewController = PartialViewController
                .getInstance();
        partialViewController.dismiss();
    }

    /**
     * Stops load timeouts and loading indicators on every web view slot, cancels the refresh
     * timer, and pauses the splash timer. It reads loginDialog.slots without a null check on
     * loginDialog.
     */
    @Override
    public void onLoginStarted() {
        // Reset the web view handlers.
        if (loginDialog.slots != null) {
            for (LoginDialog.WebViewSlot slot : loginDialog.slots) {
                if (slot != null && slot.handler != null) {
                    slot.handler.hideLoading();
                    slot.handler.cancelTimeout();
                    // Zeroing the timeout and turning off the restart keeps a finished page load
                    // from re-arming the timeout.
                    slot.handler.loadTimeoutMillis = 0;
                    slot.handler.restartTimeoutOnFinish = false;
                }
            }
        }

        // Cancel an existing refresh timer.
        cancelRefreshTimer();

        // Cancel the pending splash timer.
        if (splashScreen != null) {
            // Only state 1, a scheduled timer, moves to state 2; the resume listener reschedules
            // the timer and moves it back to 1.
            if (splashScreen.state == 1) {
                synchronized (splashScreen) {
                    if (splashScreen.timer != null) {
                        splashScreen.timer.cancel();
                        splashScreen.timer.purge();
                        splashScreen.timer = null;
                    }
                }
                splashScreen.state = 2;
            }
        }
    }

    /**
     * Hides the login dialog, marks the sequence done, and requests tokens with ON_LOGIN; an
     * SDKException is only logged.
     */
    @Override
    public void setSessionToken(final String userId) {
        hideLoginDialog();

        loginSequence = LoginSequence.LOGIN_DONE;
        try {
            startAccessTokenRequest(State.ON_LOGIN);
        } catch (SDKException e) {
            Log.e("JPLoginController", "getAccessToken error:", e);
        }
    }

    /**
     * With hasInfoView set, it hides the login dialog and shows the info page in infoDialog.
     * Otherwise it starts a sequence and opens the remember-me login page in loginDialog, with the
     * given cancelable setting. SDKException comes from ServerConfig, from a null infoDialog, or
     * from openLoginUrl.
     */
    @Override
    public synchronized void setLoggedIn(boolean cancelable) throws SDKException {

        this.onLoginDone();
        if (hasInfoView) {
            hideLoginDialog();
            // Already holding this monitor because the method is synchronized; the nested lock is
            // reentrant.
            synchronized (this) {
                String url = ((JpServerConfig) ServerConfig.getInstance()).baseUrl + infoUrl;

                // Thrown after the login dialog has already been hidden.
                if(infoDialog == null) {
                    throw new SDKException("InfoDialog is null");
                }
                // Dismissing first means the URL loads into a dialog that is not showing.
                if(infoDialog.isShowing()){
                    infoDialog.dismiss();
                }
                infoDialog.webClient.handleUrl(url, null);
                infoDialog.show();
                // Both listeners receive this controller, and they are attached after show.
                infoDialog.setOnCancelListener(new LoginCancelListener(this));
                infoDialog.setOnDismissListener(new LoginDismissListener(this));
            }
        }else {
            // Starting a sequence here lets the next notifyLoginComplete reach the listeners.
            inLoginSequence = true;
            loginDialog.setCancelable(cancelable);
            // rememberMe is true, so this loads /_sdk_remember_me with any saved remember-me
            // token.
            openLoginUrl(new UriCallback() {
                @Override
                public void onUriReceived(android.net.Uri uri) {
                    loadUrl(uri);
                }
            }, true);
        }
    }

    public void onTokenReceived(final String token, final String tokenSecret,
                                final int sessionExpire, final String appInfo) {
        // Writes straight into the shared session store, so later signed requests use this token
        // pair.
        OAuthCredentials oAuthCredentials = SessionState.instance.sessionStore;
        oAuthCredentials.token = token;
        oAuthCredentials.tokenSecret = tokenSecret;

        Activity activity = ActivityStorage.getInstance().defaultActivity;
        // Refreshes the FCM device registration token asynchronously when remote notifications are
        // in use.
        if (RemoteNotificationController.isUseRemoteNotification(activity.getApplicationContext())) {
            // Update the FCM device registration token.
            RemoteNotificationController.updateDeviceRegistrationTokenAsync(activity.getApplicationContext());
        }

        // Synchronized with cancelRefreshTimer, so the old timer is stopped before its fields are
        // replaced.
        synchronized (this) {
            if (refreshTimer != null) {
                cancelRefreshTimer();
            }
            handler = new Handler();
            refreshTimer = new Timer(false);

            // Run the task periodically at three quarters of the session lifetime.
            long period = (long) (sessionExpire * 1000 * 0.75);
            refreshTimer.scheduleAtFixedRate(new LoginStateResetTask(this), period, period);
        }

        applyAppInfo(appInfo);

        // Go to the intent stored in the outgoing url.
        if (pendingOutgoingUrl) {
            if (TextUtils.isEmpty(outgoingUrl)) {
                Log.e("JPLoginController", "The outgoing url is not defined.");
            } else {
                Uri uri = Uri.parse(outgoingUrl);
                Intent openIntent = new Intent(Intent.ACTION_VIEW, uri);
                RalnevanProxyActivity.startActivityViaProxy(ActivityStorage.getInstance().defaultActivity,
                        openIntent);
            }
            outgoingUrl = null;
            pendingOutgoingUrl = false;
        } else {
            this.notifyLoginComplete(SessionState.instance.sessionId);
        }
    }

    /**
     * The config-based names must match exactly and case-sensitively; handleSsoResponse lowercases
     * hosts before calling. For example, with host example.org the cache holds names such as
     * example.org, ssl.pf.example.org and ssl.sp.ff.example.org. If ServerConfig is not ready, it
     * returns false and leaves the cache empty, so the next call builds it again.
     */
    @Override
    public boolean isAllowedHost(final String host) {

        // All hosts we expect
        if (allowedHostCache.isEmpty()) {

            String kDomain;
            try {
                kDomain = ((JpServerConfig) ServerConfig.getInstance()).host;

                final String[] kZones = {"",
                        "pf.",
                        "kt.",
                        "ff.",
                };

                final String[] kServers = {"",
                        "ssl.",
                        "sp.",
                        "ssl.sp.",
                };

                for (final String zone : kZones) {
                    for (final String server : kServers) {
                        // The order is server prefix, then zone prefix, then host: "ssl.sp." with
                        // "kt." gives ssl.sp.kt.example.org.
                        allowedHostCache.add(server + zone + kDomain);
                    }
                }
            } catch (SDKException e) {
                Log.e("JPLoginController", "Ralnevan is not initialized.", e);
                return false;
            }
        }

        for (final String acceptable : allowedHostCache) {
            if (host.equals(acceptable))
                return true;
        }

        // Hosts given by the server, including their subdomains.
        final int hostLength = host.length();
        // The leading dot limits matches to real subdomains: an entry example.net accepts
        // a.example.net and example.net, but not badexample.net.
        for (final String acceptable : allowedHosts) {
            final int acceptLength = acceptable.length();
            if (hostLength < acceptLength)
                continue;
            if (hostLength == acceptLength) {
                if (host.equals(acceptable))
                    return true;
            } else { // hostLength > acceptLength
                if (host.endsWith("." + acceptable))
                    return true;
            }
        }

        return false;
    }

    @Override
    public void setAutoLogin(final boolean eraseCookies) {
        // Put the session in logged out state.
        SessionState sessionState = SessionState.instance;
        OAuthCredentials sessionStore = sessionState.sessionStore;
        sessionStore.token = "";
        sessionStore.tokenSecret = "";
        sessionState.sessionId = null;
        sessionState.loggedIn = false;

        cancelRefreshTimer();

        // With eraseCookies set, every cookie visible for the host is expired and then the SDK
        // cookies are set again. Without it, cookies and the stored SDK cookies are left as they
        // are.
        if (eraseCookies) {
            try {
                String url = "https://" + ((JpServerConfig) ServerConfig.getInstance()).host + "/";
                String domain = "." + ((JpServerConfig) ServerConfig.getInstance()).host;

                CookieManager cookieManager = CookieManager.getInstance();

                final String cookieHeader = CookieManager.getInstance()
                        .getCookie(url);
                HashMap<String, String> allCookies = new HashMap<String, String>();
                if (cookieHeader != null) {
                    // getCookie returns a "name=value; name2=value2" header; a null header leaves
                    // the map empty, so nothing is expired.
                    String[] cookies = cookieHeader.split(";");
                    for (String cookie : cookies) {
                        // Only the first '=' splits, so a value containing '=' is kept whole.
                        String[] nameValue = cookie.split("=", 2);
                        if (nameValue.length == 1) {
                            allCookies.put(nameValue[0].trim(), "");
                        }
                        if (nameValue.length == 2) {

                            allCookies.put(nameValue[0].trim(),
                                    nameValue[1].trim());

                        }
                    }
                }

                // Each name, deduplicated by the map, is overwritten with an epoch expiry on the
                // leading-dot domain and then purged by removeExpiredCookie.
                for (String key : allCookies.keySet()) {
                    // Expire the cookie.
                    cookieManager.setCookie(url, key
                            + "=null;expires=Thu, 01 Jan 1970 00:00:00 GMT"
                            + ";domain=" + domain);
                }
                cookieManager.removeExpiredCookie();
            } catch (SDKException e) {
                Log.e("JPLoginController", "eraseSdkCookie error:", e);
            }
        }

        // Remove the remember-me token.
        if (rememberMeStore == null) {
            rememberMeStore = new KeyValueStoreManager(ActivityStorage
                    .getInstance().defaultActivity.getApplicationContext());
        }
        // The shared KeyValueStoreManager.lock guards the store list while each store that handles
        // the key drops it.
        synchronized (KeyValueStoreManager.lock) {
            for (KeyValueStore store : rememberMeStore.stores) {
                if (store.handles("remember_me_token")) {
                    store.remove("remember_me_token");
                }
            }
        }

        // The SDK cookies come back only after an erase, so the following requests still identify
        // the SDK.
        if (eraseCookies) {
            onLoginDone();
        }
    }

    public final android.net.Uri buildSsoUri(String token, String provider)
            throws SDKException {
        // Build the uri.
        Uri.Builder builder = Uri.parse(
                ((JpServerConfig) ServerConfig.getInstance()).sslUrl)
                .buildUpon();
        builder.path("/_lg").appendQueryParameter("sso", "end")
                .appendQueryParameter("user_upgradable", "true")
                .appendQueryParameter("skip_browser_sso", skipBrowserSso ? "1" : "0");
        if (token != null) {
            builder.appendQueryParameter("token", token);
        }
        if (provider != null) {
            builder.appendQueryParameter("provider", provider);
        }
        return builder.build();
    }

    /**
     * Enabled only when "enabled" reads as an int greater than 0. A missing or non-numeric value,
     * or bad JSON, is caught, logged, and returns false. optString gives "" when "url" is absent.
     */
    public boolean parseInfoViewEnabled(String infoViewParams) {
        boolean enabled = false;
        try {
            JSONObject infoView = new JSONObject(infoViewParams);
            if (infoView.getInt("enabled") > 0) {
                enabled = true;
            }
            if (enabled) {
                infoUrl = infoView.optString("url");
            }
        } catch (Exception e) {
            Log.e("JPLoginController", "json parse error:", e);
        }
        return enabled;
    }

    /**
     * Ends the sequence and passes the error to every registered listener's onLoginError.
     */
    @Override
    public void onError(com.ralnevan.android.Error error) {

        loginSequence = LoginSequence.NOT_IN_SEQUENCE;
        HashSet<Ralnevan.PlatformListener> listeners = (HashSet<Ralnevan.PlatformListener>) Platform
                .getInstance().getListeners();
        for (Ralnevan.PlatformListener listener : listeners) {
            listener.onLoginError(error);
        }

    }

    /**
     * Handles the login callback parameters.
     *
     * @param queryString
     *             The parameters as a query string.  The user id is read from 'user_id', and
     *             'credentialsInfo' is parsed as a JSONObject and passed to onTokenReceived().
     * @throws SDKException
     */
    @Override
    public void loginWithUserId(String queryString) throws SDKException {

        Bundle params = UrlUtils.parseUrlParams(queryString);

        // Saved before it is overwritten, because the no_reload check below needs the value from
        // before this callback.
        final LoginSequence originalLoginSequence = loginSequence;
        loginSequence = LoginSequence.CALLBACK_RECEIVED;

        final String userId = params.getString("user_id");
        if (userId != null) {
            // The session id changes only when user_id is present; an absent value keeps the
            // previous id.
            SessionState.instance.sessionId = userId;
        }
        String userIdHash = params.getString("user_id_hash");
        if (userIdHash != null) {
            // The hash is not stored.
        }

        String hasNickname = params.getString("has_nickname");
        if (hasNickname != null) {
            // loggedIn becomes true only for exactly "1"; any other present value makes it false.
            SessionState.instance.loggedIn = "1".equals(hasNickname);
        }

        String allowedHosts = params.getString("allowed_hosts");
        if (allowedHosts != null) {
            // Cleared and refilled, so each allowed_hosts value fully replaces the earlier list.
            this.allowedHosts.clear();
            String[] splitAllowedHosts = allowedHosts.split(",");
            this.allowedHosts.addAll(Arrays.asList(splitAllowedHosts));
        }

        String infoViewParams = params.getString("info_view");
        if (infoViewParams != null) {
            boolean infoViewEnabled = parseInfoViewEnabled(infoViewParams);
            boolean loginDialogShowing = loginDialog != null && loginDialog.isShowing();
            boolean partialViewShowing = PartialViewController.getInstance().isShowing();

            // Requires the info view to be enabled, with neither the login dialog nor the partial
            // view showing, and no dashboard launch.
            hasInfoView = (infoViewEnabled && !loginDialogShowing &&
                    !partialViewShowing && !launchedFromDashboard);
        }

        // Stops early only when a sequence was in progress and no_reload is present. For example,
        // with STARTED and no_reload it returns after the updates above; with NOT_IN_SEQUENCE,
        // no_reload is ignored.
        if (!(originalLoginSequence == LoginSequence.NOT_IN_SEQUENCE || !params
                .containsKey("no_reload"))) {
            launchedFromDashboard = false;
            return;
        }

        if (params.containsKey("please_login")) {
            // other_user opens the plain /_lg page without a remember-me token; otherwise the
            // listeners are told a login is required.
            if (params.containsKey("other_user")) {
                openLoginUrl(new UriCallback() {
                    @Override
                    public void onUriReceived(android.net.Uri uri) {
                        loadUrl(uri);
                    }
                }, false);
            } else {
                resetSession();
            }

        } else if (params.containsKey("login_complete")) {
            setSessionToken(userId);

        } else if (params.containsKey("logged_in")
                && params.containsKey("credentialsInfo")) {
            if(hasInfoView) {
                resetSession();
            }else {
                String credentialsString = params.getString("credentialsInfo");
                String appInfo = params.getString("app_info");
                // Clear the current credentials.
                SessionState state = SessionState.instance;
                OAuthCredentials credentials = state.sessionStore;
                // Emptied before parsing, so a rejected or unparsable payload leaves no old token
                // behind.
                credentials.token = "";
                credentials.tokenSecret = "";

                try {
                    JSONObject credentialsJsonObject = new JSONObject(
                            credentialsString);
                    String error = credentialsJsonObject.optString("error", "");
                    // The error counts as absent when the key is missing, empty, or the literal
                    // string "null".
                    if (!credentialsJsonObject.has("error") || error.equals("") || error.equals("null")) {
                        if (credentialsJsonObject.has("credentials")) {
                            JSONObject credentialsInfo = credentialsJsonObject
                                    .getJSONObject("credentials");
                            // The lifetime is fixed at 3600 seconds, giving a 45-minute refresh,
                            // and the empty appInfo only logs a parse error. Listeners notified
                            // inside onTokenReceived run before app_info is applied below.
                            onTokenReceived(
                                    credentialsInfo.getString("oauth_token"),
                                    credentialsInfo.getString("oauth_token_secret"),
                                    3600, "");
                        }
                    } else {
                        Log.e("JPLoginController", "credentials json has some error:");
                        com.ralnevan.android.Error sdkError = new com.ralnevan.android.Error(
                                500, "invalid sign");
                        onError(sdkError);
                    }
                } catch (JSONException e) {
                    Log.e("JPLoginController", "parse error...");
                }

                applyAppInfo(appInfo);
                hideLoginDialog();
                loginSequence = LoginSequence.LOGIN_DONE;
            }
        } else if (params.containsKey("already_login")) {
            if(hasInfoView) {
                resetSession();
            } else {
                // Already logged in; request the access token again.
                hideLoginDialog();

                // Both calls are harmless, since hideLoginDialog does nothing once the dialog is
                // no longer showing.
                hideLoginDialog();

                loginSequence = LoginSequence.LOGIN_DONE;
                try {
                    startAccessTokenRequest(State.ON_LOGIN);
                } catch (SDKException e) {
                    Log.e("JPLoginController", "getAccessToken error:", e);
                }
            }
        }
        // Reset on this path as on the early return, so the dashboard flag affects only one
        // callback.
        launchedFromDashboard = false;
    }

    /**
     * Loads /_logout in the given client. A failed page load is the path that wipes the session
     * and reports onSuccess. If ServerConfig is not ready, onCancel is reported. With a null
     * client nothing loads and onComplete is not called, but hasInfoView is still cleared.
     */
    @Override
    public void logout(final Ralnevan.OnLogoutComplete onComplete, ErrorHandlingWebViewClient webViewClient) {
        String url;
        try {
            url = ((JpServerConfig) ServerConfig.getInstance()).sslUrl + "/_logout";
        } catch (SDKException e) {
            if (onComplete != null) {
                onComplete.onCancel();
            }
            e.printStackTrace();
            return;
        }
        if (webViewClient != null) {
            webViewClient.handleUrl(url, new JpWebViewClient.DefaultListener() {
                {
                    // JpWebViewClient reads these when the logout page redirects to please_login.
                    loginController = JPLoginController.this;
                    logoutCallback = onComplete;
                }

                public void onLoadFailed(WebView view, int code, String text, String pageUrl) {
                    // Erasing cookies here also writes the SDK cookies again and removes the
                    // remember-me token.
                    setAutoLogin(true);
                    if (onComplete != null) {
                        onComplete.onSuccess();
                    }
                    try {
                        CommunityButtonController.getInstance().refreshBadge();
                    } catch (RuntimeException e) {
                        // Ignored.
                    }
                }
            });
        }
        hasInfoView = false;
    }

    @Override
    public void logout(Ralnevan.OnLogoutComplete onComplete) {
        String url;
        WebDialogController manager;
        try {
            url = ((JpServerConfig) ServerConfig.getInstance()).sslUrl + "/_sdk_logout";
            manager = WebDialogController.getInstance();
        } catch (SDKException e) {
            loginEnabled = true;
            if (onComplete != null) {
                onComplete.onCancel();
            }
            Log.e("JPLoginController", "Ralnevan system is not ready.", e);
            return;
        }
        // Registered before the dialog opens, so results that arrive while the page loads still
        // reach it.
        LogoutObserver observer = new LogoutObserver(this, manager, onComplete);
        app.jp.login.WebDialogController jpManager = (app.jp.login.WebDialogController) manager;
        // Locked on the manager, the same monitor finish uses to remove the observer.
        synchronized (jpManager) {
            jpManager.observers.add(observer);
        }
        StateFlags flags = new StateFlags();
        flags.enabled = true;
        flags.visible = true;
        flags.ready = true;
        try {
            // Opened enabled, visible and ready, unlike the hidden loads of the login requests.
            manager.openSocialDialog(url, flags);
            WebDialog dialog = ((app.jp.login.WebDialogController) manager).dialog;
            if (dialog != null) {
                dialog.setCancelable(true);
            }
        } catch (SDKException e) {
            Log.e("JPLoginController", "Fail to load logout URL");
            // Unregistered on failure so a later dialog event cannot report a result for this
            // attempt.
            synchronized (jpManager) {
                jpManager.observers.remove(observer);
            }
            loginEnabled = true;
            if (onComplete != null) {
                onComplete.onCancel();
            }
            return;
        }
        hasInfoView = false;
        // Blocks loadUrl until the observer finishes, so a login page cannot load over the logout.
        loginEnabled = false;
    }

    /**
     * Watches the logout dialog opened by logout(cb) and reports its outcome once: onSuccess when
     * the page reports the logout, onCancel when the dialog fails or goes away without it. Either
     * way login URLs may load again afterwards.
     */
    public static class LogoutObserver implements WebDialogController.WebDialogCallback {

        public final JPLoginController loginController;
        public final app.jp.login.WebDialogController manager;
        public final Ralnevan.OnLogoutComplete onComplete;

        public LogoutObserver(JPLoginController loginController, WebDialogController manager,
                Ralnevan.OnLogoutComplete onComplete) {
            this.loginController = loginController;
            this.manager = (app.jp.login.WebDialogController) manager;
            this.onComplete = onComplete;
        }

        @Override
        public void onUrlResult(String url) {
            // The logout page ends on a URL carrying please_login once the session is gone.
            if (url != null && UrlUtils.parseUrlParams(url).containsKey("please_login")) {
                onLoggedOut();
            }
        }

        @Override
        public void onResult(String name, HashMap<String, String> params) {
            // Any one of these names, or a please_login parameter, counts as a completed logout.
            if ("logout".equals(name) || "session_callback".equals(name)
                    || (params != null && params.containsKey("please_login"))) {
                onLoggedOut();
            } else if ("dismiss_window".equals(name)) {
                // Closing the page without a logout reaches onDismiss, which reports onCancel.
                if (manager.dialog != null) {
                    manager.dialog.dismiss();
                }
            }
        }

        @Override
        public void onDismiss() {
            finish(false);
        }

        @Override
        public void onError(com.ralnevan.android.Error error) {
            finish(false);
        }

        /**
         * Only the first report does the side work. The dismiss here then fires onDismiss, whose
         * finish(false) finds the observer already removed and reports nothing more.
         */
        public void onLoggedOut() {
            if (finish(true)) {
                try {
                    CommunityButtonController.getInstance().refreshBadge();
                } catch (RuntimeException e) {
                    // Ignored.
                }
                if (manager.dialog != null) {
                    manager.dialog.dismiss();
                }
            }
        }

        /**
         * Unregisters this observer and reports the result; returns false when a result was
         * already reported.
         */
        public boolean finish(boolean success) {
            // The removal decides, under the manager's lock, which single call reports the result,
            // even when dismissal and a page result arrive close together.
            synchronized (manager) {
                if (!manager.observers.remove(this)) {
                    return false;
                }
            }
            if (success) {
                // Wipe the session, its cookies and the remember-me token, as a logout in a web
                // view does.
                loginController.setAutoLogin(true);
            }
            // Restored on both outcomes, so login pages can load again after any logout attempt.
            loginController.loginEnabled = true;
            if (onComplete != null) {
                if (success) {
                    onComplete.onSuccess();
                } else {
                    onComplete.onCancel();
                }
            }
            return true;
        }
    }

    /**
     * Without a redirect URI, the /_lg SSO end URI is built from the token and provider. A
     * redirect URI with a host must name an allowed host, compared in lowercase. One without a
     * host but with a scheme is refused, while a relative one without a scheme passes. The result
     * must then be http, https or scheme-less to be loaded.
     */
    public final void handleSsoResponse(String redirectUri, String token, String provider) {
        Uri uri;
        if (redirectUri == null) {
            try {
                uri = buildSsoUri(token, provider);
            } catch (SDKException e) {
                Log.e("JPLoginController", "Ralnevan is not initialized.", e);
                return;
            }
        } else {
            uri = Uri.parse(redirectUri);
            String redirectHost = uri.getHost();
            if (redirectHost != null) {
                if (!isAllowedHost(redirectHost.toLowerCase())) {
                    Log.e("JPLoginController", "Could not load the URL as SSO response." + uri);
                    return;
                }
            } else if (uri.getScheme() != null) {
                Log.e("JPLoginController", "Could not load the URL as SSO response." + uri);
                return;
            }
        }
        // Only http(s) or scheme-less URLs are loaded; a redirect URI must name an accepted host.
        boolean isWebUrl;
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme != null) {
                String lowerScheme = scheme.toLowerCase();
                isWebUrl = "http".equals(lowerScheme) || "https".equals(lowerScheme);
            } else {
                isWebUrl = true;
            }
        } else {
            isWebUrl = false;
        }
        if (!isWebUrl) {
            Log.e("JPLoginController", "Could not load the URL as SSO response." + uri);
            return;
        }
        // loadUrl signs the URI again, and it does nothing while a logout holds loginEnabled
        // false.
        loadUrl(uri);
    }

    @Override
    public void loginWithCredentials(String id, String password) {

        // Set before the request, so the token delivered in onSuccess reaches the listeners
        // through notifyLoginComplete.
        inLoginSequence = true;

        try {
            String apiUrl = ((JpServerConfig) ServerConfig.getInstance()).sslUrl + "/_sdk_debug_auth";
            OAuthRequestBuilder builder = new OAuthRequestBuilder();
            TreeMap<String, String> params = new TreeMap<String, String>();

            // The id and password travel as signed query parameters of a GET request to
            // /_sdk_debug_auth.
            params.put("debug_login_id", id);
            params.put("debug_login_pw", password);
            params.put("oauth_callback", "ngcore:///oauth_callback");
            builder.setCredentials(SessionState.instance.sessionStore);
            builder.sign("GET", apiUrl, params);
            String url = apiUrl + "?" + builder.toQueryString();

            HttpClient httpClient = new HttpClient();
            final String domainForCookie = ((JpServerConfig) ServerConfig.getInstance()).host;
            java.net.CookieManager manager = new java.net.CookieManager();
            CookieStore store = manager.getCookieStore();
            // The client starts with the WebView's cookies for the config host; copyCookies throws
            // if that host has no cookies.
            copyCookies(domainForCookie, store);
            httpClient.setCookieStore(store);
            httpClient.setBaseUrl(url);

            // Set Webview's UserAgent to HttpClient.
            WebView webView = loginDialog.getWebView(1);
            String agent = webView.getSettings().getUserAgentString();
            httpClient.userAgent = agent;

            HttpRequest request = new HttpRequest();
            httpClient.executeAsync(request, new ResponseHandler() {
                @Override
                public void onSuccess(String response) {

                    try {

                        // Cookies are read back from the process-wide default CookieHandler, cast
                        // to java.net.CookieManager, and copied into the WebView jar for the
                        // config host.
                        CookieStore cookieStore = ((java.net.CookieManager) CookieHandler.getDefault()).getCookieStore();
                        syncCookies(JPLoginController.this, domainForCookie, cookieStore);

                        JSONObject json = new JSONObject(response);

                        String userId = json.getString("user_id");
                        String token = json.getString("oauth_token");
                        String tokenSecret = json.getString("oauth_token_secret");

                        SessionState.instance.sessionId = userId;
                        // Same fixed 3600-second lifetime as the credentials callback, so
                        // refreshes run every 45 minutes.
                        onTokenReceived(token, tokenSecret, 3600, "");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    Log.w("JPLoginController", "onFailure:" + error.toString());
                    // Ends the sequence and reports the failure to the listeners as error 500 with
                    // the throwable's text.
                    inLoginSequence = false;
                    JPLoginController.this.onError(new com.ralnevan.android.Error(500, error.toString()));
                }
            });

        } catch (SDKException e) {
            // Configuration failure is only logged, with inLoginSequence left true.
            Log.e("JPLoginController", "Ralnevan system is not ready.", e);
        }
    }

    /**
     * Copies only cookies whose domain equals the given domain exactly, and only their name and
     * value, into the WebView jar; then CookieSyncManager.sync asks for the jar to be persisted.
     */
    public static void syncCookies(JPLoginController loginController, final String domain, CookieStore cookieStore) {
        List<HttpCookie> cookies = cookieStore.getCookies();
        CookieManager cookieManager = CookieManager.getInstance();
        for (HttpCookie cookie : cookies) {
            if (domain.equals(cookie.getDomain())) {
                cookieManager.setCookie(domain, cookie.getName() + "=" + cookie.getValue());
            }
        }
        CookieSyncManager.getInstance().sync();
    }

    public class SplashScreen {

        public final View view;
        public final Activity activity;

        // 0: initial, 1: splash timer scheduled, 2: splash timer cancelled.
        public int state = 0;

        public Timer timer = null;
        public Handler handler = null;

        public SplashScreen(Activity activity, int layoutResId) {
            this.activity = activity;
            // Inflated with no parent view, so the layout root gets no parent layout parameters.
            view = activity.getLayoutInflater().inflate(layoutResId, null);
        }

        /**
         * Posts the splash-complete notice through handler when one is set, then tears down its
         * own timer. Calling Timer.cancel from inside its own task makes this run the timer's
         * last.
         */
        public class TimeoutTask extends TimerTask {
            @Override
            public void run() {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Platform.getInstance().notifySplashComplete();
                        }
                    });
                }
                // Locked on the same SplashScreen monitor as the reschedule and the cancel, so
                // only one of them clears the timer.
                synchronized (SplashScreen.this) {
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                        timer = null;
                        handler = null;
                    }
                }
            }
        }
    }

    /**
     * Any showing dialog is dismissed before replacement. The new login dialog starts
     * non-cancelable until setLoggedIn sets otherwise.
     */
    public void initDialogs(Context context) {
        if (loginDialog != null) {
            if (loginDialog.isShowing()) {
                loginDialog.dismiss();
            }
        }
        loginDialog = new LoginDialog(context);
        loginDialog.setCancelable(false);

        if (infoDialog != null) {
            if (infoDialog.isShowing()) {
                infoDialog.dismiss();
            }
        }
        infoDialog = new WebDialog(context);
    }

    /**
     * The callback runs synchronously with the built URI, and SDKException comes from
     * ServerConfig. With rememberMe, saved token r, no tablet layout and skipBrowserSso false, the
     * result is
     * sslUrl/_sdk_remember_me?user_upgradable=true&skip_browser_sso=0&sso=begin&remember_me_token=r.
     */
    public final void openLoginUrl(JPLoginController.UriCallback cb, boolean rememberMe)
            throws SDKException {
        // Build the login uri.
        Uri.Builder builder = Uri.parse(
                ((JpServerConfig) ServerConfig.getInstance()).sslUrl)
                .buildUpon();
        builder.appendQueryParameter("user_upgradable", "true").appendQueryParameter("skip_browser_sso", skipBrowserSso ? "1" : "0");
        if (DisplayUtils.isTabletLayout()) {
            builder.appendQueryParameter("tablet", "1");
        }
        builder.appendQueryParameter("sso", "begin");

        // rememberMe selects /_sdk_remember_me and adds the saved remember-me token. Otherwise the
        // plain /_lg page is used.
        if (rememberMe) {
            builder.path("/_sdk_remember_me");
            // check for a remember me token
            Token token = getRememberMeToken();
            if (token != null) {
                if (!TextUtils.isEmpty(token.rememberMeToken)) {
                    builder.appendQueryParameter("remember_me_token", token.rememberMeToken);
                }
            }
            cb.onUriReceived(builder.build());
        } else {
            builder.path("/_lg");
            cb.onUriReceived(builder.build());
        }
    }

    /**
     * Strips the query, decodes its parameters, signs them again with the session consumer
     * credentials as a GET, rebuilds the query with toQueryString, and loads the result as an
     * enabled, visible page. It does nothing while loginEnabled is false.
     */
    public void loadUrl(Uri uri) {
        if (!loginEnabled) {
            return;
        }
        StateFlags stateFlags = new StateFlags();
        stateFlags.enabled = true;
        stateFlags.visible = true;
        stateFlags.ready = false;

        OAuthRequestBuilder builder = new OAuthRequestBuilder(
                SessionState.instance.sessionStore);
        // Sign with an empty token secret.
        builder.credentials.tokenSecret = "";
        TreeMap<String, String> params = new TreeMap<String, String>();
        // The signature base URL has no query; the parameters taken from it are signed separately
        // and appended again below.
        String url = uri.buildUpon().query(null).build().toString();

        // Check for embedded parameters in the query string and sign those too.
        String queryString = uri.getEncodedQuery();
        List<Pair> queryParams = null;
        URI parsedUri;
        try {
            // java.net.URI needs a full URI, so the still-encoded query is placed behind a
            // placeholder origin to read it as a raw query. A null query reads as empty.
            parsedUri = new URI("https://localhost/?" + (queryString == null ? "" : queryString));
        } catch (URISyntaxException e) {
            Log.e("UrlUtils", "parseQueryString error", e);
            parsedUri = null;
        }
        if (parsedUri != null) {
            queryParams = Collections.emptyList();
            String rawQuery = parsedUri.getRawQuery();
            if (rawQuery != null && rawQuery.length() > 0) {
                List<Pair> pairs = new ArrayList<Pair>();
                queryParams = pairs;
                Scanner scanner = new Scanner(rawQuery);
                scanner.useDelimiter("&");
                while (scanner.hasNext()) {
                    // split has no limit, so "a=b=c" gives three parts and throws
                    // IllegalArgumentException out of loadUrl. "a" and "a=" both give one part, so
                    // the value is null.
                    String[] nameValue = scanner.next().split("=");
                    if (nameValue.length == 0 || nameValue.length > 2) {
                        throw new IllegalArgumentException("bad parameter");
                    }
                    String name;
                    try {
                        name = URLDecoder.decode(nameValue[0], "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new IllegalArgumentException(e);
                    }
                    String value;
                    if (nameValue.length == 2) {
                        try {
                            value = URLDecoder.decode(nameValue[1], "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            throw new IllegalArgumentException(e);
                        }
                    } else {
                        value = null;
                    }
                    pairs.add(new Pair(name, value));
                }
            }
        }
        if (queryParams != null) {
            for (Pair param : queryParams) {
                // TreeMap keeps one value per name, so "x=1&x=2" is signed and sent as x=2 only.
                params.put((String) param.first, (String) param.second);
            }
        }

        builder.sign("GET", url, params);

        url += "?" + builder.toQueryString();
        loadPageWithOptions(url, stateFlags);
    }

    /**
     * Loads the URL in the client that loginDialog.startLogin returns for these flags; a null
     * client means nothing is loaded.
     */
    public final void loadPageWithOptions(String url, StateFlags flags) {
        JpWebViewClient client = loginDialog.startLogin(flags);
        if (client != null) {
            client.handleUrl(url, null);
        }
    }

    public final void copyCookies(String host, CookieStore cookieStore) {

        String url = "https://" + host;
        String cookies = CookieManager.getInstance().getCookie(url);

        // The host must have at least one cookie, and each cookie must have the form name=value,
        // split at its first '='. A null cookie string or a cookie without '=' throws.
        for (String cookie : cookies.split(";")) {
            String[] nameValue = cookie.trim().split("=", 2);
            // Each cookie is scoped to the bare host with path "/" and added with a null URI, so
            // the store does not tie it to a particular request URI.
            HttpCookie httpCookie = new HttpCookie(nameValue[0], nameValue[1]);
            httpCookie.setDomain(host);
            httpCookie.setPath("/");
            cookieStore.add(null, httpCookie);

        }

    }

}
