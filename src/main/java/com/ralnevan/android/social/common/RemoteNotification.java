/*
 * Static entry points for remote notifications. Three methods make server calls (read the enabled
 * state, change it, send a notification). Each builds a JSON-RPC request with an ApiRequester from
 * RalnevanRequestHelper and passes the caller's callback inside a matching handler, which reports
 * the server result. Errors found before the request is sent are reported straight to the
 * callback: a JSONException becomes BAD_REQUEST and an SDKException becomes
 * RALNEVAN_NOT_INITIALIZED. Client, listener, payload extraction and status bar display are passed
 * on to RemoteNotificationController, so a client or listener set here is what the controller uses
 * later.
 */
package com.ralnevan.android.social.common;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.fcm.RemoteNotificationController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.ErrorMap;

import app.social.RemoteNotificationEnabledHandler;
import app.social.SendRemoteNotificationHandler;
import app.social.SetRemoteNotificationEnabledHandler;

import network.ApiRequester;

import sdk.RalnevanRequestHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points for remote notification settings and sending; every server call checks
 * Ralnevan.isInitialized() first and reports failure through the callback.
 */
public class RemoteNotification {

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private RemoteNotification() {
    }

    /**
     * Callback for getRemoteNotificationsEnabled. It is wrapped in
     * RemoteNotificationEnabledHandler, or gets onError directly when the request cannot be built
     * or Ralnevan is not initialized.
     */
    public static interface OnGetRemoteNotificationsEnabledComplete {
        public void onSuccess(boolean enabled);
        public void onError(final com.ralnevan.android.Error error);
    }

    /**
     * Callback for setRemoteNotificationsEnabled, wrapped in SetRemoteNotificationEnabledHandler;
     * onSuccess carries no value.
     */
    public static interface OnSetRemoteNotificationsEnabledComplete {
        public void onSuccess();
        public void onError(final com.ralnevan.android.Error error);
    }

    /**
     * Callback for send. onError also receives INVALID_DATA when the payload has no message, and
     * in that case no request is made.
     */
    public static interface OnSendComplete {
        public void onSuccess(RemoteNotificationResponse notification);
        public void onError(final com.ralnevan.android.Error error);
    }

    /**
     * Listener stored in RemoteNotificationController through setListener.
     */
    public static interface RemoteNotificationListener {
        public void handleReceive(Context context, Intent intent);
    }
    
    /**
     * Default client: both handle methods return false and tweakNotification leaves the
     * notification unchanged. A subclass overrides what it needs, and the instance is handed to
     * the controller through setRemoteNotificationClient.
     */
    public static class RemoteNotificationClient {

        public boolean handleMessage(Context context, Intent notification) {
            return false;
        }

        public boolean handleRegistration(Context context, String registrationId) {
            return false;
        }
        
        public void tweakNotification(Notification notification, Context context, Intent intent) {

        }
    }
    
    /**
     * Both branches make the same call, so the client is stored whether or not Ralnevan has been
     * initialized yet.
     */
    public static void setRemoteNotificationClient(RemoteNotification.RemoteNotificationClient cli) {
        if (Ralnevan.isInitialized()) {
            RemoteNotificationController.setRemoteNotificationClient(cli);
        } else {
            RemoteNotificationController.setRemoteNotificationClient(cli);
        }
    }
    
    /**
     * As with setRemoteNotificationClient, the listener is stored whether or not Ralnevan is
     * initialized.
     */
    public static void setListener(RemoteNotificationListener listener) {
        if (Ralnevan.isInitialized()) {
            RemoteNotificationController.setListener(listener);
        } else {
            RemoteNotificationController.setListener(listener);
        }
    }

