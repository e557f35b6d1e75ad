/*
 * Static helper that writes error-level messages to Android's Log.
 */
package sdk;

import android.util.Log;

public final class LogUtils {
    private LogUtils() {}

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }
}
