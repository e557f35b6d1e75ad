package com.ralnevan.android.notification;

import java.util.Map;

/**
 * Callback methods for listening to notification when the dashboard is opened or dismissed.
 * The parameter to the callback is not used.
 */
public abstract class RalnevanDashboardObserver implements Observer
{
    @Override
    public final void onNotification(int type, Map<String, Object> info)
    {
        // Type 0 means opened and 1 means dismissed; any other type is ignored, and the info map
        // is never read.
        if (type == 0)
        {
            onDashboardOpen();
        }
        else if (type == 1)
        {
            onDashboardDismiss();
        }
    }

    public abstract void onDashboardOpen();
    public abstract void onDashboardDismiss();
}
