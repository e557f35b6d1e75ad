/*
 * Keeps an analytics heartbeat going about every 30 seconds while the app has a resumed activity.
 * register creates the shared instance and hooks an activity-counting lifecycle callback into the
 * application. start posts the first tick on the timer's Handler. Each tick then either reports an
 * empty AnalyticsEvent when the reporter is initialized and reposts itself after 30000 ms, or
 * stops the timer once shouldSend finds no resumed activity. The timer's state field, read and
 * written while holding the timer's lock, keeps start from posting a second chain of ticks while
 * one is running.
 */
package app.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import app.jp.login.JpServerConfig;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.analytics.AnalyticsEvent;
import com.ralnevan.android.analytics.EventReporter;
import com.ralnevan.android.lang.SDKException;

public class HeartbeatController {

  public static HeartbeatController instance;

  /**
   * Creates the shared instance only on the first call; every call still runs setup for the given
   * activity.
   */
  public static void register(Activity activity) {
    if (instance == null) {
      Log.i("HeartbeatController", "Initializing..");
      instance = new HeartbeatController();
    }
    instance.setup(activity);
  }

  public class HeartbeatRunnable implements Runnable {
    @Override
    public void run() {
      if (!shouldSend()) {
        // Removes any pending tick and marks the timer stopped, so a later start can post a fresh
        // chain.
        HeartbeatTimer.stop(heartbeat);
      } else {
        AnalyticsEvent event = new AnalyticsEvent();
        if (EventReporter.isInitialized()) {
          EventReporter.report(event);
        }

        // Reposting from inside the tick is what makes it repeat; the 30000 ms delay counts from
        // the end of each tick.
        heartbeat.handler.postDelayed(heartbeat.tick, 30000);
      }
    }
  }
  
  public static class ActivityCounter implements Application.ActivityLifecycleCallbacks {
    /**
     * Net count of resumed activities: up on resume and down on pause, so it is above zero only
     * while some activity sits between the two.
     */
    public int resumedCount = 0;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { /* NO OP */ }

    @Override
    public void onActivityDestroyed(Activity activity) { /* NO OP */ }

    @Override
    public void onActivityPaused(Activity activity) {
      resumedCount--;
    }

    @Override
    public void onActivityResumed(Activity activity) {
      resumedCount++;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { /* NO OP */ }

    @Override
    public void onActivityStarted(Activity activity) { /* NO OP */ }

    @Override
    public void onActivityStopped(Activity activity) { /* NO OP */ }
  }

  public class HeartbeatTimer {
    private static final int STATE_STOPPED = 0;
    private static final int STATE_RUNNING = 1;
    /**
     * Checked and set only while holding the timer's lock, by start and stop.
     */
    public int state = STATE_STOPPED;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the controller, so
     * ticks run on that thread.
     */
    public final Handler handler = new Handler();
    public final Runnable tick = new HeartbeatRunnable();

    public final static void stop(HeartbeatTimer timer) {
      synchronized(timer) {
        if (timer.state == STATE_RUNNING) {
          Log.i("HeartbeatController", "Stopping heartbeat");
          timer.handler.removeCallbacks(timer.tick);
          timer.state = STATE_STOPPED;
        }
      }
    }
  }

  public final HeartbeatTimer heartbeat = new HeartbeatTimer();
  public final ActivityCounter lifecycleCallbacks = new ActivityCounter();

  public HeartbeatController() {
  }

  /**
   * Returns the shared instance, which may be null; when it is null this only logs an error, and
   * only if the environment is unknown or Prod.
   */
  public static HeartbeatController getInstance() {
    if (instance == null) {
      ServerConfig.ServerEnv env = null;
      try {
        env = ((JpServerConfig) ServerConfig.getInstance()).env;
      } catch (SDKException e) {
        e.printStackTrace();
      }
      if (env == null || env == ServerConfig.ServerEnv.Prod) {
        Log.e("HeartbeatController", "Platform is not initialized.");
      }
    }

    return instance;
  }

  private final void setup(Activity activity) {
    if (lifecycleCallbacks != null && activity != null) {
      // Unregister first so the callbacks are registered only once.
      activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
      activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }
  }

  public final boolean shouldSend() {
    // true while an activity is resumed, per storage or per the counted callbacks
    ActivityStorage storage = ActivityStorage.getInstance();
    // Storage also counts as active when its active activity differs from its default activity.
    if (storage != null && (storage.hasResumedActivity() ||
        storage.defaultActivity != storage.getActiveActivity())) return true;
    if (lifecycleCallbacks != null && lifecycleCallbacks.resumedCount > 0) return true;
    return false;
  }

  public void start() {
    synchronized(this.heartbeat) {
      // Only a stopped timer is started, so repeated calls leave a single tick chain; the first
      // tick runs as soon as the handler's looper reaches it.
      if (this.heartbeat.state == HeartbeatTimer.STATE_STOPPED) {
        Log.i("HeartbeatController", "Starting heartbeat");
        this.heartbeat.state = HeartbeatTimer.STATE_RUNNING;
        this.heartbeat.handler.post(this.heartbeat.tick);
      }
    }
  }

  @Override
  public void finalize() {
    // Removes any pending tick when the controller is garbage collected.
    HeartbeatTimer.stop(this.heartbeat);
  }
}
