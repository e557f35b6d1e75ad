/*
 * Reads the Configuration of the activity that ActivityStorage holds as its default activity, and
 * answers layout questions from it. Both checks return false when there is no storage, no default
 * activity or no configuration.
 */
package sdk;

import android.app.Activity;
import android.content.res.Configuration;

import com.ralnevan.android.ActivityStorage;

/**
 * Layout facts of the SDK's default activity.
 */
public final class DisplayUtils {
    private DisplayUtils() {}

    public static boolean isTabletLayout() {
        Configuration config = configuration();
        // 600 is the smallest-width cutoff in dp, so 600 counts as a tablet and 599 does not.
        return config != null && config.smallestScreenWidthDp >= 600;
    }

    public static boolean isLandscape() {
        Configuration config = configuration();
        return config != null && config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private static Configuration configuration() {
        ActivityStorage storage = ActivityStorage.getInstance();
        Activity activity = storage == null ? null : storage.defaultActivity;
        return activity == null ? null : activity.getResources().getConfiguration();
    }
}
