/*
 * Forwards a send-notification response to the listener wrapped in RemoteNotificationResponse.
 * Connection failures become NETWORK_UNAVAILABLE and API errors are passed on unchanged, both
 * after being logged under the JPRemoteNotification tag.
 */
package app.social;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationResponse;
import com.ralnevan.android.utils.ErrorMap;

import app.log.ErrorLogger;
import app.log.ThrowableLogger;
import network.ApiCallback;
import app.web.MessageBuilder;

import org.json.JSONObject;

public class SendRemoteNotificationHandler extends ApiCallback {

	public final RemoteNotification.OnSendComplete listener;

	public SendRemoteNotificationHandler(RemoteNotification.OnSendComplete listener) {
		super(listener);
		this.listener = listener;
	}

	@Override
	public void onFailure(Throwable throwable, String response) {
		StringBuilder message = MessageBuilder.build("send - request failure due to not connecting to the server: ");
		ThrowableLogger.logThrowable(throwable, message, "JPRemoteNotification");
		// The throwable's kind does not change the reported error; the raw response text is
		// ignored.
		listener.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
	}

	@Override
	public void onResult(JSONObject result) {
		// No field is checked here; reading the body is left to RemoteNotificationResponse, and
		// nothing in this method turns a successful response into an error.
		RemoteNotificationResponse response = new RemoteNotificationResponse(result);
		listener.onSuccess(response);
	}

	@Override
	public void onApiError(Error error, JSONObject meta) {
		StringBuilder message = MessageBuilder.build("send - request failure").append(error.getCode());
		ErrorLogger.logError(error, message, "JPRemoteNotification");
		listener.onError(error);
	}
}
