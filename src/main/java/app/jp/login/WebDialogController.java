package app.jp.login;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Error;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.iab.RalnevanBillingLifecycle;
import com.ralnevan.android.iab.RalnevanBillingResult;
import com.ralnevan.android.lang.SDKException;

import app.web.SessionState;
import app.web.StateFlags;
import sdk.DisplayUtils;
import sdk.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

/**
 *  Interface class for launching the JS popup window and handling popup window callbacks.
 *
 */
public class WebDialogController extends com.ralnevan.android.e_2 {
	
	/**
	 * The observer removes itself after any result, so each purchase gets only one result screen.
	 */
	public final RalnevanBillingResult.b_2 billingObserver = new RalnevanBillingResult.b_2() {
		@Override
		public void a(RalnevanBillingResult result) {
			switch (result.b) {
			case SUCCEED:
				showPurchaseResult(WebDialogController.this, com.ralnevan.android.iab.a_2.b());
				break;
			case ALREADY_PROCESSED:
				showPurchaseResult(WebDialogController.this, com.ralnevan.android.iab.a_2.a());
				break;
			case FAILED:
				showPurchaseResult(WebDialogController.this, com.ralnevan.android.iab.a_2.a(result.a));
			}
			// Results other than the three cases still unregister the observer but show nothing.
			RalnevanBillingLifecycle.getInstance().billingResultPublisher.deleteObserver(this);
		}
	};
	public WebDialog dialog;		
	
	public final List<com.ralnevan.android.e_2.a_2> observers;
	
	/**
	 * A copy is returned so observers can remove themselves during notification without a
	 * ConcurrentModificationException.
	 */
	public final synchronized List<com.ralnevan.android.e_2.a_2> getObservers() {
        return new ArrayList<com.ralnevan.android.e_2.a_2>(observers);
 	}
	
	public final void createDialog() {
		WebDialog dialog = new WebDialog(ActivityStorage.d().d);
		dialog.setCancelable(false);
		this.dialog = dialog;
	}
	
    public WebDialogController() {
    	observers = new ArrayList<com.ralnevan.android.e_2.a_2>();
    	createDialog();
    }
    
    void handleOnDismiss() {
        if (observers != null) {
            for (com.ralnevan.android.e_2.a_2 observer : getObservers()) {
                observer.onDismiss();
            }
        }
    }

    void handleOnError(Error error) {
        if (observers != null) {
            for (com.ralnevan.android.e_2.a_2 observer : getObservers()) {
                observer.onError(error);
            }
        }
    }

    void handleOnPageFinished(String url) {
        if (observers != null) {
            for (com.ralnevan.android.e_2.a_2 observer : getObservers()) {
                observer.a(url);
            }
        }
    }

    void handleOnResult(String name, HashMap<String, String> data) {
        if (observers != null) {
            for (com.ralnevan.android.e_2.a_2 observer : getObservers()) {
                observer.a(name, data);
            }
        }
    }

    public static void showPurchaseResult(final WebDialogController controller, final String path) {
        ActivityStorage activeActivity = ActivityStorage.d();
        // The result page is loaded on the UI thread because it touches the dialog and web view.
        activeActivity.c().runOnUiThread(new CoinPurchaseTask(controller, path));
    }

    void startCoinPurchase(String url) throws SDKException {
    	Bundle params = UrlUtils.parseUrlParams(url);

        // Missing parameters become empty strings, never null, before they are passed to
        // purchaseItem.
        String orderId = params.containsKey("order_id") ?
                params.getString("order_id") : "";
        String productId = params.containsKey("product_id") ?
                params.getString("product_id") : "";
        String amount = params.containsKey("unit_price") ?
                params.getString("unit_price") : "";
    	RalnevanBillingLifecycle activeController = RalnevanBillingLifecycle.getInstance();
    	// The observer is added before purchaseItem so a result that comes back at once is not
    	// lost.
    	activeController.billingResultPublisher.addObserver(billingObserver);
    	activeController.purchaseItem(orderId, productId, amount);
    }

