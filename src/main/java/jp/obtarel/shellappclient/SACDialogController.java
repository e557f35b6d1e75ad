/*
 * Lazily created singleton that guards dialog calls: it dismisses only a non-null dialog that is
 * showing, and it skips show once the owning activity is finishing.
 */
package jp.obtarel.shellappclient;

import android.app.Activity;
import android.app.Dialog;

public class SACDialogController {

  private static SACDialogController sharedInstance;

  private SACDialogController() {
  }

  public static SACDialogController getInstance() {
    if (sharedInstance == null) {
      sharedInstance = new SACDialogController();
    }
    return sharedInstance;
  }

  public void dismissDialog(Dialog dialog) {
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
  }

  public void showDialog(Dialog dialog, Activity activity) {
    if (!activity.isFinishing()) {
      dialog.show();
    }
  }
}
