/*
 * Marks the login flow as canceled when the dialog is canceled, by passing CANCELED to
 * setSessionToken on the shared LoginController.
 */
package app.jp.login;

import android.content.DialogInterface;

import app.web.LoginTypes;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.lang.SDKException;

public class LoginCancelListener implements DialogInterface.OnCancelListener {
    public LoginCancelListener(JPLoginController controller) {
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public void onCancel(DialogInterface dialogInterface) {
        try {
            LoginController.getInstance().setSessionToken(LoginTypes.LoginFlowKind.CANCELED);
        } catch (SDKException e) {
            e.printStackTrace();
        }
    }
}
