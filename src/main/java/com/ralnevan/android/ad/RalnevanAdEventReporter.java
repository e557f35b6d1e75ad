/*
 * Sends a named custom event for this device to the server as the JSON-RPC call
 * app.fireCustomEvent and reports the outcome through a two-method listener. sendCustomEvent
 * checks the event id, builds the parameters with the device uuid taken from Platform, and passes
 * a SendCustomEventResponseHandler to the requester. That handler maps the requester's outcomes
 * onto the listener. Problems found before the request is sent go to the same listener instead of
 * being thrown.
 */
package com.ralnevan.android.ad;

import android.text.TextUtils;

import app.log.ErrorLogger;
import app.log.ThrowableLogger;
import app.web.MessageBuilder;

import com.ralnevan.android.Platform;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.ErrorMap;

import network.ApiCallback;
import network.ApiRequester;

import sdk.RalnevanRequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class RalnevanAdEventReporter {

    /**
     * The listener is also handed to the superclass constructor, and a reference is kept here so
     * each outcome can be forwarded.
     */
    public static class SendCustomEventResponseHandler extends ApiCallback {
        public final OnSendCustomEventComplete listener;

        public SendCustomEventResponseHandler(OnSendCustomEventComplete onSendCustomEventComplete) {
            super(onSendCustomEventComplete);
            this.listener = onSendCustomEventComplete;
        }

        /**
         * The raw response is ignored, and every transport failure becomes the same
         * NETWORK_UNAVAILABLE error.
         */
        @Override // api.ApiCallback
        public void onFailure(Throwable throwable, String response) {
            ThrowableLogger.logThrowable(throwable, MessageBuilder.build("sendCustomEvent - request failure due to not connecting to the server: "), "RalnevanJsonHttpResponseHandler");
            this.listener.onError(new com.ralnevan.android.Error(ErrorMap.NETWORK_UNAVAILABLE));
        }

        @Override // api.ApiCallback
        public void onResult(JSONObject result) {
            this.listener.onSuccess();
        }

        /**
         * Server-side errors are logged with their code and then passed through unchanged, so
         * callers can tell them apart from network failures.
         */
        @Override // api.ApiCallback
        public void onApiError(com.ralnevan.android.Error error, JSONObject response) {
            ErrorLogger.logError(error, MessageBuilder.build("sendCustomEvent - request failure").append(error.getCode()).append(" - "), "RalnevanJsonHttpResponseHandler");
            this.listener.onError(error);
        }
    }

    public interface OnSendCustomEventComplete {
        void onError(com.ralnevan.android.Error error);

        void onSuccess();
    }

    /**
     * A null or empty eventId throws IllegalArgumentException on the caller's thread, unlike every
     * other failure here, which reaches the listener. A JSONException becomes BAD_REQUEST, and an
     * SDKException from buildRequest becomes RALNEVAN_NOT_INITIALIZED.
     */
    public static void sendCustomEvent(String eventId, OnSendCustomEventComplete onSendCustomEventComplete) {
        String uuid;
        if (TextUtils.isEmpty(eventId)) {
            throw new IllegalArgumentException("eventId has no content.");
        }
        uuid = Platform.getInstance().uuid;
        try {
            ApiRequester requester = RalnevanRequestHelper.buildRequest();
            JSONObject params = new JSONObject();
            params.put("appId", "@app");
            params.put("duid", uuid);
            params.put("eventId", eventId);
            requester.callJsonRpc("app.fireCustomEvent", params, new SendCustomEventResponseHandler(onSendCustomEventComplete));
        } catch (JSONException e) {
            onSendCustomEventComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            onSendCustomEventComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }
}
