/*
 * Listens for EventBus messages and, when a message's name equals the dialog id given at
 * construction, calls the optional completion callback and then unregisters that id on the
 * EventBus.
 */
package com.ralnevan.android.social.jp;

import sdk.EventBus;
import sdk.EventListener;
import sdk.EventMessage;

public class DocumentDismissReceiver extends EventListener {

  public final String dialogId;
  public final Service.OnDialogComplete dialogComplete;

  public DocumentDismissReceiver(String dialogId, Service.OnDialogComplete onDismiss) {
    super();
    this.dialogId = dialogId;
    this.dialogComplete = onDismiss;
  }

  @Override
  public void onEvent(EventMessage eventMessage) {
    String name = eventMessage.name;
    if (dialogId.equals(name)) {
      if (this.dialogComplete != null) {
        this.dialogComplete.onDismiss();
      }
      EventBus.getInstance().unregister(dialogId);
    }
  }

}
