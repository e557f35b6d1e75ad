/*
 * Turns the server's reply to an authorizeToken request into a call on an
 * Auth.OnAuthorizeTokenComplete listener, and each of the three overrides ends in exactly one
 * listener call. Success extracts the verifier string from the JSON body. An unreachable server
 * and API errors are logged and then reported through onError.
 */
package app.social;

import app.log.ErrorLogger;
import app.log.ThrowableLogger;
import network.ApiCallback;
import app.web.MessageBuilder;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.common.Auth;
import com.ralnevan.android.utils.ErrorMap;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizeTokenResponseHandler extends ApiCallback
{
    public final Auth.OnAuthorizeTokenComplete listener;

    public AuthorizeTokenResponseHandler(Auth.OnAuthorizeTokenComplete listener)
    {
        super(listener);
        this.listener = listener;
    }

    @Override
    public void onFailure(Throwable error, String cause)
    {
        // Every transport failure maps to the same NETWORK_UNAVAILABLE error; the throwable is
        // only logged, not forwarded.
        ThrowableLogger.logThrowable(error, MessageBuilder.build("authorizeToken request failure due to not connecting to the server: "), "JPAuth");
        listener.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
    }

    @Override
    public void onResult(JSONObject responseObject)
    {
        try
        {
            // Success hands back only the verifier string, so for a body like {"verifier":"abc"}
            // the listener gets "abc".
            final String verifier = responseObject.getString("verifier");
            listener.onSuccess(verifier);
        } catch (JSONException e)
        {
            // A body without a verifier is reported as an HTTP 401 error rather than as a bad
            // server response, so callers see it as an authorization failure.
            listener.onError(new Error(HttpURLConnection.HTTP_UNAUTHORIZED, "missing verifier"));
        }
    }

    @Override
    public void onApiError(Error error, JSONObject responseObject)
    {
        // The error code is appended to the log text, and the error itself goes to the listener
        // unchanged.
        final StringBuilder message = MessageBuilder.build("authorizeToken request failure").append(error.getCode()).append(" - ");
        ErrorLogger.logError(error, message, "JPAuth");
        listener.onError(error);
    }
}
