/*
 * Reads whether remote notifications are enabled from the "state" flag of a response and reports
 * it to the listener. Connection failures and API errors are logged and reported as listener
 * errors instead.
 */
package app.social;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.utils.ErrorMap;

import app.log.ErrorLogger;
import app.log.ThrowableLogger;
import network.ApiCallback;
import app.web.MessageBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotificationEnabledHandler extends ApiCallback {

	public final RemoteNotification.OnGetRemoteNotificationsEnabledComplete listener;

	public RemoteNotificationEnabledHandler(RemoteNotification.OnGetRemoteNotificationsEnabledComplete listener) {
		super(listener);
		this.listener = listener;
	}

	@Override
	public void onFailure(Throwable throwable, String response) {
		StringBuilder message = MessageBuilder.build("getRemoteNotificationsEnabled - request failure due to not connecting to the server: ");
		ThrowableLogger.logThrowable(throwable, message, "JPRemoteNotification");
		// Any throwable becomes NETWORK_UNAVAILABLE; the raw response text is not used.
		listener.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
	}

	@Override
	public void onResult(JSONObject result) {
		try {
			// "state" must be a boolean or a "true"/"false" string. Otherwise the listener gets
			// SERVER_UNEXPECTED_RESPONSE, and unlike the other failure paths nothing is logged.
			boolean notificationsEnabled = result.getBoolean("state");
			listener.onSuccess(notificationsEnabled);
		} catch (JSONException e) {
			Error error = new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE);
			listener.onError(error);
		}
	}

	@Override
	public void onApiError(Error error, JSONObject meta) {
		StringBuilder message = MessageBuilder.build("getRemoteNotificationsEnabled - request failure").append(error.getCode());
		ErrorLogger.logError(error, message, "JPRemoteNotification");
		listener.onError(error);
	}
}
