/*
 * Captures device, app, SDK and session details when an event object is created, and turns them
 * into a flat JSON payload for analytics. The constructor reads every value once from ClientInfo,
 * Platform, Ralnevan, SessionState and Build, so the payload reflects the moment of construction.
 * toJsonObject then adds a fresh timestamp and fixed event-class, event-id and source-type values,
 * and copies each captured field only when it is non-empty. Subclasses override toJsonObject and
 * replace the three entries whose keys are exposed as constants.
 */
package com.ralnevan.android.analytics;

import android.os.Build;

import app.analytics.ClientInfo;
import app.web.SessionState;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEvent {
    /**
     * These keys are public so subclasses can overwrite the defaults that toJsonObject puts under
     * them.
     */
    public static final String KEY_EVENT_CLASS = "evcl";
    public static final String KEY_EVENT_ID = "evid";
    public static final String KEY_SOURCE_TYPE = "srcty";
    public final String androidId;
    public final String bundleIdentifier;
    /**
     * This initializer runs before the constructor body, for subclass instances as well.
     */
    public final String deviceId = ClientInfo.getHashedTarget();
    public final String hardwareRevision;
    public final String hardwareType;
    public final String market;
    public final String sdkType;
    public final String sdkVersion;
    public final String service;
    public final String sku;
    public final String userId;

    public AnalyticsEvent() {
        this.androidId = "android_id";
        this.bundleIdentifier = ClientInfo.getAppPackageName();
        this.sdkType = ClientInfo.getOsTarget();
        this.sdkVersion = Ralnevan.getSdkVersion();
        this.sku = Platform.getInstance().getAppId();
        this.hardwareRevision = android.os.Build.CPU_ABI;
        this.hardwareType = android.os.Build.MODEL;
        this.service = "JP";
        // The session id is read at construction time, so an event built before a session exists
        // keeps whatever getSessionId returned then; a null or empty value leaves "uid" out of the
        // payload.
        this.userId = SessionState.getInstance().getSessionId();
        this.market = Platform.getInstance().getMarketCode().toShortString();
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("arel", Integer.toString(Platform.getInstance().versionCode));
            // The timestamp is taken when the event is serialized, not when it is constructed, so
            // calling toJsonObject twice gives two different "evts" values.
            json.put("evts", Long.toString(System.currentTimeMillis()));
            json.put(KEY_EVENT_CLASS, "PLUS");
            json.put(KEY_EVENT_ID, "SHB");
            json.put("osrev", "Android " + android.os.Build.VERSION.RELEASE);
            json.put(KEY_SOURCE_TYPE, "PC");
            json.put("pltfmsku", "ANDROID");
            // Each optional field is written only if it is non-null and non-empty, so absent
            // values are left out rather than sent as empty strings; the fixed keys above are
            // written unconditionally.
            if (this.deviceId != null && this.deviceId.length() != 0) {
                json.put("device_id", this.deviceId);
            }
            if (this.androidId != null && this.androidId.length() != 0) {
                json.put("a_id", this.androidId);
            }
            if (this.bundleIdentifier != null && this.bundleIdentifier.length() != 0) {
                json.put("bundle_identifier", this.bundleIdentifier);
            }
            if (this.sdkType != null && this.sdkType.length() != 0) {
                json.put("sdk_type", this.sdkType);
            }
            if (this.sdkVersion != null && this.sdkVersion.length() != 0) {
                json.put("sdk_version", this.sdkVersion);
            }
            if (this.sku != null && this.sku.length() != 0) {
                json.put("asku", this.sku);
            }
            if (this.hardwareRevision != null && this.hardwareRevision.length() != 0) {
                json.put("hwrev", this.hardwareRevision);
            }
            if (this.hardwareType != null && this.hardwareType.length() != 0) {
                json.put("hwty", this.hardwareType);
            }
            if (this.service != null && this.service.length() != 0) {
                json.put("srvc", this.service);
            }
            if (this.userId != null && this.userId.length() != 0) {
                json.put("uid", this.userId);
            }
            if (this.market != null && this.market.length() != 0) {
                json.put("market", this.market);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
