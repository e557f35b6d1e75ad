/*
 * Receives the three ApiCallback outcomes of a profanity check (connection failure, API error,
 * parsed result) and forwards each to the listener given at construction, which is also passed to
 * ApiCallback. Connection failures and API errors are logged before the listener is told; a result
 * is reduced to the server's "valid" flag.
 */
package app.social;

import android.util.Log;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.common.Profanity;
import com.ralnevan.android.utils.ErrorMap;

import app.log.ErrorLogger;
import app.log.ThrowableLogger;
import network.ApiCallback;
import app.web.MessageBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a profanity check response into exactly one listener call: whether the text contains
 * profanity (a text the server finds not valid does), or an error
 * for network, server or malformed-data failures.
 */
public class ProfanityCheckHandler extends ApiCallback {

	public final Profanity.OnCheckProfanityComplete listener;

	public ProfanityCheckHandler(Profanity.OnCheckProfanityComplete listener) {
		super(listener);
		this.listener = listener;
	}

	@Override
	public void onFailure(Throwable throwable, String response) {
		StringBuilder message = MessageBuilder.build("checkProfanity - request failure due to not connecting to the server: ");
		ThrowableLogger.logThrowable(throwable, message, "RalnevanJsonHttpResponseHandler");
		listener.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
	}

	@Override
	public void onResult(JSONObject result) {
		try {
			// getBoolean throws when "valid" is missing or not a boolean or a "true"/"false"
			// string. A response of {"valid": false} calls onSuccess(true).
			boolean valid = result.getBoolean("valid");
			listener.onSuccess(!valid);
		} catch (JSONException e) {
			// The whole response body is logged under the JPProfanity tag before the error is
			// reported.
			Log.e("JPProfanity", "checkProfanity - response from server had invalid data: "+result, e);
			Error error = new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE);
			listener.onError(error);
		}
	}

	@Override
	public void onApiError(Error error, JSONObject meta) {
		StringBuilder message = MessageBuilder.build("checkProfanity - request failure").append(error.getCode()).append(" - ");
		ErrorLogger.logError(error, message, "RalnevanJsonHttpResponseHandler");
		listener.onError(error);
	}
}
