/*
 * Reports the outcome of setting the remote-notification enabled state. A successful response
 * calls onSuccess, while connection failures and API errors are logged and passed to onError.
 */
package app.social;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.utils.ErrorMap;

import app.log.ErrorLogger;
import app.log.ThrowableLogger;
import network.ApiCallback;
import app.web.MessageBuilder;

import org.json.JSONObject;

public class SetRemoteNotificationEnabledHandler extends ApiCallback {

	public final RemoteNotification.OnSetRemoteNotificationsEnabledComplete listener;

	public SetRemoteNotificationEnabledHandler(RemoteNotification.OnSetRemoteNotificationsEnabledComplete listener) {
		super(listener);
		this.listener = listener;
	}

	@Override
	public void onFailure(Throwable throwable, String response) {
		StringBuilder message = MessageBuilder.build("setRemoteNotificationsEnabled - request failure due to not connecting to the server: ");
		ThrowableLogger.logThrowable(throwable, message, "JPRemoteNotification");
		// Every connection failure maps to the same NETWORK_UNAVAILABLE error, whatever the
		// throwable.
		listener.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
	}

	@Override
	public void onResult(JSONObject result) {
		// The response body is ignored: any successful result counts as the setting having been
		// applied.
		listener.onSuccess();
	}

	@Override
	public void onApiError(Error error, JSONObject meta) {
		StringBuilder message = MessageBuilder.build("setRemoteNotificationsEnabled - request failure").append(error.getCode());
		ErrorLogger.logError(error, message, "JPRemoteNotification");
		listener.onError(error);
	}
}
