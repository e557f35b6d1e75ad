/*
 * When the dialog it is attached to is dismissed, sets hasInfoView to false on the
 * JPLoginController given at construction, so the change is made on that same object.
 */
package app.jp.login;

import android.content.DialogInterface;

import com.ralnevan.android.jp.JPLoginController;

public class LoginDismissListener implements DialogInterface.OnDismissListener {
    public final JPLoginController controller;

    public LoginDismissListener(JPLoginController loginController) {
        controller = loginController;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public void onDismiss(DialogInterface dialogInterface) {
        this.controller.hasInfoView = false;
    }
}
