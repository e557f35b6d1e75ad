/*
 * ConfirmDialogController implementation that shows one- and two-button alert dialogs on the
 * active activity. The public overrides post to that activity's UI thread and call the overloads
 * that take an Activity. Those overloads connect the buttons and back-cancel to the listener or
 * callback. ConfirmAlertDialog wraps each button listener in a ButtonClickGuard, so each button
 * reaches its handler on the first tap only and is then disabled. It also consumes key events that
 * Platform flags as a menu-key quirk, and it cancels rather than shows when the activity is
 * finishing.
 */
package app.jp.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;

import app.web.MessageBuilder;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.Platform;

public class DialogController
  extends ConfirmDialogController
{
  @Override
  public void showConfirmDialog(final String title, final String message, final String buttonText, final ConfirmDialogController.CompletionListener listener)
  {
    // Needs an active activity. The dialog is built later, on that activity's UI thread.
    final Activity activity = ActivityStorage.getInstance().getActiveActivity();
    activity.runOnUiThread(new Runnable()
    {
      public void run()
      {
        DialogController.this.showConfirmDialog(activity, title, message, buttonText, listener);
      }
    });
  }
  
  /**
   * The override above runs this on the UI thread. It builds and shows the dialog on the given
   * activity.
   */
  public void showConfirmDialog(Activity activity, final String title, final String message, final String buttonText, final ConfirmDialogController.CompletionListener listener)
  {
    DialogController.ConfirmAlertDialog dialog = new DialogController.ConfirmAlertDialog(activity);
    dialog.setTitle(title);
    dialog.setMessage(message);
    // Outside touches don't close the dialog; only the button or a back-press cancel ends it.
    dialog.setCanceledOnTouchOutside(false);
    
    // The OK tap and a cancel both call onComplete, so the listener learns of completion either
    // way.
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        if (listener != null) {
          listener.onComplete();
        }
        return;
      }
    });
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialog)
      {
        if (listener != null) {
          listener.onComplete();
        }
        return;
      }
    };
    dialog.setOnCancelListener(cancelListener);
    dialog.show();
  }
  
  @Override
  public void showConfirmDialogWithCallback(final String title, final String message, final String okText, final String cancelText, final ConfirmDialogController.ConfirmCallback callback)
  {
    final Activity activity = ActivityStorage.getInstance().getActiveActivity();
    activity.runOnUiThread(new Runnable()
    {
      public void run()
      {
        DialogController.this.showTwoButtonDialog(activity, title, message, okText, cancelText, callback);
      }
    });
  }
  
  public void showTwoButtonDialog(Activity activity, final String title, final String message, final String okText, final String cancelText, final ConfirmDialogController.ConfirmCallback callback)
  {
    DialogController.ConfirmAlertDialog dialog = new DialogController.ConfirmAlertDialog(activity);
    dialog.setTitle(title);
    dialog.setMessage(message);
    dialog.setCanceledOnTouchOutside(false);
    // Each of the two buttons gets its own guard, so each can fire its callback once.
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, okText, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        if (callback != null) {
          callback.onConfirm();
        }
      }
    });
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        if (callback != null) {
          callback.onCancel();
        }
      }
    });
    // A back-press cancel is reported as onCancel, the same as the negative button.
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialog)
      {
        if (callback != null) {
          callback.onCancel();
        }
      }
    };
    dialog.setOnCancelListener(cancelListener);
    
    // Releasing the search key is handled like cancel. dismiss does not fire the cancel listener,
    // so onCancel runs once.
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
    {
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
      {
        boolean consumed = false;
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && 
          (event.getAction() == KeyEvent.ACTION_UP))
        {
          if (callback != null) {
            callback.onCancel();
          }
          dialog.dismiss();
          consumed = true;
        }
        // Other keys are not consumed, so back still reaches the normal cancel handling.
        return consumed;
      }
    });
    dialog.show();
  }
  
  public static class ConfirmAlertDialog
    extends AlertDialog
  {
    public ConfirmAlertDialog(Context context)
    {
      super(context);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
      boolean result;
      // Keys that Platform flags as the menu-key quirk are consumed here and never reach the
      // dialog.
      if (Platform.isMenuKeyQuirk(event)) {
        result = true;
      } else {
        result = super.dispatchKeyEvent(event);
      }
      return result;
    }
    
    @Override
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener)
    {
      // Every button goes through this override, so each is wrapped in a guard that passes only
      // its first tap on.
      DialogInterface.OnClickListener guardedListener = new ButtonClickGuard(this, whichButton, text, listener);
      super.setButton(whichButton, text, guardedListener);
    }
    
    @Override
    public void show()
    {
      ContextWrapper contextWrapper = (ContextWrapper)getContext();
      Context baseContext = contextWrapper.getBaseContext();
      if ((baseContext instanceof Activity))
      {
        Activity activity = (Activity)baseContext;
        // A finishing activity gets cancel instead of show, so the cancel callbacks still run.
        if (activity.isFinishing()) {
          cancel();
        } else {
          super.show();
        }
      }
      else
      {
        throw new IllegalStateException("Context type is not Activity");
      }
    }
    
    /**
     * Disables the guarded button on the UI thread; nothing happens if the dialog has no such
     * button.
     */
    public static class ButtonDisabler
      implements Runnable
    {
      private final DialogController.ConfirmAlertDialog.ButtonClickGuard guard;
      
      public ButtonDisabler(DialogController.ConfirmAlertDialog.ButtonClickGuard guard)
      {
        this.guard = guard;
      }
      
      public void run()
      {
        Button button = this.guard.dialog.getButton(this.guard.buttonId);
        if (button != null) {
          button.setEnabled(false);
        }
      }
    }
    
    public static class ButtonClickGuard
      implements DialogInterface.OnClickListener
    {
      private final int buttonId;
      private final CharSequence buttonText;
      private final DialogInterface.OnClickListener delegate;
      private final DialogController.ConfirmAlertDialog dialog;
      /**
       * Set on the first tap and never reset, so the delegate runs at most once per button per
       * dialog.
       */
      public boolean tapped;
      
      public ButtonClickGuard(DialogController.ConfirmAlertDialog dialog, int buttonId, CharSequence buttonText, DialogInterface.OnClickListener delegate)
      {
        this.dialog = dialog;
        this.buttonId = buttonId;
        this.buttonText = buttonText;
        this.delegate = delegate;
        this.tapped = false;
      }
      
      public void onClick(DialogInterface dialog, int which)
      {
        // Repeat taps are only logged and never reach the delegate.
        if (this.tapped)
        {
          String msg = MessageBuilder.build("Detected double-tapping:")
            .append(this.buttonId)
            .append(":")
            .append(this.buttonText)
            .toString();
          Log.w("JPConfirmDialogController", msg);
        }
        else
        {
          this.tapped = true;
          // With no active activity the button stays enabled, but the tapped flag still blocks
          // repeats.
          Activity activity = ActivityStorage.getInstance().getActiveActivity();
          if (activity != null) {
            activity.runOnUiThread(new DialogController.ConfirmAlertDialog.ButtonDisabler(this));
          }
          // A null delegate is allowed; the tap is then only recorded and the button disabled.
          if (this.delegate != null) {
            this.delegate.onClick(dialog, which);
          }
        }
      }
    }
  }
}
