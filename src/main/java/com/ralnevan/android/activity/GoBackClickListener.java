/*
 * Click handler for the dashboard's back button: each click moves the dashboard's WebView one page
 * back, and does nothing when the WebView has no history.
 */
package com.ralnevan.android.activity;

import android.view.View;

public class GoBackClickListener implements View.OnClickListener {
    public final RalnevanDashboardActivity dashboard;

    public GoBackClickListener(RalnevanDashboardActivity dashboard) {
        this.dashboard = dashboard;
    }

    @Override
    public void onClick(View v) {
        if (this.dashboard.webView.canGoBack()) {
            this.dashboard.webView.goBack();
        }
    }
}
