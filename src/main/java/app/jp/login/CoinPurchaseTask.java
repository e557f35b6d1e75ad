/*
 * Loads a coin purchase result page into the controller's current web dialog. showPurchaseResult
 * runs it on the UI thread with a server path, which run() appends to the configured base URL. It
 * then shows the dialog and hands the full URL to the web client.
 */
package app.jp.login;

import android.util.Log;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;

public class CoinPurchaseTask implements Runnable {

	public final String url;
	public final WebDialogController controller;
	
	public CoinPurchaseTask(WebDialogController controller, String url) {
		this.controller = controller;
		this.url = url;
	}
	
	@Override
	public void run() {
        try {
            LoginController.getInstance().onLoginDone();
            JpServerConfig config = (JpServerConfig) ServerConfig.getInstance();
            String serverUrl = config.baseUrl + url;
            WebDialog dialog = controller.dialog;
            if (dialog.webClient != null) {
                // A zero timeout is set for this load, as in loadUrl's non-ready case. A fresh
                // TimeoutListener still sends a fired timeout to the controller as an error.
                dialog.webClient.loadTimeoutMillis = 0;
                dialog.webClient.timeoutCallback = new TimeoutListener(
                        dialog);
            }
            dialog.show();

            if (dialog.webClient != null) {
            	dialog.webClient.restartTimeoutOnFinish = false;
            }
            if (dialog.webClient != null) {
                dialog.webClient.handleUrl(serverUrl, null);
            }
        } catch (SDKException e) {
            Log.w("JPWebDialogController", "cannot show coin purchase complete page.", e);
        }
	}

}
