/*
 * TimerTask that, each time it fires, posts a refresh of the BalanceController's buttons to the UI
 * thread of the currently active activity.
 */
package app.core;

import android.app.Activity;

import com.ralnevan.android.ActivityStorage;

import app.jp.login.BalanceController;

import java.util.TimerTask;

public class UiDispatchTask extends TimerTask {
    public UiDispatchTask(BillingUiUtils parentDialog) {
    }

    @Override
    public void run() {
        // The activity is looked up on every run, so the refresh goes to whichever activity is
        // active when the timer fires.
        Activity activity = ActivityStorage.getInstance().getActiveActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getInstance is null before the platform creates the controller: no buttons yet.
                BalanceController controller = BalanceController.getInstance();
                if (controller != null) {
                    controller.updateButtons();
                }
            }
        });
    }
}
