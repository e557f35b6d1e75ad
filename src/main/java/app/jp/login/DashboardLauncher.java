/*
 * Opens the dashboard activity and reports its closing back to the caller. The constructor
 * registers the billing lifecycle with ActivityStorage and creates the community button
 * controller, which showDashboard later reads to find the badge state. Each call tags its launch
 * with a fresh random id, and the listener handed to launch reacts only to an event of that name:
 * it calls the callback's onDismiss and unregisters the id from the event bus.
 */
package app.jp.login;

import android.app.Activity;
import android.view.View;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.iab.RalnevanBillingLifecycle;
import com.ralnevan.android.jp.widget.CommunityButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.Platform.ControllerHandle;
import com.ralnevan.android.social.common.Service;
import sdk.EventBus;
import sdk.EventListener;
import sdk.EventMessage;

import java.util.UUID;

/**
 * A handle to the JP sdk
 */
public class DashboardLauncher implements ControllerHandle {
    public DashboardLauncher(Activity activity) {
        ActivityStorage.getInstance().addListener(RalnevanBillingLifecycle.getInstance());
        CommunityButtonController.create(activity);
    }

    public final void showDashboard(final Service.OnDialogComplete callback,
                              boolean withBadge
                              ) {
        // A new UUID on each call keeps two launches from answering each other's events, because
        // the listener compares only the event name.
        final String requestId = UUID.randomUUID().toString();
        final EventListener listener = new EventListener() {
            @Override
            public void onEvent(EventMessage eventMessage) {
                String eventName = eventMessage.name;
                if (!requestId.equals(eventName)) {
                    return;
                }
                // A null callback is allowed, and the id is unregistered whether or not a callback
                // was given.
                if(callback != null) callback.onDismiss();
                EventBus.getInstance().unregister(requestId);
            }
        };

        String extras = null;

        // When withBadge is true, the dashboard URL carries the badge state, for example base +
        // "/_dashboard?badge=1" when the badge is visible.
        if(withBadge) {
            CommunityButton communityButton =
                    CommunityButtonController.getInstance().button;
            // If no button exists yet, the badge counts as hidden, so extras becomes "0".
            int visibility =
                    communityButton != null ? communityButton.badge.getVisibility() : View.INVISIBLE;
            extras = (visibility == View.VISIBLE) ? "1" : "0";

            try {
                extras = ((JpServerConfig) ServerConfig.getInstance()).baseUrl + "/_dashboard?badge=" + extras;
            } catch (SDKException e) {
                e.printStackTrace();
                // On config failure extras stays null, so the dashboard launches without a URL, as
                // when withBadge is false.
                extras = null;
            }
        }

        // The requestId passed here is the event name that the listener above waits for.
        RalnevanDashboardActivity.launch(requestId, extras, null, listener);
    }
}
