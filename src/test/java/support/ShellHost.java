package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.time.Duration;

import jp.obtarel.shellappclient.R;
import jp.obtarel.shellappclient.SACSound;
import jp.obtarel.shellappclient.ShellAppClientActivity;
import jp.obtarel.shellappclient.ShellAppProxyActivity;
import jp.obtarel.shellappclient.WebViewBridgePolicy;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.GameApi;

/** Hosts the shell app as Android would: the launcher's intent, the proxy, then the shell. */
public final class ShellHost {
  private ShellHost() {}

  /** The intent a launcher sends for the app's MAIN/LAUNCHER activity. */
  public static Intent launcherIntent() {
    Context context = RuntimeEnvironment.getApplication();
    return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
  }

  /**
   * Starts the stand-in server, tells Robolectric's MediaPlayer about the app's res/raw sounds
   * (one second each), starts the proxy with the intent and the shell with what the proxy passes on.
   */
  public static ActivityController<ShellAppClientActivity> launch(Intent intent) throws Exception {
    TestHost.server();
    // Each launch is a new app process: the shell's process-wide instances start empty.
    Field policy = WebViewBridgePolicy.class.getDeclaredField("webViewBridgePolicy");
    policy.setAccessible(true);
    policy.set(null, null);
    SACSound.release();
    Context context = RuntimeEnvironment.getApplication();
    for (Field raw : R.raw.class.getFields()) {
      // Robolectric's MediaPlayer refuses a data source it has no MediaInfo for, so each res/raw
      // id is registered under its android.resource URI: 1000 ms long, no preparation delay.
      Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + raw.getInt(null));
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }
    ShellAppProxyActivity proxy = Robolectric.buildActivity(ShellAppProxyActivity.class, intent).setup().get();
    return Robolectric.buildActivity(ShellAppClientActivity.class, shadowOf(proxy).getNextStartedActivity()).setup();
  }

  /** Launches the app, lets the two-second splash run out and waits for the game page after login. */
  public static ShellAppClientActivity start(Intent intent) throws Exception {
    // Counted before launch so the wait needs a page served by this launch, not an earlier one.
    int served = GameApi.served.size();
    ShellAppClientActivity shell = launch(intent).get();
    endSplash();
    TestHost.await(() -> GameApi.served.size() > served && pageReady(shell));
    return shell;
  }

  public static void endSplash() {
    // Moves the main looper's clock two seconds, running everything due by then.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
  }

  /** The page has finished loading: the shell's bridge script was the last thing loaded. */
  public static boolean pageReady(Activity shell) {
    // String.valueOf turns a missing URL into "null", so this is false, not a
    // NullPointerException, before anything loads.
    return String.valueOf(shadowOf(webView(shell)).getLastLoadedUrl()).startsWith("javascript: var ralnevan");
  }

  /** The shell's base layout: the WebView first, then the header and footer. */
  public static ViewGroup base(Activity shell) {
    return (ViewGroup) ((ViewGroup) shell.findViewById(android.R.id.content)).getChildAt(0);
  }

  public static WebView webView(Activity shell) {
    return (WebView) base(shell).getChildAt(0);
  }

  /** Touches and releases the header or footer button whose tag is given. */
  public static void tap(Activity shell, String tag) {
    // An unknown tag gives null here, which fails on the next line.
    View button = base(shell).findViewWithTag(tag);
    long now = SystemClock.uptimeMillis();
    // Down and up with the same times at (1,1) inside the view make a click, not a long press.
    button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    // Idling runs the click that View posts on release.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** What the page's bridge does for a call: its iframe loads shellapp:///shellapp/COMMAND. */
  public static void page(Activity shell, String command) {
    WebView view = webView(shell);
    // Robolectric's WebView loads nothing, so the client is handed the bridge URL directly.
    shadowOf(view).getWebViewClient().onLoadResource(view, "shellapp:///shellapp/" + command);
    shadowOf(Looper.getMainLooper()).idle();
  }
}
