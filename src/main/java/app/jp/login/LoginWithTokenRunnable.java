/*
 * Defers a two-button dialog in the same way as LoginRunnable. The constructor captures the
 * activity, the four texts and a ConfirmCallback, and run forwards them to
 * DialogController.showTwoButtonDialog.
 */
package app.jp.login;

import android.app.Activity;

import com.ralnevan.android.ConfirmDialogController;

public class LoginWithTokenRunnable implements Runnable {
    public final Activity activity;
    public final ConfirmDialogController.ConfirmCallback callback;
    public final DialogController controller;
    public final String message;
    public final String title;
    public final String cancelText;
    public final String okText;

    /**
     * The four strings are stored as title, message, okText and cancelText, in that order.
     */
    public LoginWithTokenRunnable(DialogController dialogController, Activity activity,
                                  String title, String message, String okText,
                                  String cancelText,
                                  ConfirmDialogController.ConfirmCallback callback) {
        this.controller = dialogController;
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.okText = okText;
        this.cancelText = cancelText;
        this.callback = callback;
    }

    @Override
    public void run() {
        // okText is passed before cancelText, the same order the constructor takes them in, so
        // swapping the two arguments at a call site swaps the button labels.
        this.controller.showTwoButtonDialog(this.activity, this.title, this.message, this.okText,
                this.cancelText, this.callback);
    }
}
