package app.jp.login;

import android.util.Log;

import app.web.MessageBuilder;
import com.ralnevan.android.jp.JPLoginController;
import http.ResponseHandler;

/**
 * Only logs the outcome of the initialize report; neither success nor failure changes any state.
 */
public class InitializeCallback extends ResponseHandler {

    /**
     * The controller argument is accepted but not stored.
     */
    public InitializeCallback(JPLoginController jPLoginController) {
    }

    @Override // http.ResponseHandler
    public void onSuccess(String str) {
        Log.i("JPLoginController", "reportInitializeWithHttpClient.onsucess:" + str);
    }

    @Override // http.ResponseHandler
    public void onFailure(Throwable th, String str) {
        // Only the throwable is logged; the response body passed as str is ignored.
        Log.w("JPLoginController", MessageBuilder.build("reportInitializeWithHttpClient.error:").append(th.toString()).toString());
    }
}
