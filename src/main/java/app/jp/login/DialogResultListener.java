/*
 * Does the same matching as the anonymous listener built in DashboardLauncher.showDashboard, but
 * as a named class that keeps the id and callback in fields.
 */
package app.jp.login;

import com.ralnevan.android.social.common.Service;
import sdk.EventListener;
import sdk.EventMessage;
import sdk.EventBus;

/**
 * Calls the dialog callback once an event with the matching
 * request id arrives, then unregisters that id
 */
public class DialogResultListener extends EventListener {
    public final Service.OnDialogComplete callback;
    public final String requestId;

    /**
     * The launcher argument is not stored, and eventName becomes requestId, the only event name
     * this listener reacts to.
     */
    public DialogResultListener(DashboardLauncher launcher, String eventName,
                                Service.OnDialogComplete callback) {
        this.requestId = eventName;
        this.callback = callback;
    }

    @Override
    public void onEvent(EventMessage eventMessage) {
        String eventName = eventMessage.name;
        if (!this.requestId.equals(eventName)) {
            return;
        }
        if (callback != null) this.callback.onDismiss();
        EventBus.getInstance().unregister(this.requestId);
    }
}