    /**
     * Requests only the "state" field of the current user's config for this app. onComplete must
     * be non-null when Ralnevan is initialized; it is checked for null only in the uninitialized
     * branch.
     */
    public static void getRemoteNotificationsEnabled(
            OnGetRemoteNotificationsEnabledComplete onComplete) {
        if (Ralnevan.isInitialized()) {
            try {
                // Any SDKException thrown inside this try, including one from buildRequest, ends
                // in the RALNEVAN_NOT_INITIALIZED branch below.
                final ApiRequester requester = RalnevanRequestHelper.buildRequest();

                final JSONArray fields = new JSONArray();
                fields.put("state");

                final JSONObject requestObject = new JSONObject();
                requestObject.put("appId", "@app");
                requestObject.put("userId", "@me");
                requestObject.put("fields", fields);

                // onComplete is not called here; only the handler calls it, once the RPC response
                // arrives.
                requester.callJsonRpc("remotenotification.getConfig", requestObject, new RemoteNotificationEnabledHandler(onComplete));
            } catch (final JSONException e) {
                // Only the put calls above throw JSONException, so no request has been sent when
                // this runs.
                onComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
            } catch (final SDKException e) {
                onComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            }
        } else {
            Log.w(
                    RemoteNotification.class.getSimpleName(),
                    "Ralnevan system is not initialized.  Please call Ralnevan.initialize() before RemoteNotification.getRemoteNotificationsEnabled().");

            if (onComplete != null) {
                onComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            }
        }
    }

    public static void send(String recipientId, 
                            RemoteNotificationPayload payload, OnSendComplete onComplete) {
        if (Ralnevan.isInitialized()) {
            // Checked before any request is built. A null payload, a null message or an empty
            // message gives INVALID_DATA. For example, new RemoteNotificationPayload() keeps
            // message "" and is rejected. onComplete must be non-null here.
            if (payload == null || payload.getMessage() == null || payload.getMessage().length() == 0) {
                onComplete.onError(new com.ralnevan.android.Error(ErrorMap.INVALID_DATA));
                return;
            }

            try {
                ApiRequester requester = RalnevanRequestHelper.buildRequest();
                
                JSONObject requestObject = new JSONObject();
                requestObject.put("appId", "@app");
                // recipientId is used as given; org.json's put with a null value leaves the key
                // out of the request.
                requestObject.put("recipientId", recipientId);
                requestObject.put("groupId", "@all");
                
                // The payload goes one level down, as remoteNotification.payload. toJsonObject
                // leaves out optional fields that are empty.
                JSONObject remoteNotification = new JSONObject();
                remoteNotification.put("payload", payload.toJsonObject());
                requestObject.put("remoteNotification", remoteNotification);

                requester.callJsonRpc("remotenotification.send", requestObject, new SendRemoteNotificationHandler(onComplete));
            } catch (final JSONException e) {
                onComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
            } catch (final SDKException e) {
                onComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            }
        } else {
            Log.w(
                    RemoteNotification.class.getSimpleName(),
                    "Ralnevan system is not initialized.  Please call Ralnevan.initialize() before RemoteNotification.send().");

            if (onComplete != null) {
                onComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            }
        }
    }
    
    public static void setRemoteNotificationsEnabled(boolean enable, 
                                                    OnSetRemoteNotificationsEnabledComplete onComplete) {
        if (Ralnevan.isInitialized()) {
            try {
                final ApiRequester requester = RalnevanRequestHelper.buildRequest();

                final JSONObject config = new JSONObject();
                config.put("state", enable);

                final JSONObject requestObject = new JSONObject();
                requestObject.put("appId", "@app");
                requestObject.put("userId", "@me");
                requestObject.put("config", config);

                // Success or failure of the update reaches onComplete only through
                // SetRemoteNotificationEnabledHandler.
                requester.callJsonRpc("remotenotification.updateConfig", requestObject, new SetRemoteNotificationEnabledHandler(onComplete));
            } catch (final JSONException e) {
                onComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
            } catch (final SDKException e) {
                onComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            }
        } else {
            Log.w(
                    RemoteNotification.class.getSimpleName(),
                    "Ralnevan system is not initialized.  Please call Ralnevan.initialize() before RemoteNotification.setRemoteNotificationsEnabled().");
            
            if (onComplete != null) {
                onComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            }
        }
    }
    
    /**
     * Returns the controller's result whether or not Ralnevan is initialized.
     */
    public static RemoteNotificationPayload extractPayloadFromIntent(Intent msg) {
        if (Ralnevan.isInitialized()) {
            return RemoteNotificationController.extractPayloadFromIntent(msg);
        } else {
            return RemoteNotificationController.extractPayloadFromIntent(msg);
        }
    }
    
    /**
     * Shown whether or not Ralnevan is initialized; the branch has no effect.
     */
    public static void displayStatusBarNotification(Context context, Intent intent) {
        if (Ralnevan.isInitialized()) {
            RemoteNotificationController.displayStatusBarNotification(context, intent);            
        } else {
            RemoteNotificationController.displayStatusBarNotification(context, intent);
        }
    }
}
