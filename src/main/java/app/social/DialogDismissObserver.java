/*
 * Waits on the event bus for the event named targetId. When it arrives, it calls the dismiss
 * callback if there is one and unregisters targetId from the bus.
 */
package app.social;

import com.ralnevan.android.social.common.Service;

import sdk.EventBus;
import sdk.EventListener;
import sdk.EventMessage;

public class DialogDismissObserver extends EventListener {

	public final String targetId;
	public final Service.OnDialogComplete completeCallback;

	public DialogDismissObserver(String targetId, Service.OnDialogComplete completeCallback) {
		super();
		this.targetId = targetId;
		this.completeCallback = completeCallback;
	}

	@Override
	public void onEvent(EventMessage message) {
		String eventId = message.name;
		// Events with other names are ignored; a null targetId would throw here.
		if (targetId.equals(eventId)) {
			if (completeCallback!= null) {
				completeCallback.onDismiss();
			}
			EventBus.getInstance().unregister(targetId);
		}
	}
}
