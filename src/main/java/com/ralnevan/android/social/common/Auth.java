/*
 * Sends a token to the accesstoken.authorizeToken JSON-RPC method and reports the result through
 * OnAuthorizeTokenComplete. A null token is sent as an empty string. Failures while building the
 * request reach the callback synchronously as BAD_REQUEST or RALNEVAN_NOT_INITIALIZED. Otherwise
 * AuthorizeTokenResponseHandler delivers the outcome.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.ErrorMap;

import network.ApiRequester;
import app.social.AuthorizeTokenResponseHandler;

import sdk.RalnevanRequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class Auth {

	public interface OnAuthorizeTokenComplete {
	    public abstract void onSuccess(String userId);
	    public abstract void onError(Error error);
	}		
	
	public static void authorizeToken(String token,
			Auth.OnAuthorizeTokenComplete callback) {
        try {
            if (token == null) {
                token = "";
            }

            ApiRequester requestObj = RalnevanRequestHelper.buildRequest();

            final JSONObject params = new JSONObject();
            params.put("token", token);

            requestObj.callJsonRpc("accesstoken.authorizeToken", params, new AuthorizeTokenResponseHandler(callback));
        } catch (JSONException e) {
            callback.onError(new Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }
}
