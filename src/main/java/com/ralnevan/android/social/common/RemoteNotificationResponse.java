/*
 * Result of a sent notification: the sender id, the published time kept as a raw string, and the
 * payload. It converts to and from JSON under the keys senderId, published and payload.
 */
package com.ralnevan.android.social.common;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotificationResponse {
    public String senderId;
    public String publishedTimestamp;
    public RemoteNotificationPayload payload;

    /**
     * Non-null defaults, so toString and toJsonObject work on a new instance.
     */
    public RemoteNotificationResponse() {
        this.senderId = "";
        this.publishedTimestamp = "";
        this.payload = new RemoteNotificationPayload();
    }
    
    public RemoteNotificationResponse(JSONObject json) {
        this.fromJsonObject(json);
    }
    
    /**
     * payload is stored as given; it must be non-null before toString or toJsonObject is called.
     */
    public RemoteNotificationResponse(String senderId, String published, RemoteNotificationPayload payload) {
        this.senderId = senderId;
        this.publishedTimestamp = published;
        this.payload = payload;
    }
    
    /**
     * A new payload is always created, so a missing or non-object "payload" key gives an empty
     * payload rather than null. Missing strings become "" through optString.
     */
    public void fromJsonObject(JSONObject data) {
        senderId = data.optString("senderId");
        publishedTimestamp = data.optString("published");
        payload = new RemoteNotificationPayload();
        if (null != data.optJSONObject("payload")) {
            payload.fromJsonObject(data.optJSONObject("payload"));
        }
    }

    /**
     * getId and setId read and write senderId.
     */
    public String getId() {
        return senderId;
    }

    public RemoteNotificationPayload getPayload() {
        return this.payload;
    }

    public String getPublishedTimestamp() {
        return publishedTimestamp;
    }

    public void setId(String id) {
        this.senderId = id;
    }

    public void setPayload(RemoteNotificationPayload payload) {
        this.payload = payload;
    }

    public void setPublishedTimestamp(String published) {
        this.publishedTimestamp = published;
    }

    public JSONObject toJsonObject() {
        JSONObject data = new JSONObject();

        try {
            data.put("senderId", senderId);
            data.put("published", publishedTimestamp);
            data.put("payload", payload.toJsonObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("RemoteNotificationResponse");
        sb.append(" senderId[").append(this.senderId);
        sb.append("]");
        sb.append(" publishedTimestamp[").append(this.publishedTimestamp);
        sb.append("]");
        sb.append(" payload[").append(this.payload.toString());
        sb.append("]");

        return sb.toString();
    }
}
