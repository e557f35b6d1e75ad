package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.activity.RalnevanDashboardActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.PlatformServer;

/** Hosts the SDK as a game would: one activity, Ralnevan.initialize in SANDBOX, a listener. */
public final class TestHost {
  private TestHost() {}

  public static PlatformServer server() {
    return PlatformServer.start();
  }

  public static Activity initialize() {
    return initialize(null);
  }

  /** The game's launch activity, started with the given intent, initializes the SDK. */
  public static Activity initialize(Intent launch) {
    server();
    Activity activity = Robolectric.buildActivity(Activity.class, launch).setup().get();
    Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, PlatformServer.CONSUMER_KEY,
        PlatformServer.CONSUMER_SECRET, PlatformServer.APP_ID, activity, false);
    return activity;
  }

  /** Initializes the SDK and logs the device's stand-in user in through the login dialog. */
  public static Listener login() {
    Listener listener = listen(initialize());
    Ralnevan.showLoginDialog();
    // Only a completed login as the last event ends the wait; a splash or required event before it
    // does not.
    await(() -> listener.last() != null && listener.last().startsWith("complete:"));
    return listener;
  }

  /** A listener added to the activity, as the game adds its own. */
  public static Listener listen(Activity activity) {
    Listener listener = new Listener();
    Ralnevan.addPlatformListener(activity, listener);
    return listener;
  }

  /** Starts the dashboard the game's activity was asked to start. */
  public static ActivityController<RalnevanDashboardActivity> dashboard(Activity game) {
    // getNextStartedActivity removes the intent it returns, so each call starts the next activity
    // the game asked for.
    return Robolectric.buildActivity(RalnevanDashboardActivity.class, shadowOf(game).getNextStartedActivity()).setup();
  }

  /** Delivers a push as Firebase does: starts the app's service for MESSAGING_EVENT with the push as extras. */
  public static void push(Context context, Bundle push) throws ClassNotFoundException {
    // setPackage limits resolution to the app's own services; with none for this action,
    // resolveService gives null and the next line fails.
    Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()).putExtras(push);
    String service = context.getPackageManager().resolveService(event, 0).serviceInfo.name;
    // A fresh service for each push, created then started with flags 0 and start id 1.
    Robolectric.buildService(Class.forName(service).asSubclass(Service.class), event).create().startCommand(0, 1);
  }

  /** Runs the main looper until the condition holds; fails after ten seconds. */
  public static void await(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 10_000;
    // The condition is checked before any idling, so one that already holds returns at once.
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("timed out");
      }
      shadowOf(Looper.getMainLooper()).idle();
      try {
        // The short sleep lets work on other threads finish between idles.
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Records what the SDK tells the game. */
  public static final class Listener implements Ralnevan.PlatformListener {
    public final List<String> events = new ArrayList<>();

    public void onLoginCancel() {
      events.add("cancel");
    }

    public void onLoginComplete(String userId) {
      events.add("complete:" + userId);
    }

    public void onLoginError(Error error) {
      events.add("error:" + error.getCode());
    }

    public void onLoginRequired() {
      events.add("required");
    }

    public void onSplashComplete() {
      events.add("splash");
    }

    public String last() {
      // Null before any event.
      return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** The user id of the last event, a completed login. */
    public String userId() {
      // Expects the last event to be a completed login; any other throws or yields part of that
      // event.
      return last().substring("complete:".length());
    }
  }
}
