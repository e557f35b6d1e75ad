/*
 * Holds the SDK's static entry point: callback interfaces, enums for region, server mode, market
 * and user grade, and the methods host code calls. initialize creates fresh Platform and
 * ActivityStorage singletons, runs platform setup on the UI thread and waits for it, then starts
 * analytics and remote logging. The host must forward each Activity lifecycle callback to the
 * matching on* method. These record the activity's state in ActivityStorage, pass the event to its
 * listeners, and drive login, web dialog, analytics and billing work. Platform listeners are kept
 * per activity under the Platform instance's lock and are dropped when that activity stops.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.CookieSyncManager;

import app.analytics.EventBuffer;
import app.analytics.HeartbeatController;
import app.core.RemoteLogger;
import app.jp.login.CommunityButtonController;
import app.jp.login.JpServerConfig;
import app.jp.login.WebDialog;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.ralnevan.android.analytics.EventReporter;
import com.ralnevan.android.fcm.RemoteNotificationController;
import com.ralnevan.android.iab.RalnevanBillingLifecycle;
import com.ralnevan.android.iab.PurchasedItem;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.ui.PartialViewController;
import com.ralnevan.android.utils.CallbackRegistry;

import sdk.SdkConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class Ralnevan {
    /**
     * Callbacks registered for one Activity through addPlatformListener; the whole set for that
     * activity is discarded in onStop.
     */
    public static interface PlatformListener {
        /*
         * Fired when the SDK cancels the login operation
         */
        public abstract void onLoginCancel();

        /*
         * Fired when the SDK completes it's login operation
         */
        public abstract void onLoginComplete(String username);

        /*
         * Fired when the SDK reports an error during the login operation
         * 
         * @param error The error that occurred
         */
        public abstract void onLoginError(Error error);

        /*
         * Fired when the SDK requires a login
         */
        public abstract void onLoginRequired();

        /*
         * Fired when the splash screen is completed
         */
        public abstract void onSplashComplete();
    }

    /**
     * showLogoutDialog calls onCancel itself when the SDK is not ready or logout throws
     * SDKException; otherwise the callback is handed to LoginController.logout.
     */
    public static interface OnLogoutComplete {
        public abstract void onCancel();

        /*
         * Fired when the SDK completes it's logout operation
         */
        public abstract void onSuccess();
    }

    public static interface OnUpgradeDialogComplete {
        public abstract void onDismiss();
    }

    public static interface OnNicknameRegistrationComplete {
        public abstract void onSuccess(boolean success);
    }

    public static interface InAppBillingListener {
        public abstract void onPurchaseSucceeded(PurchasedItem item);
    }

    /**
     * JP is the only constant, so every lookup below resolves to it, logging an error when the
     * input does not match.
     */
    public static enum Region {
        JP;

        public String toString() {
            return "JP";
        }

        /**
         * Matches against ordinals, so only 0 matches; any other code, such as 1 or -1, logs an
         * error and still returns JP.
         */
        public static Region fromInt(int code) {
            for (final Region region : values()) {
                if (code == region.ordinal()) {
                    return region;
                }
            }

            Log.e("Ralnevan", "unknown region:" + code);

            return JP;
        }

        /**
         * Compares against toString(), so only the exact, case-sensitive string "JP" matches; "jp"
         * logs an error and falls back to JP.
         */
        public static Region fromString(String region) {
            for (final Region mode : values()) {
                if (region.equals(mode.toString())) {
                    return mode;
                }
            }

            Log.e("Ralnevan", "unknown region:" + region);

            return JP;
        }

    }

    /*
     * Specifies mode to run various Ralnevan service such as production, sandbox, dev, etc.
     */
    public static enum ServerMode {
        SANDBOX,
        PRODUCTION,
        UNKNOWN,
        RESERVED0,
        RESERVED1,
        RESERVED2,
        RESERVED3,
        RESERVED4,
        RESERVED5,
        RESERVED6,
        ;

        /**
         * Maps SANDBOX to 0, PRODUCTION to 1 and RESERVED0 through RESERVED6 to 2 through 8;
         * UNKNOWN reaches the default branch and gives -1.
         */
        public int toInt() {
            switch (this) {
            case SANDBOX:
                return 0;

            case PRODUCTION:
                return 1;

            case RESERVED0:
                return 2;

            case RESERVED1:
                return 3;

            case RESERVED2:
                return 4;

            case RESERVED3:
                return 5;

            case RESERVED4:
                return 6;

            case RESERVED5:
                return 7;

            case RESERVED6:
                return 8;

            default:
                return -1;
            }
        }

        /**
         * Inverts toInt. UNKNOWN sits at ordinal 2, so each reserved entry's ordinal is one more
         * than its code, hence the -1: RESERVED0 has ordinal 3 and fromInt(2) returns it. Codes
         * with no match, such as -1 or 9, log a warning and give UNKNOWN.
         */
        public static ServerMode fromInt(int mode) {

            if (mode == SANDBOX.ordinal()) {
                return SANDBOX;
            }
            if (mode == PRODUCTION.ordinal()) {
                return PRODUCTION;
            }
            if (mode == RESERVED0.ordinal() - 1) {
                return RESERVED0;
            }
            if (mode == RESERVED1.ordinal() - 1) {
                return RESERVED1;
            }
            if (mode == RESERVED2.ordinal() - 1) {
                return RESERVED2;
            }
            if (mode == RESERVED3.ordinal() - 1) {
                return RESERVED3;
            }
            if (mode == RESERVED4.ordinal() - 1) {
                return RESERVED4;
            }
            if (mode == RESERVED5.ordinal() - 1) {
                return RESERVED5;
            }
            if (mode == RESERVED6.ordinal() - 1) {
                return RESERVED6;
            }

            Log.w("Ralnevan", "unknown server mode:" + mode);

            return UNKNOWN;
        }
    }

    public static enum MarketCode {
        RALNEVAN,
        GOOGLE_ANDROID_MARKET;

        /**
         * GOOGLE_ANDROID_MARKET gives "amkt" and RALNEVAN gives "mbga", the same strings
         * fromString accepts.
         */
        public String toString() {
            if (this == GOOGLE_ANDROID_MARKET) {
                return "amkt";
            } else {
                return "mbga";
            }
        }

        /**
         * Short form: "am" for GOOGLE_ANDROID_MARKET and "dena" for RALNEVAN; fromString does not
         * accept these.
         */
        public String toShortString() {
            if (this == GOOGLE_ANDROID_MARKET) {
                return "am";
            } else {
                return "dena";
            }

        }

        /**
         * Null, empty or whitespace-only input yields RALNEVAN. Matching is case-insensitive and
         * ignores surrounding whitespace, so " AMKT " gives GOOGLE_ANDROID_MARKET.
         */
        public static MarketCode fromString(String marketCodeStr) {

            if (marketCodeStr == null || marketCodeStr.trim().length() == 0) {
                return RALNEVAN;
            }

            // Locale.US keeps the lowercasing the same whatever the device locale is.
            final String normalized = marketCodeStr.trim().toLowerCase(Locale.US);

            if (normalized.equals("amkt")) {
                return GOOGLE_ANDROID_MARKET;
            }
            if (normalized.equals("mbga")) {
                return RALNEVAN;
            }

            // A non-blank value that matches neither code logs a warning and defaults to RALNEVAN.
            Log.w("Ralnevan", "unknown market code:" + marketCodeStr);

            return RALNEVAN;

        }
    }

    public static enum TargetUserGrade {
        DEFAULT,
        GRADE2,
        GRADE3;

        @Override
        public String toString() {
            // DEFAULT and GRADE3 both give "3" and only GRADE2 gives "2"; the switch covers all
            // three constants, so the default branch is only a fallback.
            switch (this) {
            case GRADE2:
                return "2";
            case DEFAULT:
            case GRADE3:
                return "3";
            default:
                Log.e("Ralnevan", "unknown grade:" + this);
                return "3";
            }
        }
    }

    /**
     * Logs and ignores the call when Platform has not been created. A null listener throws
     * IllegalArgumentException, but only after that check passes.
     */
    public static void addPlatformListener(Activity activity, PlatformListener listener) {
        if (!Platform.isCreated()) {
            Log.e("Ralnevan", "addPlatformListener()", new SDKException("Ralnevan system is not initialized."));
            return;
        }

        final Platform system = Platform.getInstance();
        // In this class, every access to listenersByActivity holds the Platform instance's lock,
        // so adds, removes and the onStop cleanup do not interleave.
        synchronized (system) {
            if (listener == null) {
                throw new IllegalArgumentException("listener is null.");
            }
            Set<PlatformListener> listeners = system.listenersByActivity.get(activity);
            // Each activity's set is created lazily on its first registration.
            if (listeners == null) {
                listeners = new HashSet<PlatformListener>();
                system.listenersByActivity.put(activity, listeners);
            }

            // Adding the same listener twice for one activity logs a warning and keeps one entry.
            if (listeners.contains(listener)) {
                Log.w("Platform", "Skipping duplicated addPlatformListener(" + activity + ", " + listener);
            } else {
                listeners.add(listener);
            }
        }
    }

    /**
     * Unlike most methods here, throws IllegalStateException instead of logging when
     * ActivityStorage has not been created.
     */
    public static void checkLoginStatus() {
        if (!ActivityStorage.isInitialized()) {
            throw new IllegalStateException("Ralnevan system is not initialized");
        } else {
            // defaultActivity is whichever activity was last passed to pushActivity or
            // setCurrentActivity, including through onResume. With none set, nothing is posted and
            // only an error is logged.
            final Activity currentActivity = ActivityStorage.getInstance().defaultActivity;
            if (currentActivity != null) {
                // Make sure we run the login check on the UI thread
                currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            final LoginController con = LoginController.getInstance();
                            con.login();
                        } catch (final SDKException e) {
                            Log.e("Ralnevan", "Ralnevan.checkLoginStatus() failure.", e);
                        }
                    }
                });
            } else {
                Log.e("Ralnevan", "Ralnevan.checkLoginStatus() failure.");
            }
        }
    }

    /**
     * Returns null with a warning before initialize; afterwards returns the same defaultActivity
     * that checkLoginStatus uses.
     */
    public static Context getCurrentActivity() {
        if (!ActivityStorage.isInitialized()) {
            Log.w("Ralnevan", "getCurrentActivity()", new SDKException("Ralnevan system is not initialized."));
            return null;
        }

        return ActivityStorage.getInstance().defaultActivity;
    }

    /**
     * Returns null, not a default code, when Platform has not been created.
     */
    public static MarketCode getMarketCode() {

        if (!Platform.isCreated()) {
            Log.w("Ralnevan", "getMarketCode()", new SDKException("Ralnevan system is not initialized."));
            return null;
        }

        return Platform.getInstance().marketCode;
    }

    /**
     * Returns null when Platform has not been created, even though the version comes from
     * SdkConfig.
     */
    public static String getSdkVersion() {
        if (!Platform.isCreated()) {
            Log.w("Ralnevan", "getSdkVersion()", new SDKException("Ralnevan system is not initialized."));
            return null;
        }
        return SdkConfig.getSdkVersion();
    }

    /*
     * Hides the splash screen.
     */
    public static void hideSplashScreen() {
        // Casts the login controller to JPLoginController, makes the splash view invisible without
        // removing it, and resets the splash state to 0.
        try {
            final LoginController con = LoginController.getInstance();
            final JPLoginController.SplashScreen splashScreen = ((JPLoginController) con).splashScreen;
            if (splashScreen != null) {
                final View view = splashScreen.view;
                if (view != null) {
                    view.setVisibility(View.INVISIBLE);
                }
                splashScreen.state = 0;
            }
        } catch (final SDKException e) {
            Log.e("Ralnevan", "Ralnevan.hideSplashScreen failure.", e);
        }
    }

    /*
     * Initializes the Ralnevan system
     * 
     * @param region The region in which we are running. Only JP is supported right now
     * 
     * @param mode The ServerMode in which we want to run (Production, Sandbox)
     * 
     * @activity The master activity / entry point
     */
    public static void initialize(Region region,
            ServerMode mode,
            String consumerKey,
            String secretKey,
            String fcmSenderId,
            Activity activity) {
        // Delegates with isActivityStarted set to true; UnityProxy.initialize passes false.
        initialize(region, mode, consumerKey, secretKey, fcmSenderId, activity, true);
    }

    /*
     * Returns true if Ralnevan is ready to use.
     */
    public static boolean isInitialized() {
        // Being created is not enough: Platform's ready flag must also be set.
        return Platform.isCreated() && Platform.getInstance().ready;
    }

    /*
     * Returns true if the root Activity is paused.
     */
    public static boolean isRootActivityPaused() {
        // Reads ActivityStorage directly, without the initialization check the lifecycle methods
        // make.
        return !ActivityStorage.getInstance().hasResumedActivity();
    }

    /*
     * Notify the specified Activity have created.
     */
    public static void onCreate(Activity activity) {
        // Every on* lifecycle method returns with a logged error when initialize has not yet
        // created ActivityStorage, so events sent earlier are ignored.
        if (!ActivityStorage.isInitialized()) {
            Log.e("Ralnevan", "onCreate()", new SDKException("Ralnevan system is not initialized."));
            return;
        }

        final ActivityStorage stor = ActivityStorage.getInstance();
        // The state is recorded before listeners are notified, so listeners querying
        // ActivityStorage see this activity as created.
        stor.changeState(activity, ActivityStorage.State.CREATED);

        for (ActivityStorage.ActivityListener listener : stor.getListeners()) {
            listener.onCreate(activity);
        }
    }

    /*
     * Notify the specified Activity have destroyed.
     */
    public static void onDestroy(Activity activity) {
        if (!ActivityStorage.isInitialized()) {
            Log.e("Ralnevan", "onDestroy()", new SDKException("Ralnevan system is not initialized."));
            return;
        }

        final ActivityStorage stor = ActivityStorage.getInstance();
        stor.changeState(activity, ActivityStorage.State.DESTROYED);

        final List<ActivityStorage.ActivityListener> listeners = stor.getListeners();
        // The state change comes first so hasAliveActivities already counts this activity as
        // destroyed; onDestroyAll then fires before the per-activity onDestroy.
        if (!stor.hasAliveActivities()) {
            for (ActivityStorage.ActivityListener listener : listeners) {
                listener.onDestroyAll(activity);
            }
        }

        for (ActivityStorage.ActivityListener listener : listeners) {
            listener.onDestroy(activity);
        }
        // The state entry, keyed by the activity's hashCode, is removed only after every listener
        // has seen the destroy.
        stor.stateByActivity.remove(activity.hashCode());

        // Any activity's destruction dismisses a showing partial view, not only the activity that
        // opened it.
        if (PartialViewController.getInstance().isShowing()) {
            PartialViewController.getInstance().dismiss();
        }
    }

    /*
     * Notify the specified Activity have paused.
     */
    public static void onPause(Activity activity) {
        if (!ActivityStorage.isInitialized()) {
            Log.e("Ralnevan", "onPause()", new SDKException("Ralnevan system is not initialized."));
            return;
        }

        final ActivityStorage stor = ActivityStorage.getInstance();
        stor.changeState(activity, ActivityStorage.State.PAUSED);

        final List<ActivityStorage.ActivityListener> listeners = stor.getListeners();
        // onHideAll fires only when this pause leaves no resumed activity, such as when the app
        // goes to the background.
        if (!stor.hasResumedActivity()) {
            for (ActivityStorage.ActivityListener listener : listeners) {
                listener.onHideAll(activity);
            }
        }

        for (ActivityStorage.ActivityListener listener : listeners) {
            listener.onPause(activity);
        }

        // ** APP ANALYTIXS **
        // Flush events
        if (HeartbeatController.getInstance() != null) {
            // Buffered analytics events are flushed on pause only when a heartbeat controller
            // exists, which initialize registers only when the server config supplies an analytics
            // URL.
            if (EventReporter.isInitialized()) {
                if (EventReporter.instance == null) {
                    Log.w("EventReporter", "EventReporter's instance is not created yet.", new IllegalStateException());
                }
                final EventBuffer buffer = EventReporter.instance.buffer;
                if (buffer != null) {
                    buffer.flush();
                }
            }
        }
        // ** APP ANALYTIXS **

        try {
            // Any SDKException from the login or web dialog controller here is logged without its
            // stack trace, and the pause itself still completes.
            LoginController.getInstance().onLoginStarted();

            // Casts the controller to the app.jp.login WebDialogController. If a dialog and web
            // client exist, the loading indicator is hidden, the pending timeout cancelled, the
            // timeout set to 0 and restart on page finish turned off.
            final WebDialog webDialog = ((app.jp.login.WebDialogController) WebDialogController.getInstance()).dialog;
            if (webDialog != null) {
                final WebDialog.WebClient webClient = webDialog.webClient;
                if (webClient != null) {
                    webClient.hideLoading();
                    webClient.cancelTimeout();
                    webClient.loadTimeoutMillis = 0;
                    webClient.restartTimeoutOnFinish = false;
                }
            }
        } catch (SDKException e) {
            Log.e("Ralnevan", "Ralnevan.onPause() failure.");
        }

    }

    /*
     * Notify the specified Activity have restarted.
     */
    public static void onRestart(Activity activity) {
        if (!ActivityStorage.isInitialized()) {
            Log.e("Ralnevan", "onRestart()", new SDKException("Ralnevan system is not initialized."));
            return;
        }

        final ActivityStorage stor = ActivityStorage.getInstance();
        stor.changeState(activity, ActivityStorage.State.RESTARTED);

        final List<ActivityStorage.ActivityListener> listeners = stor.getListeners();
        // onRestartFirst fires when no activity is currently resumed, which is the case when
        // coming back from the background.
        if (!stor.hasResumedActivity()) {
            for (ActivityStorage.ActivityListener listener : listeners) {
                listener.onRestartFirst(activity);
            }
        }

        for (ActivityStorage.ActivityListener listener : listeners) {
            listener.onRestart(activity);
        }

        try {
            // The controller is fetched only so that an uninitialized login layer is logged; the
            // instance itself is not used.
            LoginController.getInstance();
        } catch (final SDKException e) {
            Log.e("JPPlatform", "LoginController is not ready.");
        }
    }

    /*
     * Notify the specified Activity have resumed.
     */
    public static void onResume(Activity activity) {
        if (!ActivityStorage.isInitialized()) {
            Log.e("Ralnevan", "onResume()", new SDKException("Ralnevan system is not initialized."));
            return;
        }

        final ActivityStorage stor = ActivityStorage.getInstance();
        // isFirst must be computed before changeState, since afterwards this activity itself
        // counts as resumed and the check would always be false.
        final boolean isFirst = !stor.hasResumedActivity();
        stor.changeState(activity, ActivityStorage.State.RESUMED);

        final List<ActivityStorage.ActivityListener> listeners = stor.getListeners();
        if (isFirst) {
            for (ActivityStorage.ActivityListener listener : listeners) {
                listener.onShowFirst(activity);
            }
        }
        // onFrontActivityChanged fires when the resumed activity differs from the last one. onStop
        // clears lastActivity once nothing is active, so resuming the same activity after a full
        // stop fires it again.
        if (stor.lastActivity != activity) {
            for (ActivityStorage.ActivityListener listener : listeners) {
                listener.onFrontActivityChanged(activity);
            }
        }
        stor.lastActivity = activity;
        for (ActivityStorage.ActivityListener listener : listeners) {
            listener.onResume(activity);
        }

        // Makes the resumed activity the default that getCurrentActivity, checkLoginStatus and
        // registerForRemoteNotification use.
        setCurrentActivity(activity);

        try {
            final LoginController con = LoginController.getInstance();
            // Lets the login controller handle any login result that arrived while the activity
            // was away.
            con.onLoginCallbackReceived();
        } catch (final SDKException e) {
            Log.e("Platform", "LoginController.onResume() failure.");
        }

        // バッジの状態を更新する
        try {
            // Runtime failures while refreshing the badge are swallowed, so the resume work after
            // it still runs.
            CommunityButtonController.getInstance().refreshBadge();
        } catch (final RuntimeException e) {
        }

        // ** APP ANALYTIXS **
        final HeartbeatController heartbeat = HeartbeatController.getInstance();
        if (heartbeat != null) {
            // The heartbeat is started on every resume when analytics was set up during
            // initialize.
            heartbeat.start();
        }
        // ** APP ANALYTIXS **

        // 消費トレードの削除
        RalnevanBillingLifecycle.getInstance().consumePurchasedProductIfNecessary();
    }

    /*
     * Notify the specified Activity have started.
     */
    public static void onStart(Activity activity) {
        if (!ActivityStorage.isInitialized()) {
            Log.e("Ralnevan", "onStart()", new SDKException("Ralnevan system is not initialized."));
            return;
        }

        final ActivityStorage stor = ActivityStorage.getInstance();
        // The state is recorded before the listeners are called, matching the other lifecycle
        // methods.
        stor.changeState(activity, ActivityStorage.State.STARTED);

        final List<ActivityStorage.ActivityListener> listeners = stor.getListeners();
        for (ActivityStorage.ActivityListener listener : listeners) {
            listener.onStart(activity);
        }
    }

    /*
     * Notify the specified Activity have stopped.
     */
    public static void onStop(Activity activity) {
        if (!ActivityStorage.isInitialized()) {
            Log.e("Ralnevan", "onStop()", new SDKException("Ralnevan system is not initialized."));
            return;
        }

        final ActivityStorage stor = ActivityStorage.getInstance();
        stor.changeState(activity, ActivityStorage.State.STOPPED);

        final List<ActivityStorage.ActivityListener> listeners = stor.getListeners();
        // onStopAll fires and lastActivity is cleared once this stop leaves no active activity.
        if (!stor.hasActiveActivities()) {
            for (ActivityStorage.ActivityListener listener : listeners) {
                listener.onStopAll(activity);
            }
            stor.lastActivity = null;
        }

        for (ActivityStorage.ActivityListener listener : listeners) {
            listener.onStop(activity);
        }

        // ** ACTIVITY REMOVE **
        // プラットフォームリスナーの登録情報から、対応するActivityのエントリを削除する
        final Platform system = Platform.getInstance();
        synchronized (system) {
            // Stopping an activity drops all of its platform listeners, so they must be added
            // again to keep receiving events after it restarts. A missing entry only logs a
            // warning.
            final Set<PlatformListener> removedListeners = system.listenersByActivity.remove(activity);
            if (removedListeners == null) {
                Log.w("Platform", "We could not find the activity to remove:" + activity);

            } else {
                for (final PlatformListener listener : removedListeners) {
                    Objects.toString(listener);
                }
            }
        }
        // ** ACTIVITY REMOVE **
    }

    public static void pushActivity(Activity activity) {
        if (!ActivityStorage.isInitialized()) {
            Log.e("Ralnevan", "pushActivity()", new SDKException("Ralnevan system is not initialized."));
            return;
        }

        // Does the same as setCurrentActivity: both overwrite defaultActivity.
        ActivityStorage.getInstance().defaultActivity = activity;
    }

    /*
     * プッシュ通知の登録を行います
     */
    public static void registerForRemoteNotification() {
        // Uses the default, unnamed FirebaseApp.
        registerForRemoteNotification(false);
    }

    /**
     * 課金リスナーを除去する
     */
    public static void removeInAppBillingListener() {
        // Clears the single billing listener slot under the Platform lock; unlike the platform
        // listener methods, it makes no creation check first.
        final Platform system = Platform.getInstance();
        synchronized (system) {
            system.inAppBillingListener = null;
        }
    }

    /*
     * Remove a previously registered platform listener.
     * 
     * @param activity The activity for which you previously registered to receive events
     * 
     * @param listener The listener that you had previously registered
     */
    public static void removePlatformListener(Activity activity, PlatformListener listener) {
        if (!Platform.isCreated()) {
            Log.e("Ralnevan", "removePlatformListener()", new SDKException("Ralnevan system is not initialized."));
            return;
        }

        final Platform system = Platform.getInstance();
        synchronized (system) {
            try {
                // Removing from an unknown activity logs a warning; removing a listener that was
                // never added leaves the set unchanged.
                final Set<PlatformListener> listeners = system.listenersByActivity.get(activity);
                if (listeners == null) {
                    Log.w("Platform", "The activity(" + activity
                            + ") is not handled in Ralnevan Native SDK.");

                } else {
                    listeners.remove(listener);
                }
            } catch (final Exception e) {
                Log.e("Platform", "json serialize error:" + e.getMessage());
            }
        }
    }

    public static void setCurrentActivity(Activity activity) {
        if (!ActivityStorage.isInitialized()) {
            Log.e("Ralnevan", "setCurrentActivity()", new SDKException("Ralnevan system is not initialized."));
            return;
        }
        
        ActivityStorage.getInstance().defaultActivity = activity;
    }

    /**
     * 課金リスナーを設定する
     * 
     * @param listener 課金リスナー
     */
    public static void setInAppBillingListener(InAppBillingListener listener) {
        // Holds a single listener: each call replaces the previous one, and null is rejected with
        // IllegalArgumentException.
        final Platform system = Platform.getInstance();
        synchronized (system) {
            if (listener == null) {
                throw new IllegalArgumentException("listener is null.");
            }
            system.inAppBillingListener = listener;
        }
    }

    public static void showLoginDialog() {
        // Shorthand for showLoginDialog(false).
        showLoginDialog(false);
    }

    /*
     * Public methods
     */
    public static void showLogoutDialog(final OnLogoutComplete callback) {
        // A null callback is allowed; when one is given, onCancel reports both the not-ready case
        // and a logout failure.
        if (!isInitialized()) {
            Log.e("Ralnevan", "Ralnevan system is not ready.");
            // onCancel is called on logout failure
            // if callback is not null
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }
        try {
            final LoginController con = LoginController.getInstance();
            con.logout(callback);
        } catch (final SDKException e) {
            // onCancel is called on logout failure
            // if callback is not null
            Log.e("Ralnevan", "Ralnevan logout failure.", e);
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    public static void showNicknameRegistrationDialog(String defaultNickname, final OnNicknameRegistrationComplete callback) {
        try {
            // On failure only a log entry is written and the callback is not invoked.
            WebDialogController.getInstance().showNicknameRegistration(defaultNickname, callback);
        } catch (final SDKException e) {
            Log.e("Ralnevan", "showNicknameRegistrationDialog() failure.", e);
        }
    }

    /*
     * Public methods
     */
    public static void showLoginDialog(boolean isError) {
        try {
            final LoginController con = LoginController.getInstance();
            // The isError flag is passed straight to setLoggedIn; a failure is logged and nothing
            // is shown.
            con.setLoggedIn(isError);
        } catch (final SDKException e) {
            Log.e("Ralnevan", "showLoginDialog() failure.", e);
        }
    }

    /**
     * Kept as a no-op entry point.
     */
    public static void tick() {
        // 使用されていないため、ここでは何もしない
    }

    public static void initialize(Region region, ServerMode mode, String consumerKey, String secretKey, String fcmSenderId, Activity activity,
            boolean isActivityStarted) {

        // A repeated call only logs this warning. Execution continues, and both singletons below
        // are replaced with fresh instances.
        if (Platform.isCreated() && Platform.getInstance().initStarted) {
            Log.w("Ralnevan", "You cannot call Ralnevan.initialize() twice.");
        }

        // Both singletons are created first because every later step, including pushActivity,
        // checks for them.
        Platform.instance = new Platform();
        ActivityStorage.instance = new ActivityStorage();

        // Runs after ActivityStorage exists; otherwise pushActivity would log an error and leave
        // no default activity.
        pushActivity(activity);

        // WebKit系の初期化 (BEGIN)

        CookieSyncManager.createInstance(activity
                .getApplication()
                .getApplicationContext());

        // The callback registry must exist before openUpgradeDialog pushes callbacks into it.
        CallbackRegistry.createInstance();

        // WebKit系の初期化 (END)

        // Java系の基盤システムの初期化をする

        SdkConfig.initialize();

        // Androidのプラットフォーム系の初期化をする

        final Platform system = Platform.getInstance();

        // UIスレッドで初期化を行い、完了するまで待つ
        try {
            // Platform setup is posted to the UI thread along with a latch of count 1.
            final CountDownLatch latch = new CountDownLatch(1);
            activity.runOnUiThread(new PlatformInitializer(system, activity, fcmSenderId, region, mode, consumerKey,
                    secretKey, isActivityStarted, latch));
            // Blocks this thread until the latch handed to PlatformInitializer is counted down. An
            // interrupt prints the stack trace and initialization carries on without waiting.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        final Platform platform = Platform.getInstance();

        // ** APP ANALYTIXS **
        try {
            // Analytics starts only when the server config supplies a non-empty URL; if the
            // config is missing, setup is skipped after the stack trace is printed.
            final String analyticsUrl = ((JpServerConfig) ServerConfig.getInstance()).analyticsUrl;
            if (analyticsUrl != null && analyticsUrl.length() > 0) {
                final Context applicationContext = platform.activity.getApplicationContext();
                EventReporter.instance = new EventReporter(applicationContext, analyticsUrl);
                HeartbeatController.register(activity);
                HeartbeatController.getInstance().start();
            }
        } catch (SDKException e) {
            e.printStackTrace();
        }

        // リモート・ロガーの有効化
        RemoteLogger.instance = new RemoteLogger();

        // Notifications held by NotificationCenter are cleared at the end of every initialization.
        NotificationCenter.clearAll();
    }

    public static void openUpgradeDialog(TargetUserGrade grade, final OnUpgradeDialogComplete callback) {
        // A null grade opens nothing; the callback is still dismissed so the caller is not left
        // waiting, and a null callback is only logged.
        if (grade == null) {
            Log.e("Ralnevan", "Target user grade is empty");
            if (callback != null) {
                callback.onDismiss();
            } else {
                // NOTE:ログに出力するのみ
                Log.e("Ralnevan", "callback is empty");
            }
            return;
        }
        CallbackRegistry callbacks = CallbackRegistry.getInstance();
        // The registry returns an id for the callback. The partial view receives only this id, not
        // the callback object.
        int id = callbacks.push(callback);

        Log.i("Ralnevan", "Now callback " + id + " is pushed");

        PartialViewController controller = PartialViewController.getInstance();
        HashMap<String, Object> additionalParams = new HashMap<String, Object>();
        // The grade is stored as the enum itself, not its "2"/"3" string.
        additionalParams.put("targetGrade", grade);
        try {
            controller.show(PartialViewController.PartialViewType.UpgradeUser, id, additionalParams);
        } catch (SDKException e) {
            e.printStackTrace();
            // If showing the view fails, the callback is dismissed immediately, since the view
            // that would report back never opened.
            if (callback != null) {
                callback.onDismiss();
            }
        }
    }

    public static void registerForRemoteNotification(boolean isNamedApp) {
        if (!Platform.isCreated()) {
            Log.e("Ralnevan", "registerForRemoteNotification()",
                    new SDKException("Ralnevan system is not initialized."));
            return;
        }

        final Activity defaultActivity = ActivityStorage.getInstance().defaultActivity;
        // The sender id obtained from Platform.getFcmSenderId is set as the FirebaseOptions
        // application id.
        String fcmSenderId = Platform.getFcmSenderId(defaultActivity.getApplicationContext());
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId(fcmSenderId)
                .build();

        // The default FirebaseApp is initialized only when no FirebaseApp exists yet, so an app
        // already set up by the host is reused.
        if (!isNamedApp) {
            if (FirebaseApp.getApps(defaultActivity.getApplicationContext()).isEmpty()) {
                FirebaseApp.initializeApp(defaultActivity.getApplicationContext(), options);
            }
        } else {
            boolean isRegistered = false;
            // The named app is "<package name>.mbga_fcm" and is initialized only if no existing
            // app has that name.
            String appName = defaultActivity.getPackageName() + ".mbga_fcm";
            if (!FirebaseApp.getApps(defaultActivity).isEmpty()) {
                for (FirebaseApp app : FirebaseApp.getApps(defaultActivity)) {
                    if (appName.equals(app.getName())) {
                        isRegistered = true;
                    }
                }
            }
            if (!isRegistered) {
                FirebaseApp.initializeApp(defaultActivity.getApplicationContext(), options, appName);
            }
        }

        // Once Firebase is set up, the notification permission is checked, remote notifications
        // are enabled and a token update is started asynchronously, in that order.
        RemoteNotificationController.checkPostNotificationPermission(defaultActivity);
        RemoteNotificationController.useRemoteNotification(defaultActivity.getApplicationContext());
        RemoteNotificationController.updateDeviceRegistrationTokenAsync(defaultActivity.getApplicationContext());
    }

    /**
     * Deprecated メソッド
     */
    public static void registerResources(int gameIcon, int friendIcon, int galleryButton, int helpButton) {
        // Only logs a warning; the resource ids are ignored.
        Log.w("Ralnevan", "Ralnevan.registerResoures() was deprecated sinse SDK version 1.4.2.  This function is no longer necessary.");
    }

    /*
     * As of version 1.4.4 Ralnevan.registerTick has been deprecated
     */
    public static void registerTick() {
        // Only logs a warning; nothing is registered.
        Log.w("Ralnevan",
                "As of version 1.4.4, Ralnevan.registerTick() was deprecated.  This function is no longer supported.");
    }

}
