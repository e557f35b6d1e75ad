/*
 * Robolectric tests of remote-notification support: registration through the Ralnevan and
 * UnityProxy entry points, the order in which an incoming push is offered to a registered client,
 * then a listener, then the status bar, and the icon used when a push's icon cannot be fetched.
 * Each test starts from TestHost.initialize and feeds pushes through TestHost.push. It then idles
 * the main looper or polls with TestHost.await so that posted work finishes before it asserts. The
 * routing test clears ActivityStorage.instance to act as a process where the game has not started.
 */
package com.ralnevan.android.fcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.UnityProxy;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;

import java.util.ArrayList;
import java.util.List;

import jp.obtarel.shellappclient.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.AnalyticsApi;
import support.TestHost;

@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationTest {
  @Test
  public void registrationStartsFirebaseAsksPermissionAndSendsTheTokenAfterLogin() {
    Activity activity = TestHost.initialize();

    // Registration is requested through both Ralnevan and UnityProxy. Afterwards the default
    // Firebase app and a second app named after the package must both exist.
    Ralnevan.registerForRemoteNotification();
    UnityProxy.registerForRemoteNotification(true);

    List<String> apps = new ArrayList<>();
    for (FirebaseApp app : FirebaseApp.getApps(activity)) {
      apps.add(app.getName());
    }
    assertTrue(apps.contains(FirebaseApp.DEFAULT_APP_NAME));
    assertTrue(apps.contains(activity.getPackageName() + ".mbga_fcm"));
    // The last permission request must carry request code 9999 and must ask for exactly the
    // notification-posting permission.
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(9999, asked.requestCode);
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
    assertTrue(RemoteNotificationController.isUseRemoteNotification(activity));
    // The registration token lands asynchronously under dm_registration in these preferences, so
    // the test waits until it is non-empty before logging in.
    SharedPreferences prefs = activity.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
    TestHost.await(() -> !prefs.getString("dm_registration", "").isEmpty());

    // The token reaches AnalyticsApi, keyed by user ID, only after this login, so the wait below
    // depends on login coming after registration.
    String user = TestHost.login().userId();

    TestHost.await(() -> AnalyticsApi.tokens.containsKey(user));
    JSONObject token = AnalyticsApi.tokens.get(user);
    // The token sent must be the same string stored in preferences, typed as FCM, and must carry
    // the package name as its bundle identifier.
    assertEquals(prefs.getString("dm_registration", ""), token.optString("value"));
    assertEquals("FCM", token.optString("type"));
    assertEquals(activity.getPackageName(), token.optString("bundleIdentifier"));
  }

  @Test
  public void pushGoesToTheClientElseTheListenerElseTheStatusBar() throws Exception {
    Context context = TestHost.initialize().getApplicationContext();
    // A one-element array lets the anonymous client read a flag that the test flips between
    // pushes. While the flag is true, the client claims the push and the listener must not hear
    // it.
    boolean[] clientHandles = {true};
    List<Intent> heard = new ArrayList<>();
    RemoteNotification.setRemoteNotificationClient(new RemoteNotification.RemoteNotificationClient() {
      @Override
      public boolean handleMessage(Context ctx, Intent notification) {
        return clientHandles[0];
      }
    });
    // A game that wants the banner while it runs shows it from its listener.
    RemoteNotification.setListener((ctx, intent) -> {
      // Each push that gets past the client is recorded here, so heard.size() counts listener
      // deliveries.
      heard.add(intent);
      RemoteNotification.displayStatusBarNotification(ctx, intent);
    });
    // The collapse key becomes the tag that bar.getNotification(tag, 1) looks up. The extras are a
    // JSON string.
    Bundle push = new Bundle();
    push.putString("message", "Stamina is full");
    push.putString("collapseKey", "stamina");
    push.putString("extras", "{\"stage\":3}");
    ShadowNotificationManager bar = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    ComponentName launcher = new ComponentName(context, "jp.obtarel.shellappclient.ShellAppProxyActivity");

    TestHost.push(context, push);
    // Idling the main looper runs the delivery posted to it before the assertion.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(heard.isEmpty());

    // Once the client declines, the push falls through to the listener, which also posts the
    // status-bar notification with the package's small icon.
    clientHandles[0] = false;
    TestHost.push(context, push);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Stamina is full", heard.get(0).getStringExtra("message"));
    assertEquals(R.drawable.rn_icon, bar.getNotification("stamina", 1).getSmallIcon().getResId());

    // A push to a process where the game has not started goes to the status bar in the custom layout.
    ActivityStorage.instance = null;
    // A new collapse key gives a separate notification, and the large-icon style selects the
    // custom layout checked below.
    push.putString("collapseKey", "gift");
    push.putString("style", RemoteNotificationController.STYLE_LARGEICON);
    TestHost.push(context, push);
    shadowOf(Looper.getMainLooper()).idle();
    Notification shown = bar.getNotification("gift", 1);
    // The listener count stays at one, so this push went to the status bar without passing through
    // the listener.
    assertEquals(1, heard.size());
    assertEquals(R.layout.notification_largeicon, shown.contentView.getLayoutId());
    // The saved content intent opens the launcher component and still carries the payload. Its
    // extras JSON {"stage":3} comes back with the value as the string "3".
    Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
    assertEquals(launcher, opened.getComponent());
    RemoteNotificationPayload payload = RemoteNotification.extractPayloadFromIntent(opened);
    assertEquals("Stamina is full", payload.getMessage());
    assertEquals("3", payload.getExtras().get("stage"));
  }

  @Test
  public void pushWhoseIconCannotBeFetchedIsShownWithTheAppIcon() throws Exception {
    Context context = TestHost.initialize().getApplicationContext();
    // Clearing the stored activity sends the push straight to the status bar, as in the routing
    // test.
    ActivityStorage.instance = null;
    Bundle push = new Bundle();
    push.putString("message", "Gift arrived");
    push.putString("collapseKey", "gift");
    // The icon URL points at a missing resource, yet the notification must still appear with the
    // package's own icon.
    push.putString("iconUrl", "https://sb-sp.platform.example/no-such-icon.png");
    ShadowNotificationManager bar = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    TestHost.push(context, push);
    // The test polls until the notification exists instead of idling the looper once.
    TestHost.await(() -> bar.getNotification("gift", 1) != null);
    assertEquals(R.drawable.rn_icon, bar.getNotification("gift", 1).getSmallIcon().getResId());
  }
}
