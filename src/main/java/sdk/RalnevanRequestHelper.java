/*
 * Creates an ApiRequester for the JSON-RPC endpoint over https. It uses the current SessionState's
 * session store, the configured platform host and the SDK version. It throws SDKException when no
 * session exists yet, or when the requester rejects the OAuth credentials, passing on that
 * message.
 */
package sdk;

import app.jp.login.JpServerConfig;
import app.web.SessionState;

import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.lang.InvalidCredentialsConfigurationException;

import network.ApiRequester;

/**
 * Builds the JSON-RPC requester for the current session and server.
 */
public final class RalnevanRequestHelper {
    /** Path of the JSON-RPC endpoint on JpServerConfig.platformHost. */
    public static final String JSON_RPC_PATH = "/api/jsonrpc";

    private RalnevanRequestHelper() {}

    public static ApiRequester buildRequest() throws SDKException {
        SessionState session = SessionState.getInstance();
        if (session == null) {
            throw new SDKException("SessionState is not initialized yet.");
        }
        // The cast requires the ServerConfig singleton to be a JpServerConfig. Any other type
        // fails with ClassCastException, not SDKException.
        JpServerConfig config = (JpServerConfig) ServerConfig.getInstance();
        try {
            return new ApiRequester(session.sessionStore, null, 1, "https", config.platformHost, JSON_RPC_PATH, "",
                    SdkConfig.getSdkVersion());
        } catch (InvalidCredentialsConfigurationException e) {
            throw new SDKException("Invalid OAuth credentials: " + e.getMessage());
        }
    }
}
