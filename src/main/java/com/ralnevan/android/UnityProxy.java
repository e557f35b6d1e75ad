/*
 * Thin static bridge for a Unity host: each method forwards to Ralnevan, LoginController,
 * BalanceController or Platform, catching and logging the controller errors each call may raise
 * instead of letting them reach the caller.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.util.Log;

import app.jp.login.BalanceController;

import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.BalanceButton;

public class UnityProxy {
    /**
     * Adds the button to the BalanceController's list unless it is already there, so repeated
     * calls do not register duplicates; an IllegalStateException from getInstance is logged as not
     * ready.
     */
    public static void addBalanceButton(BalanceButton button) {
        try {
            BalanceController balanceCon = BalanceController.getInstance();
            if (!balanceCon.buttons.contains(button)) {
                balanceCon.buttons.add(button);
            }
        } catch (IllegalStateException e) {
            Log.e("UnityProxy", "Ralnevan system is not ready.");
        }
    }

    /**
     * ログインダイアログを非表示にします。
     */
    public static void dismissLoginDialog() {
        // Casts the login controller to JPLoginController; an SDKException when it is not
        // available is logged.
        try {
            ((JPLoginController) LoginController.getInstance()).hideLoginDialog();
        } catch (SDKException e) {
            Log.e("UnityProxy", "Could not dismiss login dialog", e);
        }
    }

    public static void initialize(Ralnevan.Region region, Ralnevan.ServerMode mode, String consumerKey, String secretKey,
            String fcmSenderId, Activity activity) {
        // Passes false for isActivityStarted, unlike Ralnevan.initialize(), which passes true.
        Ralnevan.initialize(region, mode, consumerKey, secretKey, fcmSenderId, activity, false);
    }

    /**
     * ログインダイアログの表示に必要な情報を生成します。
     */
    public static void setupLoginDialog() {
        // Builds the dialogs against Ralnevan.getCurrentActivity(), so a current activity should
        // be set, by initialize or onResume, before this is called.
        try {
            ((JPLoginController) LoginController.getInstance()).initDialogs(Ralnevan.getCurrentActivity());
        } catch (SDKException e) {
            Log.e("UnityProxy", "Could not setup login dialog", e);
        }
    }

    /**
     * プッシュ通知の登録を行います。
     */
    public static void registerForRemoteNotification() {
        registerForRemoteNotification(false);
    }

    /**
     * プッシュ通知の登録を行います。
     * 
     * @param isNamedApp 名前付きのFirebaseAppを利用する場合にはtrue
     */
    public static void registerForRemoteNotification(boolean isNamedApp) {
        // The flag picks between the default FirebaseApp and the app named "<package
        // name>.mbga_fcm".
        Ralnevan.registerForRemoteNotification(isNamedApp);
    }

    /**
     * SDK側のスプラッシュ画面が閉じた時に呼ばれるコールバックです。
     */
    public static void onSplashComplete() {
        // Forwards the splash-complete event to Platform.notifySplashComplete.
        Platform system = Platform.getInstance();
        system.notifySplashComplete();
    }

    /**
     * ログインコントローラが保持している名前を返します。取得できない場合は空文字列を返します。
     */
    public static String GetvcNameStr() {
        String vcName;
        try {
            // Returns the controller's vcName as is, which may itself be null; the empty string is
            // used only when getInstance throws.
            vcName = LoginController.getInstance().vcName;
        } catch (SDKException e) {
            Log.e("UnityProxy", "Ralnevan is not initialized.");
            vcName = "";
        }
        return vcName;
    }
}
