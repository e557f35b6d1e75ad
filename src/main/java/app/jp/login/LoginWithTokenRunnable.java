package app.jp.login;

import android.app.Activity;

import com.ralnevan.android.ConfirmDialogController;

/**
 * Captures the arguments for one two-button dialog so it can run later as a Runnable.
 */
public class LoginWithTokenRunnable implements Runnable {
    public final Activity activity;
    public final ConfirmDialogController.ConfirmCallback callback;
    public final DialogController controller;
    public final String message;
    public final String title;
    public final String token;
    public final String url;

    /**
     * The four strings are stored as title, message, url and token, in that order.
     */
    public LoginWithTokenRunnable(DialogController dialogController, Activity activity,
                                  String s, String s1, String s2,
                                  String s3,
                                  ConfirmDialogController.ConfirmCallback callback) {
        this.controller = dialogController;
        this.activity = activity;
        this.title = s;
        this.message = s1;
        this.url = s2;
        this.token = s3;
        this.callback = callback;
    }

    @Override
    public void run() {
        this.controller.showTwoButtonDialog(this.activity, this.title, this.message, this.url,
                this.token, this.callback);
    }
}
