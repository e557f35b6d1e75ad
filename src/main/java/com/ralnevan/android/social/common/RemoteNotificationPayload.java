/*
 * Mutable notification payload: a message plus an optional collapse key, style, sound, icon URL
 * and string extras. It converts to and from JSON with matching key names. Every string field
 * starts as "", and toJsonObject treats "" as absent, so a default payload turns into
 * {"message":""}. fromJsonObject fills the fields from JSON. The JSON constructor and
 * RemoteNotificationResponse both use it.
 */
package com.ralnevan.android.social.common;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotificationPayload {
    
    /**
     * These strings must stay non-null: toJsonObject calls length() on collapseKey, iconUrl, style
     * and sound, and send calls it on message.
     */
    public String message = "";
    public String collapseKey = "";
    public String style = "";
    public String sound = "";
    public String iconUrl = "";
    /**
     * Hashtable rejects null keys and values, so a null extra cannot be stored. setExtras replaces
     * this map with the caller's own instance.
     */
    public Map<String, String> extras = new Hashtable<String, String>();

    public RemoteNotificationPayload() {
    }

    /**
     * Only the message is set; the other fields keep their "" defaults.
     */
    public RemoteNotificationPayload(String msg) {
        this.message = msg;
    }
    
    public RemoteNotificationPayload(JSONObject data) {
        fromJsonObject(data);
    }

    /**
     * optString returns "" for a missing key, so absent fields become "" rather than null. Extras
     * are added to the existing map rather than replacing it: calling this twice merges both sets,
     * and a repeated key takes the later value. A JSONException stops the loop, keeps the extras
     * read so far, and is only printed.
     */
    public void fromJsonObject(JSONObject data) {
        message = data.optString("message");
        collapseKey = data.optString("collapseKey");
        style = data.optString("style");
        sound = data.optString("sound");
        iconUrl = data.optString("iconUrl");
        try {
            JSONObject dictionary = data.optJSONObject("extras");
            if (null != dictionary) {
                @SuppressWarnings("unchecked")
                Iterator<String> keys = dictionary.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = dictionary.getString(key);
                    extras.put(key, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getMessage() {
        return message;
    }
    
    public String getSound() {
        return sound;
    }

    public String getStyle() {
        return style;
    }

    public void setCollapseKey(String collapseKey) {
        this.collapseKey = collapseKey;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }
    
    public void setStyle(String style) {
        this.style = style;
    }

    /**
     * The message is always written; each other key is written only when non-empty. When style is
     * empty but iconUrl is set, "normal" is written as style, so iconUrl="x", style="" gives
     * {"message":m,"iconUrl":"x","style":"normal"}. Extras go into a nested object only when there
     * is at least one. On a JSONException the partly filled object is still returned.
     */
    public JSONObject toJsonObject() {
        JSONObject data = new JSONObject();
        
        try {
            data.put("message", this.message);
            if (collapseKey.length() > 0) {
                data.put("collapseKey", this.collapseKey);
            }
            if (this.iconUrl.length() > 0) {
                data.put("iconUrl", this.iconUrl);
            }
            if (style.length() > 0) {
                data.put("style", this.style);
            } else if (this.iconUrl.length() > 0) {
                data.put("style", "normal");
            }
            if (this.sound.length() > 0) {
                data.put("sound", this.sound);
            }
            if (extras.size() > 0) {
                JSONObject extrasJson = new JSONObject();
                for (String key : extras.keySet()) {
                    String value = extras.get(key);
                    extrasJson.put(key, value);
                }
                data.put("extras", extrasJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("{");
        // An iterator is used so that commas fall only between entries; the order follows the
        // Hashtable, not insertion. Extras a=1 and b=2 print as {a:1,b:2} or {b:2,a:1}.
        for (final Iterator<String> iter = extras.keySet().iterator(); iter.hasNext();) {
            final String key = iter.next();
            final String value = extras.get(key);
            sb.append(key).append(":").append(value);
            if (iter.hasNext()) {
                sb.append(",");
            }
        }
        sb.append("}");
        
        return "RemoteNotificationPayload message[" + message 
                + "] collapseKey[" + collapseKey
                + "] style[" + style
                + "] iconUrl[" + iconUrl
                + "] extras[" + sb
                + "] sound[" + sound + "]";
    }
}
