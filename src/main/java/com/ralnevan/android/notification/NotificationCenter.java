/*
 * Keeps a list of observers and sends them integer-typed notifications, all on the main thread.
 * Every change to the list and every delivery is posted to a Handler on the main Looper, so the
 * list is only touched on that thread, in posting order. clearAll must be called first because it
 * creates the single instance. Until then addObserver, removeObserver and postNotification only
 * log an error and do nothing. Each pending*Task field keeps the latest Runnable of its kind so
 * that clearAll can cancel it.
 */
package com.ralnevan.android.notification;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralnevan.android.lang.SDKException;

import java.util.ArrayList;
import java.util.Map;

/**
 * Singleton helper class for notification
 */
public class NotificationCenter
{
    /**
     * Stays null until the first clearAll call, and every static method reads it.
     */
    public static NotificationCenter instance = null;

    /**
     * Each of these fields holds only the most recently posted Runnable of its kind. A newer call
     * replaces it, so clearAll can reach at most one task per kind.
     */
    public Runnable pendingAddTask = null;
    public Runnable pendingRemoveTask = null;
    public Runnable pendingNotifyTask = null;

    public final ArrayList<Observer> observers;
    public final Handler handler;

    private NotificationCenter()
    {
        this.observers = new ArrayList<Observer>();
        // Bound to the main Looper, so posted tasks run one after another in the order they were
        // posted.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /*
     * Creates the instance, or removes all observers and pending tasks
     */
    public static void clearAll()
    {
        // The first call only creates the instance. The new list starts empty, so there is nothing
        // to clear.
        if (instance == null)
        {
            instance = new NotificationCenter();
        }
        else {
            // Clearing is posted rather than done at once, so tasks already queued before it still
            // run first, and tasks posted after it are not affected: it cancels only the tasks
            // pending at this call.
            final Runnable addTask = instance.pendingAddTask;
            final Runnable removeTask = instance.pendingRemoveTask;
            final Runnable notifyTask = instance.pendingNotifyTask;
            instance.handler.post(new Runnable() {
                @Override
                public void run() {
                    instance.observers.clear();
                    instance.handler.removeCallbacks(addTask);
                    instance.handler.removeCallbacks(removeTask);
                    instance.handler.removeCallbacks(notifyTask);
                }
            });
        }
    }

    /*
     * Register a new observer
     */
    public static void addObserver(final Observer observer)
    {
        if (instance == null)
        {
            // The exception is built only so it can be logged with a stack trace. It is not
            // thrown, and the observer is dropped.
            Log.e("NotificationCenter", "addObserver()", new SDKException("Ralnevan system is not initialized."));
        }
        else {
            instance.pendingAddTask = new Runnable() {
                @Override
                public void run() {
                    // contains compares with equals, so an observer equal to one already
                    // registered is also rejected.
                    if (instance.observers.contains(observer)) {
                        Log.w("NotificationCenter", "Cannot register the same object twice");
                    } else {
                        instance.observers.add(observer);
                    }
                }
            };
            instance.handler.post(instance.pendingAddTask);
        }
    }

    /*
     * Remove an existing observer
     */
    public static void removeObserver(final Observer observer)
    {
        if (instance == null)
        {
            Log.e("NotificationCenter", "removeObserver()", new SDKException("Ralnevan system is not initialized."));
        }
        else {
            instance.pendingRemoveTask = new Runnable() {
                @Override
                public void run() {
                    // remove drops the first equal element and does nothing when the observer is
                    // absent.
                    instance.observers.remove(observer);
                }
            };
            instance.handler.post(instance.pendingRemoveTask);
        }
    }

    /**
     * Notifies all observers with the specified type; the info is not passed on
     */
    public static void postNotification(final int notificationType, final Map<String, Object> info)
    {
        if (instance == null)
        {
            Log.e("NotificationCenter", "notify()", new SDKException("Ralnevan system is not initialized."));
        }
        else {
            instance.pendingNotifyTask = new Runnable() {
                @Override
                public void run() {
                    // Removals and additions are posted too, so an observer that calls
                    // removeObserver or addObserver inside onNotification does not change the list
                    // during this loop. The change runs after the loop.
                    for (Observer observer : instance.observers) {
                        observer.onNotification(notificationType, null);
                    }
                }
            };
            instance.handler.post(instance.pendingNotifyTask);
        }
    }
}
