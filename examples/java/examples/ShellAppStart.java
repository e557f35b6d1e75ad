/*
 * Launches the shell app from a launcher intent under Robolectric and records what its screen
 * shows in target/examples/shell-app.txt. After the launch hands off to ShellAppClientActivity,
 * the main looper runs one task at a time. When the looper is idle, the shadow clock moves forward
 * 5 ms. The log records changes to the splash, newly shown dialogs, login results and each new
 * WebView URL. This continues until the page is ready and GameApi has served a request. The helper
 * methods read the activity's view tree and window flags, and the final splash, full-screen,
 * header and footer state is written last.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;


import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.obtarel.shellappclient.ShellAppClientActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import standin.GameApi;
import support.ShellHost;
import support.TestHost;

/** Starts the shell app as a launcher would and writes what its screen holds, step by step. */
@RunWith(RobolectricTestRunner.class)
public class ShellAppStart {
  @Test
  public void start() throws Exception {
    Path out = Path.of("target/examples/shell-app.txt");
    // newBufferedWriter does not create parent folders, so they must exist before the writer
    // opens.
    Files.createDirectories(out.getParent());
    // try-with-resources flushes and closes the log even when a step throws, so the lines written
    // so far survive.
    try (PrintWriter log = new PrintWriter(Files.newBufferedWriter(out))) {
      Intent launch = ShellHost.launcherIntent();
      log.println("launcher intent: " + launch);
      ShellAppClientActivity shell = ShellHost.launch(launch).get();
      log.println("the proxy passed it on; on screen: " + shell.getComponentName().getClassName());
      // The listener's events list grows as login results arrive, and the loop below prints the
      // entries it has not printed yet.
      TestHost.Listener listener = TestHost.listen(shell);
      log.println("splash: " + splash(shell) + ", full screen: " + fullScreen(shell));

      // Runs the app's main thread one task at a time, its clock along with real time, and writes
      // down each change on the screen.
      WebView web = ShellHost.webView(shell);
      // These baselines make the loop log only changes, and dialogs and events count how many
      // entries of the growing lists are already logged.
      ShadowLooper main = shadowOf(Looper.getMainLooper());
      long begin = SystemClock.uptimeMillis();
      String splash = splash(shell);
      String url = shadowOf(web).getLastLoadedUrl();
      int dialogs = 0;
      int events = 0;
      // The 100000-step cap bounds the run if the page never becomes ready; idle steps each take 5
      // ms, so that alone is about 500 s at most.
      for (int step = 0; step < 100_000 && !(ShellHost.pageReady(shell) && !GameApi.served.isEmpty()); step++) {
        // An idle looper has nothing due. Sleeping gives other threads real time, and advancing
        // the shadow clock makes delayed posts due.
        if (main.isIdle()) {
          Thread.sleep(5);
          ShadowSystemClock.advanceBy(Duration.ofMillis(5));
          continue;
        }
        // Running exactly one task means each logged change belongs to the time stamped just after
        // it.
        main.runOneTask();
        // Uptime 1500 ms past begin prints as "t=1.5s ".
        String at = String.format("t=%.1fs ", (SystemClock.uptimeMillis() - begin) / 1000.0);
        if (!splash(shell).equals(splash)) {
          splash = splash(shell);
          log.println(at + "splash: " + splash);
        }
        // Starting from the count already logged prints each newly shown dialog once.
        for (; dialogs < ShadowDialog.getShownDialogs().size(); dialogs++) {
          log.println(at + "dialog shown: " + ShadowDialog.getShownDialogs().get(dialogs).getClass().getSimpleName());
        }
        for (; events < listener.events.size(); events++) {
          log.println(at + "login result: " + listener.events.get(events));
        }
        String now = shadowOf(web).getLastLoadedUrl();
        if (now != null && !now.equals(url)) {
          url = now;
          // A javascript: URL is cut to its first 35 characters and labelled, and other URLs print
          // whole.
          log.println(at + "WebView loads: " + (now.startsWith("javascript:") ? now.substring(0, 35) + "... (the bridge script)" : now));
        }
      }
      log.println("game server served (with the signed x-ralnevan-shellapp cookie): " + GameApi.served);
      log.println("splash: " + splash(shell) + ", full screen: " + fullScreen(shell));
      log.println("header: " + bar(shell, "top"));
      log.println("footer: " + bar(shell, "back"));
    }
  }

  private static String splash(ShellAppClientActivity shell) {
    ViewGroup content = shell.findViewById(android.R.id.content);
    // The splash is looked for as the content view's second child, so one child or none means no
    // splash.
    if (content.getChildCount() < 2) {
      return "none (the app has no ralnevan_splash layout)";
    }
    View splash = content.getChildAt(1);
    ImageView image = splash.findViewById(shell.getResources().getIdentifier("image_view", "id", shell.getPackageName()));
    // res stays 0 when there is no image view, and the entry name is added only for a positive id.
    int res = image == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    return (splash.getVisibility() == View.VISIBLE ? "shown" : "hidden") + " (ralnevan_splash"
        + (res > 0 ? ", image " + shell.getResources().getResourceEntryName(res) : "") + ")";
  }

  private static boolean fullScreen(ShellAppClientActivity shell) {
    // Masks the window's flags with FLAG_FULLSCREEN, so any other set flags do not matter.
    return (shell.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
  }

  /** The header or footer holding the button with this tag: its name and its buttons' tags. */
  private static String bar(ShellAppClientActivity shell, String buttonTag) {
    // The bar is found through one of its buttons: the view tagged buttonTag under ShellHost.base,
    // then its parent.
    View button = ShellHost.base(shell).findViewWithTag(buttonTag);
    if (button == null) {
      return "none";
    }
    ViewGroup bar = (ViewGroup) button.getParent();
    List<Object> tags = new ArrayList<>();
    // Starts at index 1, so the bar's first child is left out of the listed tags.
    for (int i = 1; i < bar.getChildCount(); i++) {
      tags.add(bar.getChildAt(i).getTag());
    }
    // Prints the bar's quoted tag, whether it is shown, and the tag list, as in "\"tag\" shown,
    // buttons [a, b]".
    return "\"" + bar.getTag() + "\"" + (bar.getVisibility() == View.VISIBLE ? " shown" : " hidden") + ", buttons " + tags;
  }
}
