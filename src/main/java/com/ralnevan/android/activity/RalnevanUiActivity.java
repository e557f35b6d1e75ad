/*
 * Base activity that tracks the activity in front. onResume records this instance as frontActivity
 * in ActivityStorage and starts the heartbeat controller if it exists; onPause clears
 * frontActivity. If ActivityStorage has no instance, both methods log a warning with an
 * SDKException instead of throwing.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.util.Log;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.lang.SDKException;

import app.analytics.HeartbeatController;

/* 
 * onResume、onPauseに共通処理を持たせるための基底Activityクラスです。
 */
public class RalnevanUiActivity extends Activity {
    @Override
    public void onPause() {
        super.onPause();
        if (ActivityStorage.getInstance() == null) {
            Log.w("RalnevanUiActivity", "onPause()", new SDKException(
                    "Ralnevan system is not initialized."));
        } else {
            // Cleared without checking that this instance is the one recorded.
            ActivityStorage.getInstance().frontActivity = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (ActivityStorage.getInstance() == null) {
            Log.w("RalnevanUiActivity", "onResume()", new SDKException(
                    "Ralnevan system is not initialized."));
        } else {
            ActivityStorage.getInstance().frontActivity = this;
        }

        HeartbeatController hc = HeartbeatController.getInstance();
        if (hc != null) {
            hc.start();
        }
    }
}
