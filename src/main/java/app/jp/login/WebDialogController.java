/*
 * Keeps the current WebDialog and a list of observers. The dialog's WebClient reports dismiss,
 * error, page-finished and ngcore results here, and each report goes to every registered observer.
 * A coin purchase starts when the web client calls startCoinPurchase. That registers
 * billingObserver and starts the purchase. When the result arrives, showPurchaseResult posts a
 * CoinPurchaseTask that loads the matching server page. Nickname registration registers a
 * temporary observer, builds the registration URL and opens a fresh dialog; the observer removes
 * itself when the page sends dismiss_window.
 */
package app.jp.login;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.Error;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.iab.RalnevanBillingLifecycle;
import com.ralnevan.android.iab.RalnevanBillingRepository;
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
public class WebDialogController extends com.ralnevan.android.WebDialogController {
	
	/**
	 * Maps each billing status to a server path that is shown in the dialog. Any status outside
	 * the three cases loads nothing but still unregisters the observer. Because it removes itself
	 * after one result, startCoinPurchase must add it again for every purchase.
	 */
	public final RalnevanBillingResult.ResultObserver billingObserver = new RalnevanBillingResult.ResultObserver() {
		@Override
		public void onResult(RalnevanBillingResult result) {
			switch (result.status) {
			case SUCCEED:
				showPurchaseResult(WebDialogController.this, RalnevanBillingRepository.getDonePath());
				break;
			case ALREADY_PROCESSED:
				showPurchaseResult(WebDialogController.this, RalnevanBillingRepository.getProcessedErrorPath());
				break;
			case FAILED:
				showPurchaseResult(WebDialogController.this, RalnevanBillingRepository.getFailedErrorPath(result.resultCode));
			}
			RalnevanBillingLifecycle.getInstance().billingResultPublisher.deleteObserver(this);
		}
	};
	/**
	 * Replaced by openSocialDialog on every call. CoinPurchaseTask and the nickname retry read
	 * this field when they run, so they act on whichever dialog is current at that moment.
	 */
	public WebDialog dialog;		
	
	/**
	 * Changed only while holding the controller's lock, which is the same lock getObservers copies
	 * under.
	 */
	public final List<WebDialogCallback> observers;
	
	/**
	 * Returning a copy lets an observer remove itself during a handleOn* loop without breaking
	 * that loop's iteration.
	 */
	public final synchronized List<WebDialogCallback> getObservers() {
        return new ArrayList<WebDialogCallback>(observers);
 	}
	
	/**
	 * The WebDialog constructor casts this context to Activity, so the default activity must be
	 * set before the controller is built.
	 */
	public final void createDialog() {
		WebDialog dialog = new WebDialog(ActivityStorage.getInstance().defaultActivity);
		dialog.setCancelable(false);
		this.dialog = dialog;
	}
	
    /**
     * The list must exist before createDialog, because dialog callbacks reach the handleOn*
     * methods that read it.
     */
    public WebDialogController() {
    	observers = new ArrayList<WebDialogCallback>();
    	createDialog();
    }
    
    /**
     * Called from the dialog's dismiss listener.
     */
    void handleOnDismiss() {
        if (observers != null) {
            for (WebDialogCallback observer : getObservers()) {
                observer.onDismiss();
            }
        }
    }

    /**
     * Reached through WebClient.handleError, from both onReceivedError and TimeoutListener, the
     * latter with code 500.
     */
    void handleOnError(Error error) {
        if (observers != null) {
            for (WebDialogCallback observer : getObservers()) {
                observer.onError(error);
            }
        }
    }

    /**
     * Called from onPageFinished; the nickname observer uses this to spot a page that finishes
     * after an error.
     */
    void handleOnPageFinished(String url) {
        if (observers != null) {
            for (WebDialogCallback observer : getObservers()) {
                observer.onUrlResult(url);
            }
        }
    }

    /**
     * The name is the ngcore command without its leading slash, and the data holds the parameters
     * parsed from the URL fragment.
     */
    void handleOnResult(String name, HashMap<String, String> data) {
        if (observers != null) {
            for (WebDialogCallback observer : getObservers()) {
                observer.onResult(name, data);
            }
        }
    }

    /**
     * Posts the task to the active activity's UI thread, so the dialog is shown and loaded there
     * whichever thread delivers the billing result.
     */
    public static void showPurchaseResult(final WebDialogController controller, final String path) {
        ActivityStorage storage = ActivityStorage.getInstance();
        storage.getActiveActivity().runOnUiThread(new CoinPurchaseTask(controller, path));
    }

    /**
     * A missing parameter becomes an empty string; for example, a URL carrying only order_id and
     * product_id buys with an amount of "". The observer is added before purchaseItem so that a
     * result published during that call still reaches it.
     */
    void startCoinPurchase(String url) throws SDKException {
    	Bundle params = UrlUtils.parseUrlParams(url);

        String orderId = params.containsKey("order_id") ?
                params.getString("order_id") : "";
        String productId = params.containsKey("product_id") ?
                params.getString("product_id") : "";
        String amount = params.containsKey("unit_price") ?
                params.getString("unit_price") : "";
    	RalnevanBillingLifecycle lifecycle = RalnevanBillingLifecycle.getInstance();
    	lifecycle.billingResultPublisher.addObserver(billingObserver);
    	lifecycle.purchaseItem(orderId, productId, amount);
    }

