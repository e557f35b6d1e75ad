/*
 * Hosts an in-app web dashboard. launch registers the caller's listener on the EventBus under a
 * response id and starts the activity. onCreate builds the layout from resources looked up by
 * name, inserts a JPUIWebView, and loads the server's /_dashboard page, a caller URL, or a POST to
 * that URL. Page events such as navigation, mail links, purchases, session changes and file
 * uploads arrive through the inner WebView and chrome clients. closeDashboard reports
 * has_completed false for responseId, while diary and minimail responses report true, before the
 * activity finishes.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.iab.RalnevanBillingLifecycle;
import com.ralnevan.android.iab.RalnevanBillingRepository;
import com.ralnevan.android.iab.RalnevanBillingResult;
import com.ralnevan.android.jp.widget.JPUIWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.NotificationCenter;

import app.jp.login.BalanceController;
import app.jp.login.CommunityButtonController;
import app.jp.login.JpServerConfig;
import app.web.ErrorHandlingWebViewClient;
import app.webview.JpWebViewClient;
import web.dialog.DialogFrameLayout;

import sdk.EventBus;
import sdk.EventListener;
import sdk.EventMessage;
import sdk.UrlUtils;

import java.net.URI;
import java.net.URISyntaxException;

public class RalnevanDashboardActivity extends RalnevanUiActivity implements DialogFrameLayout.DialogFrameListener {
    /**
     * Key taken from the launch intent that selects the EventBus listener for the completion
     * event; null when launch was given no response id.
     */
    public String responseId;
    public View footer;
    public WebView webView;
    /**
     * Pending file-chooser callback: openFileChooser sets it, and onActivityResult hands it the
     * picked Uri (or null) once and then clears it.
     */
    public ValueCallback<Uri> uploadCallback;
    public ImageButton backToGameButton;
    public ImageButton reloadButton;
    public ImageButton backButton;
    public LinearLayout progressView;
    public RelativeLayout rootLayout;
    /**
     * The same DashboardWebViewClient that is installed on webView, kept so onLogout can pass it
     * to LoginController.logout.
     */
    public ErrorHandlingWebViewClient dashboardWebClient;
    /**
     * Static flag shared by all instances, set in onPause.
     */
    public static boolean paused = false;

    /**
     * onIabPurchase registers this observer before a purchase starts. It maps the billing status
     * to a result-page path and shows that page on the UI thread, then unregisters itself so one
     * purchase yields at most one page load. Any other status shows nothing but still unregisters.
     */
    public final RalnevanBillingResult.ResultObserver billingObserver = new RalnevanBillingResult.ResultObserver() {
        @Override
        public void onResult(RalnevanBillingResult result) {
            switch (result.status) {
            case SUCCEED:
                RalnevanDashboardActivity.showPurchaseMessage(RalnevanDashboardActivity.this,
                        RalnevanBillingRepository.getDonePath());
                break;
            case ALREADY_PROCESSED:
                RalnevanDashboardActivity.showPurchaseMessage(RalnevanDashboardActivity.this,
                        RalnevanBillingRepository.getProcessedErrorPath());
                break;
            case FAILED:
                RalnevanDashboardActivity.showPurchaseMessage(RalnevanDashboardActivity.this,
                        RalnevanBillingRepository.getFailedErrorPath(result.resultCode));
                break;
            default:
                break;
            }

            RalnevanBillingLifecycle.getInstance().billingResultPublisher.deleteObserver(billingObserver);
        }
    };

    /**
     * Posts the page load as a ShowPurchaseCompleteTask through runOnUiThread, so the WebView is
     * touched only on the UI thread whichever thread delivers the result.
     */
    public static void showPurchaseMessage(RalnevanDashboardActivity activity, String path) {
        activity.runOnUiThread(new ShowPurchaseCompleteTask(activity, path));
    }

    /**
     * Extends JpWebViewClient with dashboard behaviour. It toggles the progress view and keeps the
     * back button's enabled state in step with the WebView history. It also turns page callbacks
     * (mail, purchase, session, diary, minimail, logout) into actions on the activity.
     */
    public class DashboardWebViewClient extends JpWebViewClient {
        /**
         * Set on each URL decision to whether that URL's path is /_logout, ignoring case;
         * onSessionCallback reads it to turn off auto-login.
         */
        public boolean logoutRequested = false;

        public DashboardWebViewClient(WebView webView) {
            super(webView);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URLs the base client consumes return before the flag is touched, so they leave
            // logoutRequested unchanged.
            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            }

            Uri parsedUri = Uri.parse(url);
            logoutRequested = "/_logout".equalsIgnoreCase(parsedUri.getPath());

            // Returning false lets the WebView load the URL itself.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (RalnevanDashboardActivity.this.progressView != null) {
                RalnevanDashboardActivity.this.progressView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Flushes the WebView's cookies to persistent storage after each finished load.
            CookieSyncManager.getInstance().sync();
            RalnevanDashboardActivity.this.hideProgressView();
            // Checked after every finished load, so the back button is enabled only while there is
            // history to go back to; onCreate starts it disabled.
            RalnevanDashboardActivity.this.backButton.setEnabled(view.canGoBack());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e("RalnevanDashboardActivity", "onReceivedError" + errorCode + ":" + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The progress view is hidden here as well as in onPageFinished, so a failed load also
            // clears the spinner.
            view.stopLoading();
            hideProgressView();
        }

        @Override
        public void handleMailtoLink(String url) {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(url));
            RalnevanProxyActivity.startActivityViaProxy(RalnevanDashboardActivity.this, intent);
        }

        @Override
        public void onIabPurchase(String url) {
            // A missing order_id, product_id or unit_price becomes an empty string rather than
            // null before the purchase starts.
            Bundle params = UrlUtils.parseUrlParams(url);
            params.toString();
            String orderId = params.containsKey("order_id") ? params.getString("order_id") : "";
            String productId = params.containsKey("product_id") ? params.getString("product_id") : "";
            String price = params.containsKey("unit_price") ? params.getString("unit_price") : "";
            // The observer is added before purchaseItem, so a result published during that call
            // still reaches it.
            RalnevanBillingLifecycle.getInstance().billingResultPublisher.addObserver(billingObserver);
            RalnevanBillingLifecycle.getInstance().purchaseItem(orderId, productId, price);
        }

        @Override
        public void onSessionCallback(String url) throws SDKException {
            Bundle params = UrlUtils.parseUrlParams(url);
            // Only a please_login parameter closes the dashboard. If the last decided URL was
            // /_logout, auto-login is switched off first.
            if (params.containsKey("please_login")) {
                if (logoutRequested) {
                    LoginController.getInstance().setAutoLogin(false);
                }

                RalnevanDashboardActivity.this.closeDashboard();
            }
        }

        @Override
        public void handleDiaryWriterResponse(String url) {
            // Diary and minimail responses report has_completed true and finish directly, without
            // the notification that closeDashboard posts.
            sendCompletionEvent(true);
            RalnevanDashboardActivity.this.finish();
        }

        @Override
        public void handleMinimailSenderResponse(String url) {
            sendCompletionEvent(true);
            RalnevanDashboardActivity.this.finish();
        }

        @Override
        public void onLogout(String url) throws SDKException {
            // Hands logout to LoginController with empty completion callbacks, passing the
            // activity's client; the dashboard itself stays open.
            final LoginController loginController = LoginController.getInstance();
            loginController.logout(new Ralnevan.OnLogoutComplete() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onSuccess() {
                }
            }, dashboardWebClient);

        }

        @Override
        public void onLoginCancel(String url) {
        }

        @Override
        public void hideLoading() {
            hideProgressView();
        }

        @Override
        public void onPageLoadStarted() {
            // Same toggle as onPageStarted. progressView comes from a lookup by name and can be
            // null, so it is checked first.
            if (RalnevanDashboardActivity.this.progressView != null) {
                RalnevanDashboardActivity.this.progressView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onLoginSdkOut(String url) {
        }

        @Override
        public void onLoginSession(String url) {
        }

        @Override
        public void onOAuthCallback(String url) {
        }

        @Override
        public void onNotificationNumUpdate(int notificationNum, int gameNotificationNum) {
        }
    }

    /**
     * Supplies the openFileChooser overloads that WebView calls for file inputs. The shorter
     * overloads fill the missing arguments with empty strings, and all of them end in the
     * three-argument form.
     */
    public class DashboardWebChromeClient extends WebChromeClient {
        public void openFileChooser(ValueCallback<Uri> valueCallback) {
            openFileChooser(valueCallback, "", "");
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback, String type) {
            openFileChooser(valueCallback, type, "");
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            // The callback is stored for onActivityResult. The picker always asks for images,
            // whatever acceptType or capture say.
            uploadCallback = valueCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            intent.setType("image/*");

            // The result returns to this activity under REQUEST_CODE_FILE_UPLOADING, the code that
            // RalnevanProxyActivity defines.
            RalnevanDashboardActivity.this.startActivityForResult(intent,
                    RalnevanProxyActivity.REQUEST_CODE_FILE_UPLOADING);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == RalnevanProxyActivity.REQUEST_CODE_FILE_UPLOADING) {
            // With no stored callback, nothing is waiting for a file and the result is dropped.
            if (uploadCallback == null) {
                return;
            }
            Uri result = null;
            // A cancelled pick or missing data still sends null to the callback, which is then
            // cleared so it is used only once.
            if (intent != null && resultCode == Activity.RESULT_OK) {
                result = intent.getData();
            }

            uploadCallback.onReceiveValue(result);
            uploadCallback = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and closes the dashboard only from the first page.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }

        closeDashboard();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Without SDK initialization, the app's launcher activity is started with CLEAR_TOP and
        // this activity finishes without building its UI. When getLaunchIntentForPackage returns
        // null, the resulting NullPointerException is rethrown as a RuntimeException.
        if (!Ralnevan.isInitialized()) {
            try {
                Context context = getBaseContext();
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } catch (NullPointerException e) {
                throw new RuntimeException("No main activity found");
            }
            finish();
            return;
        }

        // These extras are written by launch. response_id and default_url may be absent, and
        // post_data holds the bytes of the caller's string.
        this.responseId = this.getIntent().getStringExtra("response_id");
        String defaultUrl = this.getIntent().getStringExtra("default_url");
        byte[] postData = this.getIntent().getByteArrayExtra("post_data");

        // Layout and view ids are resolved by name at run time against the app's package
        // resources; getIdentifier returns 0 when a name is missing.
        int resId = getResources().getIdentifier("ralnevan_dashboard", "layout", getPackageName());
        LayoutInflater inflater = LayoutInflater.from(this);
        rootLayout = (RelativeLayout) inflater.inflate(resId, null);

        int webViewHolderId = getResources().getIdentifier("ralnevan_dashboard_webview_holder", "id", getPackageName());
        LinearLayout webViewHolder = (LinearLayout) rootLayout.findViewById(webViewHolderId);

        webView = new JPUIWebView(this);
        DashboardWebViewClient webViewClient = new DashboardWebViewClient(webView);
        // Stored before use so onLogout can reach the same client.
        dashboardWebClient = webViewClient;
        webView.setWebViewClient(webViewClient);
        // A missing holder only logs a warning, and the WebView is then left out of the layout.
        if (webViewHolder != null) {
            webViewHolder.addView(webView);
        } else {
            Log.w("RalnevanDashboardActivity", "Webview holder is null!!");
        }
        webView.setWebChromeClient(new DashboardWebChromeClient());

        this.footer = rootLayout.findViewById(getResources().getIdentifier("ralnevan_dashboard_footer", "id",
                getPackageName()));
        this.backToGameButton = findImageButton(getResources().getIdentifier("ralnevan_footer_back_to_game", "id",
                getPackageName()));
        this.reloadButton = findImageButton(getResources()
                .getIdentifier("ralnevan_footer_reload", "id", getPackageName()));
        this.backButton = findImageButton(getResources().getIdentifier("ralnevan_footer_back", "id", getPackageName()));
        // Starts disabled; onPageFinished enables it once the WebView has history.
        this.backButton.setEnabled(false);

        ImageView icon = (ImageView) rootLayout.findViewById(getResources().getIdentifier(
                "ralnevan_footer_back_to_game_icon", "id", getPackageName()));
        // Puts the host app's own launcher icon on the back-to-game button.
        icon.setImageDrawable(getPackageManager().getApplicationIcon(this.getApplicationInfo()));

        progressView = (LinearLayout) rootLayout.findViewById(getResources().getIdentifier(
                "ralnevan_dashboard_progress_view", "id", getPackageName()));
        // Stays hidden until the first page load starts.
        hideProgressView();

        // The root layout is wrapped in a DialogFrameLayout whose listener is this activity, as a
        // DialogFrameListener.
        DialogFrameLayout dialogFrame = new DialogFrameLayout(this);
        dialogFrame.setListener(this);
        dialogFrame.addView(rootLayout);
        setContentView(dialogFrame, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT));

        // Each click listener is attached only when its button exists in the layout.
        if (null != this.backToGameButton) {
            this.backToGameButton.setOnClickListener(new CloseClickListener(this, this));
        }
        if (null != this.backButton) {
            this.backButton.setOnClickListener(new GoBackClickListener(this));
        }
        if (null != this.reloadButton) {
            this.reloadButton.setOnClickListener(new ReloadClickListener(this));
        }

        // With no default_url, the activity opens baseUrl plus /_dashboard. If this throws
        // SDKException, the dashboard closes at once and reports has_completed false.
        if (defaultUrl == null) {
            try {
                String url = ((JpServerConfig) ServerConfig.getInstance()).baseUrl + "/_dashboard";
                webView.loadUrl(url);
            } catch (SDKException e) {
                e.printStackTrace();
                closeDashboard();
            }
        } else {
            // A non-empty post_data turns the request into a POST to default_url. Otherwise
            // default_url is loaded as a GET, and only when it is an http or https URL.
            if ((postData == null) || (postData.length <= 0)) {
                loadValidatedUrl(defaultUrl);
            } else {
                webView.postUrl(defaultUrl, postData);
            }
        }
    }

    /**
     * Returns null when the id is not in the root layout, including id 0 from a failed name
     * lookup.
     */
    public final ImageButton findImageButton(int viewId) {
        return (ImageButton) this.rootLayout.findViewById(viewId);
    }

    /**
     * Loads url only when java.net.URI parses it with an http or https scheme, ignoring case;
     * otherwise the current page stays. For example, javascript:x is logged as invalid, and a
     * string containing a space throws URISyntaxException and only prints a stack trace.
     */
    public void loadValidatedUrl(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            if (scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                webView.loadUrl(url);
                return;
            }
            Log.e("RalnevanDashboardActivity", "Invalid URL format");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports has_completed false, posts notification 1, then finishes. The back-to-game button,
     * Back pressed at the first page, a please_login callback and a failed config lookup in
     * onCreate all end here.
     */
    public void closeDashboard() {
        sendCompletionEvent(false);
        NotificationCenter.postNotification(1, null);
        this.finish();
    }

    /**
     * Builds an EventMessage keyed by responseId with has_completed; launch has stored the
     * caller's listener under that same id in the bus's listeners map.
     */
    public void sendCompletionEvent(boolean completed) {
        EventMessage me = new EventMessage(this.responseId);
        me.params.putBoolean("has_completed", completed);
        EventBus.getInstance().dispatch(me);
    }

    public void hideProgressView() {
        if (this.progressView == null)
            return;
        this.progressView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed and the reference dropped before the base onDestroy runs.
        if (this.webView != null) {
            this.webView.destroy();
        }
        this.webView = null;
        super.onDestroy();
    }

    /**
     * Posts notification 0, registers listener as an EventBus observer and also under responseId,
     * then starts this activity from ActivityStorage's default activity. Null arguments are simply
     * not put as extras, and postData is turned into bytes with the default charset.
     */
    public static void launch(String responseId, String defaultUrl, String postData, EventListener listener) {
        NotificationCenter.postNotification(0, null);
        EventBus bus = EventBus.getInstance();

        bus.addObserver(listener);
        if (responseId != null) {
            bus.listeners.put(responseId, listener);
        }

        Intent intent = new Intent();
        if (responseId != null) {
            intent.putExtra("response_id", responseId);
        }
        if (defaultUrl != null) {
            intent.putExtra("default_url", defaultUrl);
        }
        if (postData != null) {
            intent.putExtra("post_data", postData.getBytes());
        }

        // A default activity must be stored; the intent has no NEW_TASK flag and is started from
        // that activity.
        Activity activity = ActivityStorage.getInstance().defaultActivity;
        intent.setClass(activity, RalnevanDashboardActivity.class);

        activity.startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Set after the base onPause has cleared frontActivity.
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStop() {
        if (webView != null) {
            // The WebView's cache, including its disk files, is cleared every time the dashboard
            // stops.
            webView.clearCache(true);
        }

        // Balance buttons and the community badge are refreshed only when the activity is really
        // finishing, not on a temporary stop such as opening the file picker. RuntimeExceptions
        // from either refresh are ignored.
        if (this.isFinishing()) {
            try {
                BalanceController.getInstance().updateButtons();
                CommunityButtonController.getInstance().refreshBadge();
            } catch (RuntimeException e) {
                // Ignore
            }
        }

        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }
}
