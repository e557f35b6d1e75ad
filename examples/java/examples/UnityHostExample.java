/*
 * Acts as a game-engine host of the SDK under Robolectric. It starts the local PlatformServer,
 * builds an activity, initializes through UnityProxy with that server's key, secret and app id,
 * and forwards onCreate, onStart and onResume. It then registers a PlatformListener and asks for
 * the login status. If that answer is not a completed login, it opens the login dialog and waits
 * for one. Every callback and status line is kept in memory and written to
 * target/examples/unity-host.txt only at the end.
 */
package examples;

import android.app.Activity;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.UnityProxy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;
import support.TestHost;

/**
 * Does Unity's part as a host of the SDK: initializes it through UnityProxy, forwards the
 * activity's lifecycle, checks the login and logs in through the login dialog, and writes what
 * comes back through its PlatformListener to target/examples/unity-host.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
  private final StringBuilder transcript = new StringBuilder();
  /**
   * Only onLoginComplete sets loggedIn. Any login callback sets answered, but onSplashComplete
   * sets neither flag.
   */
  private boolean loggedIn;
  private boolean answered;

  @Test
  public void run() throws IOException {
    PlatformServer.start();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    UnityProxy.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, PlatformServer.CONSUMER_KEY,
        PlatformServer.CONSUMER_SECRET, PlatformServer.APP_ID, activity);
    Ralnevan.onCreate(activity);
    Ralnevan.onStart(activity);
    Ralnevan.onResume(activity);
    Ralnevan.addPlatformListener(activity, new Ralnevan.PlatformListener() {
      public void onLoginCancel() {
        say("login cancelled");
        answered = true;
      }

      public void onLoginComplete(String userId) {
        say("login complete: user id " + userId + ", GetvcNameStr() = \"" + UnityProxy.GetvcNameStr() + "\"");
        // Setting both flags ends the first wait and also skips the login-dialog branch.
        loggedIn = answered = true;
      }

      public void onLoginError(Error error) {
        say("login error " + error.getCode() + ": " + error.getDescription());
        answered = true;
      }

      public void onLoginRequired() {
        say("login required");
        answered = true;
      }

      public void onSplashComplete() {
        say("splash complete");
      }
    });
    say("initialized: " + Ralnevan.isInitialized() + ", SDK " + Ralnevan.getSdkVersion() + ", market "
        + Ralnevan.getMarketCode());

    UnityProxy.setupLoginDialog();
    Ralnevan.checkLoginStatus();
    TestHost.await(() -> answered);
    // A required, cancelled or failed login all lead here, to the dialog path.
    if (!loggedIn) {
      say("the player logs in through the login dialog");
      Ralnevan.showLoginDialog();
      TestHost.await(() -> loggedIn);
    }

    Path out = Path.of("target/examples/unity-host.txt");
    Files.createDirectories(out.getParent());
    Files.writeString(out, transcript);
  }

  private void say(String line) {
    transcript.append(line).append('\n');
  }
}
