/*
 * Holds a statically reached instance and its list of balance buttons, and updates only the
 * buttons that are currently shown. getInstance logs a warning with a stack trace but still
 * returns null while no instance is set.
 */
package app.jp.login;

import android.util.Log;

import com.ralnevan.android.social.BalanceButton;

import java.util.ArrayList;

public class BalanceController {
  public final ArrayList<BalanceButton> buttons = new ArrayList<BalanceButton>();
  public static BalanceController instance = null;

  public static BalanceController getInstance() {
    if (instance == null) {
      Log.w("BalanceController", "BalanceControlller's instance is not created yet.", new IllegalStateException()); 
    }
    return instance;
  }

  public void updateButtons() {
    for (BalanceButton button : buttons) {
      if (button.isShown()) {
        button.update();
      }
    }
  }
}