    /**
     * Show the nickname registration form.
     *
     * @param hint      Specify a nickname hint for the text input
     * @param handler   Notified when the registration is done
     */
    @Override
    public synchronized void showNicknameRegistration(final String hint,
                               final Ralnevan.OnNicknameRegistrationComplete handler) {
        // If already logged in, the handler gets true at once and no dialog opens.
        if (SessionState.instance.loggedIn) {
            if (handler != null) {
                handler.onSuccess(true);
            }
            return;
        }
        final WebDialogCallback nicknameDialogObserver = new WebDialogCallback() {

            // Set by onError and consumed by onUrlResult. Both methods are synchronized on this
            // observer.
            public boolean errorOccurred = false;

            @Override
            public void onDismiss() {
            }

            @Override
            public synchronized void onError(Error error) {
                this.errorOccurred = true;
            }

            @Override
            public void onResult(String name, HashMap<String, String> data) {
                // Only the dismiss_window command completes registration; every other result name
                // is ignored.
                if ("dismiss_window".equals(name)) {
                    boolean nicknameAlreadyRegistered = false;
                    if (data != null) {
                        Iterator<Entry<String, String>> entries = data.entrySet().iterator();
                        String key, val;
                        while (entries.hasNext()) {
                            Entry<String, String> entry = entries.next();
                            key = entry.getKey();
                            val = entry.getValue();

                            if ("nickname_already_registered".equals(key)) {
                                // Only the exact value "true" counts; any other value, or a
                                // missing key, leaves false.
                                nicknameAlreadyRegistered = "true".equals(val);
                            }
                        }
                    }
                    // Setting this makes later calls return early at the top of this method.
                    SessionState.instance.loggedIn = true;
                    if (handler != null) {
                        handler.onSuccess(nicknameAlreadyRegistered);
                    }
                    dialog.dismiss();
                    synchronized (WebDialogController.this) {
                        // This works inside handleOnResult's loop because that loop walks a copy
                        // of the list.
                        observers.remove(this);
                    }
                }
            }

            @Override
            public synchronized void onUrlResult(final String url) {
                // An error followed by a finished page raises one retry prompt. Resetting the flag
                // keeps a later clean page from prompting again.
                if (errorOccurred) {
                    errorOccurred = false;
                    String message = JPConfig.localize("インターネット接続を確認してください。インターネット接続が有効な場合、時間をおいてからお試しください。");
                    try {
                        ConfirmDialogController.getInstance().showConfirmDialog(JPConfig.localize("ネットワークエラー"),
                                message,
                                JPConfig.localize("再試行"),
                                new ConfirmDialogController.CompletionListener() {

                            @Override
                            public synchronized void onComplete() {
                            	StateFlags retryFlags = new StateFlags();
                            	// ready makes loadUrl arm the 10000 ms timeout. The retry reloads
                            	// the same URL into the current dialog field instead of a new
                            	// dialog.
                            	retryFlags.ready = true;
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
        // The observer is registered before any page loads, so callbacks from the first page reach
        // it.
        synchronized (this) {
        	observers.add(nicknameDialogObserver);
        }
        try {
	        JpServerConfig serverConfig = (JpServerConfig) ServerConfig.getInstance();
	        String serverURL = serverConfig.sslUrl;
	        Uri serverUri = Uri.parse(serverURL);
	        sslUrlBuilder = serverUri.buildUpon();
        } catch (Exception e) {
        	Log.e("JPWebDialogController", "ServerConfig error", e);
        }

        // A server config failure leaves the builder null; no page is loaded and the observer
        // is removed again.
        if (sslUrlBuilder == null) {
        	Log.w("JPWebDialogController", "Fail to load nickname registration URL");
        	synchronized (this) {
        		observers.remove(nicknameDialogObserver);
        	}
        } else {
            // A null hint becomes an empty string. path() replaces whatever path the SSL URL
            // carried.
            String hintValue = hint != null ? hint : "";
            sslUrlBuilder.path("_sdk_nm_reg");
            sslUrlBuilder.appendQueryParameter("hint", hintValue);

            if (DisplayUtils.isTabletLayout()) {
                sslUrlBuilder.appendQueryParameter("tablet", "1");
            }

            sslUrlBuilder.appendQueryParameter("_CODE", "あ");
            String nicknameRegistrationUrl = sslUrlBuilder.build().toString();
            
            // enabled makes loadUrl show the dialog, and ready arms the 10000 ms timeout.
            StateFlags stateFlags = new StateFlags();
            stateFlags.enabled = true;
            stateFlags.visible = true;
            stateFlags.ready = true;
            try {
            	openSocialDialog(nicknameRegistrationUrl, stateFlags);
            } catch (SDKException e) {
            	Log.e("JPWebDialogController", "Fail to load nickname registration URL", e);
            	// Removing the observer here keeps a failed open from leaving it registered for
            	// later dialogs.
            	synchronized (this) {
            		observers.remove(nicknameDialogObserver);
            	}
            }
        }
    }

	@Override
	public void openSocialDialog(String url, StateFlags state)
			throws SDKException {
		// re-init to prevent reusing the old dialog
		WebDialog webDialog = new WebDialog(ActivityStorage.getInstance().defaultActivity);
		webDialog.setCancelable(false);
		// Later callers of the dialog field, such as CoinPurchaseTask and the retry, now reach
		// this new dialog. onLoginDone runs before the load starts.
		this.dialog = webDialog;
    	LoginController.getInstance().onLoginDone();
    	this.dialog.loadUrl(url, state);
	}
	
}
