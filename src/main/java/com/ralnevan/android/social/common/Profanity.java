package com.ralnevan.android.social.common;

import network.ApiRequester;
import app.social.ProfanityCheckHandler;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.ErrorMap;

import sdk.RalnevanRequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class to check whether a text string contains any profanity.
 */
public final class Profanity {

    /**
     * A listener to check a text string contains any profanity.
     */
    public interface OnCheckProfanityComplete {
        /**
         * Called with the success result.
         *
         * @param containsProfanity
         *     The boolean value indicating the text has any profanity or not.
         */
        public void onSuccess(boolean containsProfanity);

        /**
         * Called in case of error.
         *
         * @param error
         *     The error object.
         */
        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * Checks a text string contains any profanity.
     *
     * @param text
     *     A text string to check.
     * @param listener
     *     An implementation {@link OnCheckProfanityComplete} where the success and/or error is returned to.
     */
    public static void checkProfanity(String text, OnCheckProfanityComplete listener) {
        // A null text is sent as an empty string, so callers get a result rather than an error for
        // null.
        try {
            // Without this, put would remove the "text" key for null, and the request would have
            // no text at all.
            text = (text == null) ? "" : text;
            ApiRequester apiRequester = RalnevanRequestHelper.buildRequest();
            JSONObject requestParam = new JSONObject();
            requestParam.put("text", text);
            // The profanity check is done on the server; the boolean reaches the listener through
            // ProfanityCheckHandler.
            apiRequester.callJsonRpc("profanity.check", requestParam, new ProfanityCheckHandler(listener));
        } catch (JSONException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }
}
