package app.jp.login;

import android.view.View;

/**
 * Cancels its dialog on click, which also fires any cancel listener set on that dialog.
 */
public class CloseClickListener implements View.OnClickListener {
  public final BaseDialog dialog;

  public CloseClickListener(BaseDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View view) {
    this.dialog.cancel();
  }
}
