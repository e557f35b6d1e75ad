/*
 * Holds SDK identity strings that initialize fills from the app's string resources, with built-in
 * values as fallback. initialize needs ActivityStorage's default activity to be set, and the
 * getters return null until it has run.
 */
package sdk;

import android.app.Activity;
import android.content.res.Resources;

import com.ralnevan.android.ActivityStorage;

public class SdkConfig {
    /**
     * These fields are static, so they are shared process-wide and each initialize call overwrites
     * them.
     */
    public static String target;
    public static String targetWithOs;

    public static String sdkVersion;

    public static String getSdkVersion() {
        return sdkVersion;
    }

    public static String getTarget() {
        return target;
    }

    public static String getTargetWithOs() {
        return targetWithOs;
    }

    public static void initialize() {
        final Activity activity = ActivityStorage.getInstance().defaultActivity;
        final Resources res = activity.getResources();

        // A "RalnevanSDKType" string resource overrides the target; getIdentifier returns 0 when the
        // resource is absent, which selects the defaults below.
        final int targetId = res.getIdentifier("RalnevanSDKType", "string", activity.getPackageName());
        if (targetId > 0) {
            target = res.getString(targetId);
            // A resource value is used unchanged for both fields, while the defaults give "native"
            // and "native-android".
            targetWithOs = target;
        } else {
            target = "native";
            targetWithOs = target + "-android";
        }

        final int versionId = res.getIdentifier("RalnevanSDKVersion", "string", activity.getPackageName());
        if (versionId > 0) {
            sdkVersion = res.getString(versionId);
        } else {
            // Falls back to the built-in client version when the app defines no "RalnevanSDKVersion"
            // string.
            sdkVersion = RALNEVAN_CLIENT_VERSION;
        }
    }

    public static String getBuildHash() {
        return RALNEVAN_CLIENT_BUILD_HASH;
    }

    /**
     * Ralnevan client-specific variables
     */
    public static final String RALNEVAN_CLIENT_VERSION    = "1.11.0";
    public static final String RALNEVAN_CLIENT_BUILD_HASH = "ba6f5286";
    public static final String RALNEVAN_CLIENT_BUILD_CONFIG  = "release";
    public static final String RALNEVAN_CLIENT_TYPE = "nativesdk";

    public static boolean isDebugBuild() {
        // With the build config "release" this is false; only a config containing "debug" gives
        // true.
        return RALNEVAN_CLIENT_BUILD_CONFIG.contains("debug");
    }
}
