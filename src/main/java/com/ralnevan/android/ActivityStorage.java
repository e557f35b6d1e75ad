/*
 * Records a lifecycle state for each activity and checks every reported change against a fixed
 * table of allowed predecessor states. changeState is the only method here that writes
 * per-activity state. The has* queries scan the stored states to answer whether any activity is
 * alive, visible or resumed. A listener list is kept alongside, and both listener methods lock on
 * the storage object. A static instance field gives shared access to one storage object.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityStorage {
    /**
     * Shared storage read by getInstance and isInitialized, which both treat null as not yet set
     * up.
     */
    public static ActivityStorage instance = null;

    /**
     * Keyed by activity.hashCode() rather than the Activity itself, so no activity reference is
     * held here. A missing key is treated as State.NULL.
     */
    public final HashMap<Integer, State> stateByActivity = new HashMap<Integer, State>();
    /**
     * Maps each target state to the states it may be entered from, and changeState checks against
     * it. NULL has no entry because it is never a target.
     */
    public final HashMap<State, State[]> transitions = new HashMap<State, State[]>();
    /**
     * Accessed only inside synchronized methods, so changes and copies happen under the storage
     * object's lock.
     */
    public final ArrayList<ActivityListener> listeners = new ArrayList<ActivityListener>();

    public interface ActivityListener {
        void onCreate(Activity activity);
        void onStart(Activity activity);
        void onRestart(Activity activity);
        void onResume(Activity activity);
        void onPause(Activity activity);
        void onStop(Activity activity);
        void onDestroy(Activity activity);
        void onFrontActivityChanged(Activity activity);
        void onShowFirst(Activity activity);
        void onRestartFirst(Activity activity);
        void onHideAll(Activity activity);
        void onDestroyAll(Activity activity);
        void onStopAll(Activity activity);
    }

    /**
     * Empty implementations let a caller subclass this and override only the callbacks it needs.
     */
    public static class NoOpActivityListener implements ActivityListener {
        @Override public void onCreate(Activity activity) { }
        @Override public void onStart(Activity activity) { }
        @Override public void onRestart(Activity activity) { }
        @Override public void onResume(Activity activity) { }
        @Override public void onPause(Activity activity) { }
        @Override public void onStop(Activity activity) { }
        @Override public void onDestroy(Activity activity) { }
        @Override public void onFrontActivityChanged(Activity activity) { }
        @Override public void onShowFirst(Activity activity) { }
        @Override public void onRestartFirst(Activity activity) { }
        @Override public void onHideAll(Activity activity) { }
        @Override public void onDestroyAll(Activity activity) { }
        @Override public void onStopAll(Activity activity) { }
    }

    public Activity defaultActivity;
    public Activity frontActivity;

    public Activity lastActivity = null;

    public Activity getDefaultActivity() {
        return defaultActivity;
    }

    /**
     * Returns the front activity while one is set, otherwise the default, which may itself be
     * null.
     */
    public Activity getActiveActivity() {
        return frontActivity == null ? defaultActivity : frontActivity;
    }

    public boolean hasAliveActivities() {
        for (State state : stateByActivity.values()) {
            if (state != State.DESTROYED) return true;
        }
        return false;
    }

    /**
     * Counts any state other than STOPPED or DESTROYED, so a PAUSED or RESTARTED activity still
     * makes this true.
     */
    public boolean hasActiveActivities() {
        for (State state : stateByActivity.values()) {
            if (state != State.STOPPED && state != State.DESTROYED) return true;
        }
        return false;
    }

    public boolean hasResumedActivity() {
        for (State state : stateByActivity.values()) {
            if (state == State.RESUMED) return true;
        }
        return false;
    }


    /**
     * Encodes the Android lifecycle order. For example, CREATED may follow NULL (a first report)
     * or DESTROYED, and STARTED may follow CREATED or RESTARTED.
     */
    public ActivityStorage() {
        transitions.put(State.CREATED, new State[] { State.NULL, State.DESTROYED });
        transitions.put(State.STARTED, new State[] { State.CREATED, State.RESTARTED });
        transitions.put(State.RESUMED, new State[] { State.STARTED, State.PAUSED });
        transitions.put(State.PAUSED, new State[] { State.RESUMED });
        transitions.put(State.STOPPED, new State[] { State.PAUSED });
        transitions.put(State.RESTARTED, new State[] { State.STOPPED });
        transitions.put(State.DESTROYED, new State[] { State.STOPPED });
    }

    public static ActivityStorage getInstance() {
        if (instance == null) {
            // The new exception is only logged to capture the caller's stack trace. Null is still
            // returned.
            Log.w("ActivityStateManager", "ActivityStorage's instance is not created yet.", new IllegalStateException());
        }
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Returns a copy so callers can iterate it while other threads add listeners.
     */
    public final synchronized List<ActivityListener> getListeners() {
        return new ArrayList<ActivityListener>(listeners);
    }

    public synchronized void addListener(ActivityListener listener) {
        // Duplicates are detected with equals through contains, so a listener equal to one already
        // added is logged and dropped.
        if (listeners.contains(listener)) {
            Log.w("ActivityStateManager", "Ignoring duplicated listener registration.");
        } else {
            listeners.add(listener);
        }
    }

    /**
     * The checks below only log warnings, and the new state is stored whatever they find.
     */
    public final synchronized void changeState(Activity activity, State state) {
        State oldState = stateByActivity.get(activity.hashCode());
        if (oldState == null) oldState = State.NULL;

        if (state == State.CREATED) {
            if (oldState != State.NULL) {
                Log.w("ActivityStateManager", "This activity is already registered:" + activity + ":" + oldState.name());
            }
        } else {
            if (oldState == State.NULL) {
                Log.w("ActivityStateManager", "This activity is not registered yet:" + activity);
                Log.e("ActivityStateManager", "PLEASE CALL Ralnevan.onCreate() at Activity.onCreate().");
            }
        }

        boolean isValid = false;
        // Example: STOPPED → RESUMED fails because RESUMED's list is {STARTED, PAUSED}, so it logs
        // "Invalid state changing" yet the change is still recorded.
        for (State validOldState : transitions.get(state)) {
            if (oldState == validOldState) {
                isValid = true;
                break;
            }
        }
        if (!isValid) {
            Log.w("ActivityStateManager", "Invalid state changing:"
                    + activity + ":"+ oldState.name() + " -> " + state.name());
        }

        // Written even after a warning, so the map always reflects the latest reported state.
        stateByActivity.put(activity.hashCode(), state);
    }


    /**
     * NULL stands for an activity with no recorded state.
     */
    public enum State {
        CREATED,
        STARTED,
        RESUMED,
        PAUSED,
        STOPPED,
        RESTARTED,
        DESTROYED,
        NULL,
    }
}
