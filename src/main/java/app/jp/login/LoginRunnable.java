/*
 * Defers a one-button confirm dialog. The constructor captures the target activity, the three
 * texts and the completion listener, and run passes them unchanged to
 * DialogController.showConfirmDialog, so the caller can post it to whatever thread or queue it
 * chooses.
 */
package app.jp.login;

import android.app.Activity;

import com.ralnevan.android.ConfirmDialogController;

public class LoginRunnable implements Runnable {
    public final String buttonText;
    public final String title;
    public final Activity activity;
    public final ConfirmDialogController.CompletionListener callback;
    public final DialogController controller;
    public final String message;

    /**
     * The three strings are stored as title, message and buttonText, in that order.
     */
    public LoginRunnable(DialogController dialogController, Activity activity,
                         String title, String message, String buttonText,
            ConfirmDialogController.CompletionListener callback) {
        this.controller = dialogController;
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Nothing is checked for null, and the values go through exactly as they were captured.
        this.controller.showConfirmDialog(this.activity, this.title, this.message, this.buttonText, this.callback);
    }
}
