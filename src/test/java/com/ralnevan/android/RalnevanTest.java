/*
 * Robolectric tests of the SDK's entry points. They cover initialization through the proxy, and
 * directly with a splash screen. They also cover lifecycle forwarding to ActivityStorage
 * listeners, per-activity platform listeners, cookie copying at launch, and reading a string from
 * an asset config file. Most tests start PlatformServer or use TestHost.initialize to get an
 * initialized activity. One test sets the Platform and ActivityStorage singletons to null to check
 * calls made when nothing is set up.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;

import com.ralnevan.android.analytics.EventReporter;

import app.core.RemoteLogger;
import app.jp.login.BalanceController;
import app.jp.login.JPConfig;
import app.web.SessionState;
import cookies.PersistentCookieStore;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.obtarel.shellappclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PlatformServer;
import support.TestHost;

@RunWith(RobolectricTestRunner.class)
public class RalnevanTest {
  /**
   * The order is fixed, so the before and after snapshots can be compared index by index.
   */
  private static Object[] singletons() {
    return new Object[] {Platform.instance, ActivityStorage.instance, JPConfig.instance,
        BalanceController.instance, SessionState.instance, ServerConfig.instance, LoginController.instance,
        ConfirmDialogController.instance, WebDialogController.instance, EventReporter.instance,
        RemoteLogger.instance};
  }

  @Test
  public void unityInitializeSetsEverySingletonWithoutSplash() {
    PlatformServer.start();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    Object[] before = singletons();

    UnityProxy.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, PlatformServer.CONSUMER_KEY,
        PlatformServer.CONSUMER_SECRET, PlatformServer.APP_ID, activity);

    Object[] after = singletons();
    // Every singleton must exist after initialize and differ from the object there before, so
    // initialize replaces each one rather than reusing it.
    for (int i = 0; i < after.length; i++) {
      assertNotNull(after[i]);
      assertNotSame(before[i], after[i]);
    }
    assertTrue(Ralnevan.isInitialized());
    assertEquals(Ralnevan.MarketCode.RALNEVAN, Ralnevan.getMarketCode());
    assertEquals("1.11.0", Ralnevan.getSdkVersion());
    assertEquals(activity, Ralnevan.getCurrentActivity());
    // No splash image is added here, unlike the direct initialize in the next test.
    assertNull(activity.findViewById(R.id.image_view));
  }

  @Test
  public void splashShowsItsImageAndCompletesTwoSecondsLater() {
    PlatformServer.start();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    long start = System.currentTimeMillis();
    Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, PlatformServer.CONSUMER_KEY,
        PlatformServer.CONSUMER_SECRET, PlatformServer.APP_ID, activity);
    // The listener is attached after initialize returns and still sees the splash event, which
    // arrives about two seconds later.
    TestHost.Listener listener = TestHost.listen(activity);

    ImageView image = activity.findViewById(R.id.image_view);
    assertEquals(R.drawable.ralnevan_splash_480x800, shadowOf(image.getDrawable()).getCreatedFromResId());
    TestHost.await(() -> listener.last() != null);
    // At least 2000 ms must pass between the moment before initialize and the splash event.
    assertTrue(System.currentTimeMillis() - start >= 2000);
    assertEquals(List.of("splash"), listener.events);

    // Hiding only makes the image INVISIBLE. The proxy's onSplashComplete then delivers a second
    // "splash" to the same listener.
    Ralnevan.hideSplashScreen();
    assertEquals(View.INVISIBLE, image.getVisibility());
    UnityProxy.onSplashComplete();
    assertEquals(List.of("splash", "splash"), listener.events);
  }

  @Test
  public void lifecycleCallsReachActivityListenersInOrder() {
    Activity activity = TestHost.initialize();
    List<String> calls = new ArrayList<>();
    ActivityStorage.getInstance().addListener(new ActivityStorage.ActivityListener() {
      public void onCreate(Activity a) { calls.add("create"); }
      public void onStart(Activity a) { calls.add("start"); }
      public void onRestart(Activity a) { calls.add("restart"); }
      public void onResume(Activity a) { calls.add("resume"); }
      public void onPause(Activity a) { calls.add("pause"); }
      public void onStop(Activity a) { calls.add("stop"); }
      public void onDestroy(Activity a) { calls.add("destroy"); }
      public void onFrontActivityChanged(Activity a) { calls.add("front"); }
      public void onShowFirst(Activity a) { calls.add("showFirst"); }
      public void onRestartFirst(Activity a) { calls.add("restartFirst"); }
      public void onHideAll(Activity a) { calls.add("hideAll"); }
      public void onDestroyAll(Activity a) { calls.add("destroyAll"); }
      public void onStopAll(Activity a) { calls.add("stopAll"); }
    });

    Ralnevan.onCreate(activity);
    Ralnevan.onStart(activity);
    Ralnevan.onResume(activity);
    // The paused flag is false after onResume and true after onPause.
    assertFalse(Ralnevan.isRootActivityPaused());
    Ralnevan.onPause(activity);
    assertTrue(Ralnevan.isRootActivityPaused());
    Ralnevan.onStop(activity);
    Ralnevan.onRestart(activity);
    Ralnevan.onStart(activity);
    Ralnevan.onResume(activity);
    Ralnevan.onPause(activity);
    Ralnevan.onStop(activity);
    Ralnevan.onDestroy(activity);

    // The storage adds its aggregate callbacks around the per-activity ones: showFirst and front
    // between start and resume, hideAll before pause, stopAll before stop, restartFirst before
    // restart and destroyAll before destroy.
    assertEquals(List.of("create", "start", "showFirst", "front", "resume", "hideAll", "pause", "stopAll",
        "stop", "restartFirst", "restart", "start", "showFirst", "front", "resume", "hideAll", "pause",
        "stopAll", "stop", "destroyAll", "destroy"), calls);
    // The destroyed activity is still reported as the current one.
    assertEquals(activity, Ralnevan.getCurrentActivity());
  }

  @Test
  public void withNothingInitializedLifecycleCallsLogAndReturn() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // With both singletons null, the test passes only if none of the calls below throws.
    // pushActivity records nothing, so the current activity stays null.
    Platform.instance = null;
    ActivityStorage.instance = null;

    Ralnevan.pushActivity(activity);
    Ralnevan.onCreate(activity);
    Ralnevan.onStart(activity);
    Ralnevan.onResume(activity);
    Ralnevan.onPause(activity);
    Ralnevan.onStop(activity);
    Ralnevan.onRestart(activity);
    Ralnevan.onDestroy(activity);
    assertNull(Ralnevan.getCurrentActivity());
  }

  @Test
  public void platformListenersArePerActivityAndDroppedOnStop() {
    Activity first = TestHost.initialize();
    Activity second = Robolectric.buildActivity(Activity.class).setup().get();
    TestHost.Listener onFirst = new TestHost.Listener();
    TestHost.Listener onSecond = new TestHost.Listener();
    Ralnevan.addPlatformListener(first, onFirst);
    // The same listener added twice for one activity must still get each event once.
    Ralnevan.addPlatformListener(first, onFirst);
    Ralnevan.addPlatformListener(second, onSecond);
    // A null listener is refused with IllegalArgumentException, as is a null billing listener.
    assertThrows(IllegalArgumentException.class, () -> Ralnevan.addPlatformListener(first, null));
    assertThrows(IllegalArgumentException.class, () -> Ralnevan.setInAppBillingListener(null));

    // Traced: the first completion reaches both listeners. Stopping second drops its listener, so
    // the second completion reaches only onFirst. After removal, the third reaches no one. That
    // gives two events and one.
    UnityProxy.onSplashComplete();
    Ralnevan.onStop(second);
    UnityProxy.onSplashComplete();
    Ralnevan.removePlatformListener(first, onFirst);
    UnityProxy.onSplashComplete();

    assertEquals(List.of("splash", "splash"), onFirst.events);
    assertEquals(List.of("splash"), onSecond.events);
  }

  @Test
  public void launchCopiesTheWebViewCookiesWithTheirWholeValues() {
    // The cookie is set in the WebView CookieManager before initialize so the launch copy finds
    // it. Its value contains "=" characters, which must survive intact into PersistentCookieStore.
    CookieManager.getInstance().setCookie("https://sb-sp.platform.example/", "session=YWJjZA==");
    Activity activity = TestHost.initialize();

    Map<String, String> stored = new HashMap<>();
    for (HttpCookie cookie : new PersistentCookieStore(activity).getCookies()) {
      stored.put(cookie.getName(), cookie.getValue());
    }
    assertEquals("YWJjZA==", stored.get("session"));
  }

  @Test
  public void configStringKeepsItsValueWhenAnotherElementFollows() throws Exception {
    // A temporary zip with an .apk suffix holds only the config asset and is served through its
    // own AssetManager, so getFcmSenderId reads this XML.
    File apk = File.createTempFile("config", ".apk");
    apk.deleteOnExit();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      zip.putNextEntry(new ZipEntry("assets/ralnevan_config.xml"));
      // The integer element after the string checks that a following element does not alter the
      // value read for fcm_sender_id.
      zip.write("<resources><string name=\"fcm_sender_id\">1234</string><integer name=\"retries\">3</integer></resources>".getBytes());
    }
    AssetManager assets = new AssetManager();
    assets.addAssetPath(apk.getPath());
    // Only getResources is overridden, so Platform sees the zip's assets while everything else
    // comes from the application.
    Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
      @Override
      public Resources getResources() {
        return new Resources(assets, null, null);
      }
    };

    assertEquals("1234", Platform.getFcmSenderId(context));
  }
}
