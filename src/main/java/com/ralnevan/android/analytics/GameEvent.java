/*
 * A game-specific analytics event that reuses the whole base payload, overwrites its event class,
 * source type and event id, and adds event parameters and player stats when they are present.
 */
package com.ralnevan.android.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class GameEvent extends AnalyticsEvent {
    public final String eventId;
    public final JSONObject eventParams;
    public final JSONObject playerStats;

    public GameEvent(String eventId, JSONObject eventParams, JSONObject playerStats) {
        this.eventId = eventId;
        this.eventParams = eventParams;
        this.playerStats = playerStats;
    }

    @Override // com.ralnevan.android.analytics.AnalyticsEvent
    public JSONObject toJsonObject() {
        // Starting from the base payload keeps the device and session fields. The puts below
        // replace base values, and a null eventId removes "evid" entirely, because JSONObject.put
        // with a null value removes the key.
        JSONObject jsonObject = super.toJsonObject();
        try {
            jsonObject.put(KEY_EVENT_CLASS, "GAME");
            jsonObject.put(KEY_SOURCE_TYPE, "GC");
            jsonObject.put(KEY_EVENT_ID, this.eventId);
            if (this.eventParams != null) {
                jsonObject.put("evpl", this.eventParams);
            }
            if (this.playerStats != null) {
                jsonObject.put("plst", this.playerStats);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
