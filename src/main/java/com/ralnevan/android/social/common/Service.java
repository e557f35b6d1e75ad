/*
 * Static UI entry points: dashboard, community and profile screens, the bank UI, balance buttons
 * and the player inviter. The dashboard methods cast Platform's controller to DashboardLauncher,
 * so that controller must be one. The button and inviter methods use ActivityStorage's default
 * activity, which must be set first. showBankUi takes one of two paths depending on whether the
 * billing repository uses virtual currency.
 */
package com.ralnevan.android.social.common;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.Platform;
import com.ralnevan.android.iab.RalnevanBillingLifecycle;
import com.ralnevan.android.iab.RalnevanBillingRepository;
import com.ralnevan.android.jp.widget.JPBalanceButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.ui.PartialViewController;
import com.ralnevan.android.utils.CallbackRegistry;

import app.jp.login.DashboardLauncher;
import app.jp.login.JpServerConfig;

import app.social.BillingResultHandler;
import app.social.DialogLauncher;

import java.util.HashMap;
import java.util.List;

public final class Service {

    public static interface OnPlayerInviterComplete {
        public void onInviteSent(List<String> invitees);
        public void onDismiss();
    }

    public static interface OnDialogComplete {
        public void onDismiss();
    }

    /**
     * Same call as showCommunityUI. The cast throws ClassCastException if the controller is not a
     * DashboardLauncher.
     */
    public static void launchPortalApp(final OnDialogComplete onComplete) {
        final DashboardLauncher launcher = (DashboardLauncher)Platform.getInstance().controller;
        launcher.showDashboard(onComplete, false);
    }

    /**
     * With virtual currency, a BillingResultHandler wrapping onComplete is kept in
     * DialogLauncher.billingObserver and subscribed to the billing result publisher before
     * checkOrphanedReceipt runs. This lets the handler see results that the check publishes.
     * Without virtual currency, the dashboard is opened directly.
     */
    public static void showBankUi(final OnDialogComplete onComplete) {
        if (RalnevanBillingRepository.isVirtualCurrency()) {
            DialogLauncher.billingObserver = new BillingResultHandler(onComplete);
            RalnevanBillingLifecycle.getInstance().billingResultPublisher.addObserver(DialogLauncher.billingObserver);
            RalnevanBillingLifecycle.getInstance().checkOrphanedReceipt();

        } else {
            DialogLauncher.openDashboard(onComplete);
        }
    }

    public static void showCommunityUI(final OnDialogComplete onComplete) {
        final DashboardLauncher launcher = (DashboardLauncher)Platform.getInstance().controller;
        launcher.showDashboard(onComplete, false);
    }

    /**
     * A null userId is sent as "". On an SDKException the caller still gets onDismiss, so a
     * completion callback always follows, unless onComplete is null.
     */
    public static void openUserProfile(String userId, final OnDialogComplete onComplete) {
        try {
            userId = userId != null ? userId : "";
            Platform.getInstance().openDashboardUrl(userId, onComplete);
        } catch (final SDKException e) {
            Log.e("JPService", "openUserPrafile() failure.", e);
            if(onComplete != null) onComplete.onDismiss();
        }
    }

    /**
     * A null region is replaced by an empty Rect. The server config lookup acts only as a check:
     * when it throws an SDKException the method returns null, so callers must handle null. The
     * cast also throws ClassCastException when the config is not a JpServerConfig.
     */
    public static BalanceButton getBalanceButton(Rect gravityRegion) {
        if(gravityRegion == null){
            gravityRegion = new Rect();
        }

        try {
            // fails when the server configuration is not available
            JpServerConfig serverConfig = (JpServerConfig)ServerConfig.getInstance();
        } catch (final SDKException e) {
            Log.e("JPService", "getBalanceButton error:", e);
            return null;
        }
        Activity activity = ActivityStorage.getInstance().defaultActivity;
        //set layout
        JPBalanceButton balanceButton = new JPBalanceButton(activity);
        balanceButton.initialize(gravityRegion);

        return balanceButton;
    }

    /**
     * Same config check and null return as the Rect overload, but the button is placed at the
     * given left and top instead of a gravity region.
     */
    public static BalanceButton getBalanceButton(int left, int top) {
        try {
            // fails when the server configuration is not available
            JpServerConfig serverConfig = (JpServerConfig)ServerConfig.getInstance();
        } catch (final SDKException e) {
            Log.e("JPService", "getBalanceButton error:", e);
            return null;
        }
        Activity activity = ActivityStorage.getInstance().defaultActivity;
        //set layout
        JPBalanceButton balanceButton = new JPBalanceButton(activity);
        balanceButton.initialize(left, top);

        return balanceButton;
    }

    /**
     * Null texts are replaced by "" before they are captured for the UI thread. The view is shown
     * later through runOnUiThread, so this method returns before the inviter appears.
     */
    public static void openPlayerInviter(String defaultMessage, String invitationPictureUrl, final OnPlayerInviterComplete onComplete) {
        final String defaultMessageFinal = defaultMessage != null ? defaultMessage : "";
        final String invitationPictureUrlFinal = invitationPictureUrl != null ? invitationPictureUrl : "";

        final Activity activity = ActivityStorage.getInstance().defaultActivity;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The callback is registered so the partial view can find it by id later. If show
                // fails, the registry entry is removed and onDismiss is called directly.
                final int completeId = CallbackRegistry.getInstance().push(onComplete);
                PartialViewController partialViewController = PartialViewController.getInstance();
                // These two context entries pass the defaulted message and picture URL to the
                // PlayerInviter view.
                HashMap<String, Object> context = new HashMap<String, Object>();
                context.put("defaultMessage", defaultMessageFinal);
                context.put("invitationPictureUrl", invitationPictureUrlFinal);
                try {
                    partialViewController.show(PartialViewController.PartialViewType.PlayerInviter, completeId, context);
                } catch (final SDKException e) {
                    e.printStackTrace();
                    CallbackRegistry.getInstance().pop(Integer.toString(completeId));
                    if(onComplete != null) {
                        onComplete.onDismiss();
                    }
                }
            }
        });
    }
}
