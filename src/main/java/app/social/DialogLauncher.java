/*
 * Builds a dashboard URL from the configured server base URL and starts RalnevanDashboardActivity
 * with a fresh request id. A DialogDismissObserver keyed to that id reports the dismissal to the
 * callback. If an SDKException is thrown, the callback is dismissed at once, so callers still get
 * a completion.
 */
package app.social;

import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.iab.RalnevanBillingResult;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;

import app.jp.login.JpServerConfig;

import java.util.UUID;

/**
 * Opens dashboard pages in RalnevanDashboardActivity and reports their dismissal through the given
 * callback.
 */
public final class DialogLauncher {

	/**
	 * Not assigned in this class; BillingResultHandler removes it from the billing result
	 * publisher once it has handled a result.
	 */
	public static RalnevanBillingResult.ResultObserver billingObserver;

	public static void openDashboard(final Service.OnDialogComplete callback) {
		try {
			String basePath = "/_coin_t";
			// On the Google market the page path changes, e.g. the URL becomes base +
			// "/_vc_iab_t?app_id=" + appId + "&location=500".
			if (com.ralnevan.android.Platform.isGoogleMarket()) {
				basePath = "/_vc_iab_t";
			}
			// The config singleton is assumed to be a JpServerConfig; any other type throws
			// ClassCastException, which the SDKException catch does not handle.
			JpServerConfig jpServerConfig = (JpServerConfig) ServerConfig.getInstance();
			String baseUrl = jpServerConfig.baseUrl+basePath+"?";
			String url = baseUrl+"app_id="+com.ralnevan.android.Platform.getInstance().appId + "&location=500";
			// A new UUID for each launch ties this page's dismiss event to its own observer, so
			// one dialog's dismissal does not fire another dialog's callback.
			final String dialogRequestId = UUID.randomUUID().toString();
			RalnevanDashboardActivity.launch(dialogRequestId, url, null, new DialogDismissObserver(dialogRequestId, callback));
		} catch (SDKException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onDismiss();
			}
		}
	}

	public static void openDashboardPath(String path, final Service.OnDialogComplete callback) {
		try {
			JpServerConfig jpServerConfig = (JpServerConfig) ServerConfig.getInstance();
			// path is appended to the base URL as given, with no separator or query string added.
			String baseUrl = jpServerConfig.baseUrl+path;
			final String dialogRequestId = UUID.randomUUID().toString();
			RalnevanDashboardActivity.launch(dialogRequestId, baseUrl, null, new DialogDismissObserver(dialogRequestId, callback));
		} catch (SDKException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onDismiss();
			}
		}
	}
}
