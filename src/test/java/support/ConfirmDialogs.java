package support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import app.jp.login.DialogController;

import org.robolectric.shadows.ShadowAlertDialog;

/** The SDK's own confirm dialogs (DialogController), as a user sees and presses them. */
public final class ConfirmDialogs {
  private ConfirmDialogs() {}

  /** Waits for the confirm dialog with this title and presses one of its buttons. */
  public static void press(int button, String title) {
    // Checking the type as well skips an alert of another kind that happens to be the latest.
    TestHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof DialogController.ConfirmAlertDialog
        && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(title, shadowOf(dialog).getTitle().toString());
    dialog.getButton(button).performClick();
    // Waiting for dismissal keeps a following press from finding this same dialog.
    TestHost.await(() -> !dialog.isShowing());
  }
}
