package app.jp.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ralnevan.android.Error;
import com.ralnevan.android.jp.widget.JPUIWebView;
import com.ralnevan.android.lang.SDKException;

import app.web.StateFlags;
import app.webview.JpWebViewClient;
import sdk.DisplayUtils;

import java.util.HashMap;

/**
 * Dialog mainly used to display web content in a web view and to pass its
 * callbacks on to the web dialog controller.
 */
public class WebDialog extends BaseDialog {
	
	public WebView webView;
    public WebClient webClient;

    /**
     * Constructor
     * 
     * @param context the caller context: activity
     */
    public WebDialog(Context context) {
        super(context);
        // The cast means the context must be an Activity; any other Context throws
        // ClassCastException here.
        this.setOwnerActivity((Activity) context);
        initWebView();
    }
    
    /**
     * Initialize the web view
     */
    public final void initWebView() {
    	// The owner activity is set first because the web view is built on it; calling this before
    	// setOwnerActivity would pass null.
    	webView = new JPUIWebView(getOwnerActivity());
        webClient = new WebClient(webView);
        webView.setWebViewClient(webClient);
    }
    
    /**
     * Consumes the key event when the SDK key filter matches it.
     * 
     * @param event the key event 
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When the key filter claims the event, it is consumed and never reaches the dialog's own
        // key handling.
        if (com.ralnevan.android.Platform.isMenuKeyQuirk(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    
    /**
     * Sets up the content and the dismiss handling when the dialog is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup the content
        float[] size = null;
        // Tablet layouts get the large size array and all others the small one; the same check
        // also adds tablet=1 to the nickname URL.
        if (DisplayUtils.isTabletLayout()) {
            size = dialogSizeLarge;
        } else {
            size = dialogSizeSmall;
        }
        setupContent(webView, size);
        setCancelable(cancelable);
        // Every dismissal, from a command, a back key or a code call, is reported to the
        // controller's observers.
        setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.i("OnDismissListener", "onDismiss");
				try {
                    ((WebDialogController) com.ralnevan.android.WebDialogController.getInstance()).handleOnDismiss();
                } catch (SDKException ex) {
                    Log.e("JPWebDialog", "could not invoke WebDialogController.handleOnDismiss()", ex);
                }
			}
        });
    }
    
    public class WebClient extends JpWebViewClient {

        public WebClient(WebView webView) {
            super(webView);
        }

        @Override
        public void onSessionCallback(String url) {
        	// unnecessary for Japan CSDK
        	Log.w("JPWebDialog", "Cannot handle session response command:");
        }

        @Override
        public void onOAuthCallback(String url) {
        	// unnecessary for Japan CSDK
        	Log.w("JPWebDialog", "Cannot handle token update command:");
        }

        @Override
        public void hideLoading() {
            WebDialog.this.setLoadingVisible(false);
        }

        @Override
        public void onPageLoadStarted() {
            WebDialog.this.setLoadingVisible(true);
        }

        @Override
        public void onNotificationNumUpdate(int application, int user) {
        	// unnecessary for Japan CSDK
        }

        /*
         * Handle ngcore:// redirect URLs
         */
        @Override
        public void handleNgcoreUrl(WebView view, String url, Bundle params) throws SDKException {
            // The parent handler gets null instead of the passed params; this method rebuilds the
            // parameters from the URL fragment.
            super.handleNgcoreUrl(view, url, null);
            HashMap<String, String> paramMap;
            Uri uri = Uri.parse(url);
            // Grab ngcore command
            String command = uri.getPath();
            // A leading slash is dropped so that a path like "/users_picked" becomes the command
            // "users_picked".
            if (command.indexOf("/") == 0) {
                command = command.substring(1);
            }
            // Grab the parameters from the fragment
            paramMap = parseQuery(uri.getEncodedFragment());

            WebDialogController dialogController = (WebDialogController) com.ralnevan.android.WebDialogController.getInstance();
            // Observers hear the result before the dialog is dismissed, so they see the command
            // while the dialog is still showing.
            dialogController.handleOnResult(command, paramMap);
            // Dismiss the dialog after the invite friends action.
            if (command.equals("users_picked")
                    || command.equals("users_invited")) {
                // Only the two invite commands close the dialog here; other commands leave it open
                // for observers to close.
                WebDialog.this.dismiss();
            }

        }
        
