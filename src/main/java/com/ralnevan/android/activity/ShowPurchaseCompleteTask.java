/*
 * Runnable posted to the UI thread after a billing result. It calls onLoginDone, then appends the
 * given path to the configured base URL and loads the result in the dashboard.
 */
package com.ralnevan.android.activity;

import android.util.Log;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;

import app.jp.login.JpServerConfig;

public class ShowPurchaseCompleteTask implements Runnable {
    public final RalnevanDashboardActivity dashboard;
    public final String message;

    public ShowPurchaseCompleteTask(RalnevanDashboardActivity dashboard, String message) {
        this.dashboard = dashboard;
        this.message = message;
    }

    @Override
    public void run() {
        // An SDKException from either step is only logged, and the dashboard keeps its current
        // page.
        try {
            LoginController.getInstance().onLoginDone();

            JpServerConfig c = ((JpServerConfig) ServerConfig.getInstance());
            String url = c.baseUrl + message;
            dashboard.loadValidatedUrl(url);
        } catch (SDKException e) {
            Log.w("RalnevanDashboardActivity", "cannot show coin purchase complete page.",
                    e);
        }
    }
}