    /**
     * Show the nickname registration form.
     *
     * @param hint      Specify a nickname hint for the text input
     * @param handler   Notified when the registration is done
     */
    @Override
    public synchronized void a(final String hint,
                               final Ralnevan.OnNicknameRegistrationComplete handler) {
        // A session that is already logged in skips the form and reports true to the handler.
        if (SessionState.osSessionState.loggedIn) {
            if (handler != null) {
                handler.onSuccess(true);
            }
            return;
        }
        final com.ralnevan.android.e_2.a_2 nicknameDialogObserver = new com.ralnevan.android.e_2.a_2() {

            public boolean errorOccurred = false;

            @Override
            public void onDismiss() {
            }

            @Override
            public synchronized void onError(Error error) {
                this.errorOccurred = true;
            }

            @Override
            public void a(String name, HashMap<String, String> data) {
                // Any command name that "dismiss_window" ends with matches here, including the
                // empty string.
                if ("dismiss_window".endsWith(name)) {
                    boolean nicknameAlreadyRegistered = false;
                    if (data != null) {
                        Iterator<Entry<String, String>> entries = data.entrySet().iterator();
                        String key, val;
                        while (entries.hasNext()) {
                            Entry<String, String> entry = entries.next();
                            key = entry.getKey();
                            val = entry.getValue();

                            if ("nickname_already_registered".equals(key)) {
                                nicknameAlreadyRegistered = "true".equals(val);
                            }
                        }
                    }
                    // Closing the window marks the session logged in, whether or not the nickname
                    // was already registered.
                    SessionState.osSessionState.loggedIn = true;
                    if (handler != null) {
                        handler.onSuccess(nicknameAlreadyRegistered);
                    }
                    dialog.dismiss();
                    // The lock matches the one used by getObservers and add, so removal does not
                    // race with copying the list.
                    synchronized (WebDialogController.this) {
                        observers.remove(this);
                    }
                }
            }

            @Override
            public synchronized void a(final String url) {
                // A page finished after an error offers a retry alert; the flag is cleared first
                // so one error gives only one alert.
                if (errorOccurred) {
                    errorOccurred = false;
                    String message = JPConfig.localize("インターネット接続を確認してください。インターネット接続が有効な場合、時間をおいてからお試しください。");
                    try {
                        com.ralnevan.android.a_2.a().a(JPConfig.localize("ネットワークエラー"),
                                message,
                                JPConfig.localize("再試行"),
                                new com.ralnevan.android.a_2.a_3() {

                            @Override
                            public synchronized void a() {
                            	StateFlags retryFlags = new StateFlags();
                            	retryFlags.ready = true;
                            	// A retry loads the same URL as ready but not enabled, so loadUrl
                            	// does not call show.
                            	dialog.loadUrl(url, retryFlags);
                            }
                        });
                    } catch (SDKException e) {
                        Log.e("JPWebDialogController", "ConnectionAlertDialog initialize error:", e);
                    }
                }
            }

        };
    	Uri.Builder sslUrlBuilder = null;
        synchronized (this) {
        	// The observer is added before the load so that no callback from the new page is
        	// missed.
        	observers.add(nicknameDialogObserver);
        }
        try {
	        JPServerConfig serverConfig = (JPServerConfig) ServerConfig.a();
	        String serverURL = serverConfig.sslUrl;
	        Uri serverUri = Uri.parse(serverURL);
	        sslUrlBuilder = serverUri.buildUpon();
        } catch (Exception e) {
        	Log.e("JPWebDialogController", "ServerConfig error", e);
        }

        // A server config failure leaves the builder null; the observer stays registered but no
        // page is loaded.
        if (sslUrlBuilder == null) {
        	Log.w("JPWebDialogController", "Fail to load nickname registration URL");
        } else {
            String hintValue = hint != null ? hint : "";
            sslUrlBuilder.path("_sdk_nm_reg");
            sslUrlBuilder.appendQueryParameter("hint", hintValue);

            if (DisplayUtils.isTabletLayout()) {
                sslUrlBuilder.appendQueryParameter("tablet", "1");
            }

            // This fixed parameter is added to every nickname registration URL.
            sslUrlBuilder.appendQueryParameter("_CODE", "あ");
            String nicknameRegistrationUrl = sslUrlBuilder.build().toString();
            
            StateFlags stateFlags = new StateFlags();
            stateFlags.enabled = true;
            stateFlags.visible = true;
            stateFlags.ready = true;
            try {
            	a(nicknameRegistrationUrl, stateFlags);
            } catch (SDKException e) {
            	Log.e("JPWebDialogController", "Fail to load nickname registration URL", e);
            }
        }
    }

	@Override
	public void a(String url, StateFlags state)
			throws SDKException {
		// re-init to prevent reusing the old dialog
		WebDialog webDialog = new WebDialog(ActivityStorage.d().d);
		webDialog.setCancelable(false);
		this.dialog = webDialog;
    	LoginController.b().f();
    	this.dialog.loadUrl(url, state);
	}
	
}
