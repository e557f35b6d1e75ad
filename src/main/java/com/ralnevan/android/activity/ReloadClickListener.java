/*
 * Click handler for the dashboard's reload button; each click reloads the current page of the
 * dashboard's WebView.
 */
package com.ralnevan.android.activity;

import android.view.View;

public class ReloadClickListener implements View.OnClickListener {
    public final RalnevanDashboardActivity dashboard;

    public ReloadClickListener(RalnevanDashboardActivity dashboard){
        this.dashboard = dashboard;
    }

    @Override
    public void onClick(View v) {
        this.dashboard.webView.reload();
    }

}
