/*
 * Click handler for the dashboard's back-to-game button: each click calls closeDashboard on the
 * stored dashboard, which reports non-completion and finishes it.
 */
package com.ralnevan.android.activity;

import android.view.View;

public class CloseClickListener implements View.OnClickListener {
    public final RalnevanDashboardActivity dashboard;

    public CloseClickListener(RalnevanDashboardActivity activity, RalnevanDashboardActivity dashboard) {
        this.dashboard = dashboard;
    }

    @Override
    public void onClick(View v) {
        this.dashboard.closeDashboard();
    }

}
