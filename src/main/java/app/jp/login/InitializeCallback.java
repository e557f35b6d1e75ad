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
    public InitializeCallback(JPLoginController controller) {
    }

    @Override // http.ResponseHandler
    public void onSuccess(String content) {
        Log.i("JPLoginController", "reportInitializeWithHttpClient.onsucess:" + content);
    }

    @Override // http.ResponseHandler
    public void onFailure(Throwable error, String content) {
        // Only the throwable is logged; the response body passed as content is ignored.
        Log.w("JPLoginController", MessageBuilder.build("reportInitializeWithHttpClient.error:").append(error.toString()).toString());
    }
}