        @Override
        public void handleOutUrl(String url) throws SDKException {
            super.handleOutUrl(url);
        }

        @Override
        public void onLogout(String url) {
        	// unnecessary for Japan CSDK
        }

        @Override
        public void onLoginSdkOut(String url) {
        	// unnecessary for Japan CSDK
        	Log.w("JPWebDialog", "Cannot handle login sdk out command:" + url);
        }

        @Override
        public void onLoginSession(String url) {
        	// unnecessary for Japan CSDK
        	Log.w("JPWebDialog", "Cannot handle SSO login command:");
        }

        @Override
        public void onLoginCancel(String url) {
        	// unnecessary for Japan CSDK
        	Log.w("JPWebDialog", "Cannot handle login cancel command:");
        }

        @Override
        public void onIabPurchase(String url) throws SDKException {
            ((WebDialogController) com.ralnevan.android.WebDialogController.getInstance()).startCoinPurchase(url);
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            try {
                ((WebDialogController) com.ralnevan.android.WebDialogController.getInstance()).handleOnPageFinished(url);
            } catch (SDKException ex) {
                Log.e("JPWebDialog", "could not invoke WebDialogController.handleOnPageFinished()", ex);
            }
        }
        
        public void handleError(Error error) {
            try {
                ((WebDialogController) com.ralnevan.android.WebDialogController.getInstance()).handleOnError(error);
            } catch (SDKException ex) {
                Log.e("JPWebDialog", "could not invoke WebDialogController.handleOnError()", ex);
            }
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        
		/**
		 * The failed page is replaced with a local Japanese error page so the broken page is not
		 * left showing.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			String title = JPConfig.localize("ネットワークエラー");
			String message = JPConfig.localize("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。");
			StringBuilder html = new StringBuilder();
			html.append("<html lang=\"ja\">");
			html.append("<head><meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\">");
			html.append("<title>").append(title).append("</title></head>");
			html.append("<body ><div align=\"center\">");
			html.append("<h3>").append(title).append("</h3>");
			html.append("<p>").append(message).append("</p>");
			html.append("</div>");
			html.append("<script>window.onload = function(){document.body.style.backgroundColor='#ffffff';}</script>");
			html.append("</body></html>");
			// The charset is given both in the meta tag and in the MIME type so the Japanese text
			// is decoded as UTF-8.
			// Loaded with a base URL so the '#' in the script is not read as a URL fragment.
			view.loadDataWithBaseURL(null, html.toString(), "text/html; charset=utf-8", "UTF-8", null);
		
            Error error = new Error();
            error.setCode(errorCode);
            error.setDescription(description);
            // Controller observers also get the raw error code and description, beside the visible
            // page.
            handleError(error);
		}
    }
    
    /**
     * Main method to load URL in the webview 
     */
    public void loadUrl(String url, StateFlags flags) {
        // Ready loads arm the timeout with a loadTimeoutMillis value of 10000 and other loads with 0;
        // both install a fresh TimeoutListener.
        if (flags.ready) {
            if (webClient != null) {
                webClient.loadTimeoutMillis = 10000;
                webClient.timeoutCallback = new TimeoutListener(this);
            }
        } else {
            if (webClient != null) {
                webClient.loadTimeoutMillis = 0;
                webClient.timeoutCallback = new TimeoutListener(this);
            }
        }
        // The dialog is shown only when the enabled flag is set; otherwise the URL still loads
        // into the hidden view.
        if (flags.enabled) {
            this.show();
        }
        if (this.webClient != null) {
        	// The timeout flag is cleared before the load starts, so a flag left from an earlier
        	// request cannot fire on this one.
        	this.webClient.restartTimeoutOnFinish = false;
        }
        if (this.webClient != null) {
            this.webClient.handleUrl(url, null);
        }
    }

}
