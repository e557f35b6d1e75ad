/*
 * Static helpers for device and app details: a SHA-1 hex of the platform device id, the stored
 * default activity's package name, and the SDK's OS target.
 */
package app.analytics;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Platform;

import sdk.CryptoUtils;
import sdk.SdkConfig;

/**
 * Utility class for getting static info of the running app/version/hardware 
 */
public class ClientInfo {

  public static String getHashedTarget() {
    return CryptoUtils.sha1Hex(Platform.getInstance().deviceId);
  }

  public static String getAppPackageName() {
    return ActivityStorage.getInstance().defaultActivity.getComponentName().getPackageName();
  }

  public static String getOsTarget() {
    return SdkConfig.getTargetWithOs();
  }
}
