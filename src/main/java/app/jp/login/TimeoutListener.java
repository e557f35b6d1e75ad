/*
 * Turns the web client's timeout callback into an Error with code 500 and passes it to the
 * dialog's WebClient.handleError, which forwards it to the controller's observers as onError.
 */
package app.jp.login;

import android.util.Log;

import com.ralnevan.android.Error;

import app.webview.JpWebViewClient;

public class TimeoutListener implements JpWebViewClient.CompletionCallback {
    
	public final WebDialog dialog;

	public TimeoutListener(WebDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onComplete() {
		Log.e("JPWebDialog", "WebView is timeout!");
        Error timeoutError = new Error();
        timeoutError.setCode(500);
        timeoutError.setDescription("Error.  Request timeout.");
        if (dialog.webClient != null) {
        	dialog.webClient.handleError(timeoutError);
        }
	}

}
