package jp.obtarel.shellappclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import app.jp.login.WebDialog;

import com.ralnevan.android.Platform;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.jp.LoginDialog;
import com.ralnevan.android.jp.widget.CommunityButton;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.xmlpull.v1.XmlPullParser;

import standin.AnalyticsApi;
import standin.GameApi;
import support.ShellHost;
import support.TestHost;

@RunWith(RobolectricTestRunner.class)
public class ShellAppTest {
  /**
   * Path the game server records when the index page is served.
   */
  private static final String GAME_PAGE = "/game/index.html";

  @Test
  public void launchWaitsForSplashThenLogsInAndLoadsTheGamePageSigned() throws Exception {
    // Requests served before this launch are skipped, so served.get(served) is the first request
    // made by this launch.
    int served = GameApi.served.size();
    // Cleared so that the app_launch event found below must come from this launch.
    AnalyticsApi.deviceCustomEvents.clear();
    ShellAppClientActivity shell = ShellHost.launch(ShellHost.launcherIntent()).get();
    // While the splash is up, no login dialog has been shown yet.
    assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoginDialog));
    // The launch is reported before any login, for the device.
    TestHost.await(() -> AnalyticsApi.deviceCustomEvents.getOrDefault(Platform.getInstance().uuid, List.of()).contains("app_launch"));

    // Ending the splash starts the login and the game page load; the wait ends once the game
    // server records a new request.
    ShellHost.endSplash();
    TestHost.await(() -> GameApi.served.size() > served);

    assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoginDialog));
    // The game server serves only a request with the shell's signed cookie.
    assertEquals(GAME_PAGE, GameApi.served.get(served));
    // A zero result means FLAG_FULLSCREEN is not set, so the status bar stays visible.
    assertEquals(0, shell.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  @Test
  public void loginErrorShowsUnableToConnectAndOkEndsTheApp() throws Exception {
    // The network is down: every HTTPS connection goes to a proxy that is not there.
    System.setProperty("https.proxyHost", "localhost");
    // These properties are JVM-wide, so finally clears them to keep later tests online.
    System.setProperty("https.proxyPort", "9");
    try {
      ShellAppClientActivity shell = ShellHost.launch(ShellHost.launcherIntent()).get();
      // String.valueOf turns the dialog's CharSequence title into a String so that equals can
      // match it.
      TestHost.await(() -> "Connection error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
      ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs the work the click posted to the main looper, so that the finish has happened before
    // isFinishing is checked.
    shadowOf(Looper.getMainLooper()).idle();
      assertTrue(shell.isFinishing());
    } finally {
      System.clearProperty("https.proxyHost");
      System.clearProperty("https.proxyPort");
    }
  }

  @Test
  public void headerAndFooterButtonsDoWhatTheirTagsSay() throws Exception {
    ShellAppClientActivity shell = ShellHost.start(ShellHost.launcherIntent());
    ShadowWebView web = shadowOf(ShellHost.webView(shell));
    // Baseline, so only the requests made by the two taps below are compared.
    int served = GameApi.served.size();

    // The top tag reloads the game page; a tag holding a URL loads the game page with that URL
    // URL-encoded in its url parameter, as the list below shows.
    ShellHost.tap(shell, "top");
    ShellHost.tap(shell, "https://sb-game.platform.example/game/news.html");
    // Waits for both requests and for the page to be ready before comparing them.
    TestHost.await(() -> GameApi.served.size() == served + 2 && ShellHost.pageReady(shell));
    assertEquals(List.of(GAME_PAGE, GAME_PAGE + "?url=https%3A%2F%2Fsb-game.platform.example%2Fgame%2Fnews.html"),
        GameApi.served.subList(served, served + 2));
    // A javascript: tag goes straight into the WebView instead of through the game server.
    ShellHost.tap(shell, "javascript:window.scrollTo(0,0)");
    assertEquals("javascript:window.scrollTo(0,0)", web.getLastLoadedUrl());
    ShellHost.tap(shell, "reload");
    // The reload tag triggers exactly one WebView reload.
    assertEquals(1, web.getReloadInvocations());
    // Two history entries, so that back and forward both have a page to move to.
    web.pushEntryToHistory("https://sb-game.platform.example/game/index.html");
    web.pushEntryToHistory("https://sb-game.platform.example/game/index.html?url=a");
    ShellHost.tap(shell, "back");
    assertEquals("https://sb-game.platform.example/game/index.html", ShellHost.webView(shell).getUrl());
    ShellHost.tap(shell, "forward");
    assertEquals("https://sb-game.platform.example/game/index.html?url=a", ShellHost.webView(shell).getUrl());
    ShellHost.tap(shell, "launchPortal");
    // The launchPortal tag opens the dashboard activity.
    assertEquals(RalnevanDashboardActivity.class.getName(), shadowOf(shell).getNextStartedActivity().getComponent().getClassName());
    ShellHost.tap(shell, "showBankUI");
    // The showBankUI tag starts an activity whose default_url contains /_coin_t?.
    assertTrue(shadowOf(shell).getNextStartedActivity().getStringExtra("default_url").contains("/_coin_t?"));

    // A touch shows the button's "over" image until it is released.
    ImageButton top = ShellHost.base(shell).findViewWithTag("top");
    // ACTION_DOWN swaps in the over drawable, and ACTION_UP puts the normal one back.
    top.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    assertEquals(R.drawable.btn_top_over, shadowOf(top.getDrawable()).getCreatedFromResId());
    top.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    assertEquals(R.drawable.btn_top, shadowOf(top.getDrawable()).getCreatedFromResId());
  }

  @Test
  public void pageBridgeCommandsReachTheirNativeActions() throws Exception {
    // Records every MediaPlayer in the order it is created; the music assertions take the first
    // one.
    List<MediaPlayer> players = new ArrayList<>();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    ShellAppClientActivity shell = ShellHost.start(ShellHost.launcherIntent());
    WebView web = ShellHost.webView(shell);
    ViewGroup base = ShellHost.base(shell);

    // An empty name and the value undefined both remove the bar, so neither the header's top
    // button nor the footer's back button exists afterwards.
    ShellHost.page(shell, "SET_HEADER_LAYOUT?name=");
    ShellHost.page(shell, "SET_FOOTER_LAYOUT?name=undefined");
    assertNull(base.findViewWithTag("top"));
    assertNull(base.findViewWithTag("back"));
    // Naming the main header brings its top button back.
    ShellHost.page(shell, "SET_HEADER_LAYOUT?name=main");
    assertNotNull(base.findViewWithTag("top"));
    // Full screen hides the header frame, which is the top button's parent, and removes the
    // WebView's top margin.
    ShellHost.page(shell, "SET_FULL_SCREEN?isFullScreen=true");
    assertEquals(View.GONE, ((View) base.findViewWithTag("top").getParent()).getVisibility());
    assertEquals(0, ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).topMargin);
    ShellHost.page(shell, "SET_FULL_SCREEN?isFullScreen=false");
    assertEquals(View.VISIBLE, ((View) base.findViewWithTag("top").getParent()).getVisibility());

    ShellHost.page(shell, "SHOW_BANK_UI");
    assertTrue(shadowOf(shell).getNextStartedActivity().getStringExtra("default_url").contains("/_coin_t?"));
    // Only the part of userId after the colon ends up in the profile URL, as /_u?u=10000042.
    ShellHost.page(shell, "OPEN_USER_PROFILE?userId=sb:10000042");
    assertTrue(shadowOf(shell).getNextStartedActivity().getStringExtra("default_url").endsWith("/_u?u=10000042"));
    ShellHost.page(shell, "SHOW_COMMUNITY_UI");
    assertEquals(RalnevanDashboardActivity.class.getName(), shadowOf(shell).getNextStartedActivity().getComponent().getClassName());
    // The url parameter is URL-decoded before it becomes the browser intent's data.
    ShellHost.page(shell, "OPEN_URL_WITH_BROWSER?url=https%3A%2F%2Fwww.example.org%2F");
    assertEquals("https://www.example.org/", shadowOf(shell).getNextStartedActivity().getDataString());
    ShellHost.page(shell, "SHOW_COMMUNITY_BUTTON");
    // Searched across the whole window's view tree with find, not only under base.
    CommunityButton button = (CommunityButton) find(shell.getWindow().getDecorView(), CommunityButton.class);
    assertEquals(View.VISIBLE, button.getVisibility());
    ShellHost.page(shell, "HIDE_COMMUNITY_BUTTON");
    // Hiding makes the button INVISIBLE rather than GONE, so it keeps its place in the layout.
    assertEquals(View.INVISIBLE, button.getVisibility());

    ShellHost.page(shell, "SOUNDEFFECT_PLAY?soundId=se_tap.wav");
    ShellHost.page(shell, "MUSIC_PLAY?musicId=bgm_main.wav&duration=0&loop=-1");
    MediaPlayer music = players.get(0);
    assertTrue(music.isPlaying());
    ShellHost.page(shell, "MUSIC_PAUSE?duration=0");
    assertFalse(music.isPlaying());
    ShellHost.page(shell, "MUSIC_RESUME?duration=0");
    assertTrue(music.isPlaying());
    ShellHost.page(shell, "MUSIC_STOP?duration=0");
    // Stopping releases the player, which leaves it in the END state.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());

    ShellHost.page(shell, "SHOW_LOGOUT_DIALOG");
    assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);

    // Links to hosts outside the white list open in the browser, not in the game's WebView.
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.org/news"));
    assertEquals("https://www.example.org/news", shadowOf(shell).getNextStartedActivity().getDataString());
    // A host on the list returns false, so the game's WebView loads it.
    assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://sb-sp.platform.example/_dashboard"));
    // A file: URL is also overridden, and an error text is loaded in its place.
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///sdcard/page.html"));
    assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("This page cannot be shown.<BR/>"));
  }

  @Test
  public void aWebViewMadeWithAttributesBlanksFileLinks() {
    // A plain activity, so the attribute-set constructor is checked apart from the shell's own
    // setup.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    RalnevanWebView view = new RalnevanWebView(activity, Robolectric.buildAttributeSet().build());
    assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "file:///sdcard/page.html"));
    assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.startsWith("This page cannot be shown.<BR/>"));
  }

  @Test
  public void soundInTheLayoutAndOffsetHeadersAndFootersInflate() throws Exception {
    // The header and footer both carry offsets; the footer is offset from the bottom.
    SACInflater inflater = inflater("<shellapp><layout><sound><music src=\"bgm_main.wav\"/></sound>"
        + "<header name=\"main\" top=\"10\" left=\"20\" width=\"100\" height=\"50\"/>"
        + "<footer name=\"main\" bottom=\"10\" left=\"20\" width=\"100\" height=\"50\"/></layout></shellapp>");
    assertNotNull(inflater.getSound());
    // The offset moves the frame; its background sits at the frame's origin, under the buttons.
    for (FrameLayout frame : List.of(inflater.inflateHeader("main"), inflater.inflateFooter("main"))) {
      // Only a positive left margin is asserted, not the value 20 itself.
      assertTrue(((FrameLayout.LayoutParams) frame.getLayoutParams()).leftMargin > 0);
      FrameLayout.LayoutParams background = (FrameLayout.LayoutParams) frame.getChildAt(0).getLayoutParams();
      // Every margin in the sum must be unset for it to be 0.
      assertEquals(0, background.leftMargin + background.topMargin + background.bottomMargin);
    }
  }

  @Test
  @Config(shadows = ChainedMediaPlayer.class)
  public void musicSetToPlayOnceUnchainsTheNextPlayer() throws Exception {
    List<MediaPlayer> players = new ArrayList<>();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    Context context = RuntimeEnvironment.getApplication();
    // Raw-resource URI of the bundled bgm_main track.
    Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.bgm_main);
    // Registers the media info for this source so prepare succeeds: a 1000 ms duration and no
    // preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
    MediaPlayerWrapper music = new MediaPlayerWrapper();
    // With loop times set to -1, starting creates a second player and chains it to the first, as
    // the assertion on players.get(1) shows.
    music.setLoopTimes(-1);
    music.setDataSource(context, uri);
    music.prepare();
    music.start();
    // Runs the work posted to the main looper, which is where the chaining happens.
    shadowOf(Looper.getMainLooper()).idle();
    // Shadow.extract returns a ChainedMediaPlayer because @Config installs that shadow for this
    // test.
    ChainedMediaPlayer current = Shadow.extract(players.get(0));
    assertEquals(players.get(1), current.next);

    // Changing loop times to 0 sets the first player's next player to null.
    music.setLoopTimes(0);
    assertNull(current.next);
  }

  @Test
  public void backKeyGoesBackThenAsksToQuit() throws Exception {
    List<MediaPlayer> players = new ArrayList<>();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    ShellAppClientActivity shell = ShellHost.start(ShellHost.launcherIntent());
    ShadowWebView web = shadowOf(ShellHost.webView(shell));
    // Two history entries, so the first back press moves the WebView back instead of asking to
    // quit.
    web.pushEntryToHistory("https://sb-game.platform.example/game/index.html");
    web.pushEntryToHistory("https://sb-game.platform.example/game/index.html?url=a");

    // The first back press is a WebView goBack; the next one, below, shows the quit dialog.
    back(shell);
    assertEquals(1, web.getGoBackInvocations());

    // Cancel keeps the app and checks the login again.
    TestHost.Listener listener = TestHost.listen(shell);
    back(shell);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    TestHost.await(() -> listener.last() != null);
    // The login check's result is recorded as a string that starts with complete:.
    assertTrue(listener.last().startsWith("complete:"));
    assertFalse(shell.isFinishing());

    // OK stops the music and ends the app.
    ShellHost.page(shell, "MUSIC_PLAY?musicId=bgm_main&duration=0&loop=-1");
    back(shell);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    assertTrue(shell.isFinishing());
  }

  @Test
  public void notificationPayloadsReachTheNextPage() throws Exception {
    // A tapped notification launches the app with its message and extras.
    Intent tapped = ShellHost.launcherIntent().putExtra("message", "Your turn").putExtra("extras", "{\"battle\":\"7\"}");
    ShellAppClientActivity shell = ShellHost.start(tapped);
    // The payload reaches the page through the last URL loaded into the WebView, and the message
    // is included in the assertion's failure text.
    String script = shadowOf(ShellHost.webView(shell)).getLastLoadedUrl();
    assertTrue(script, script.contains("\"message\":\"Your turn\"") && script.contains("\"extras\":{\"battle\":\"7\"}"));

    // A push while the app runs is handed to the page that loads next.
    Bundle push = new Bundle();
    push.putString("message", "A gift arrived");
    // The push is delivered while the app runs; idling processes it, and the page loaded by the
    // top tap then carries its message.
    TestHost.push(shell, push);
    shadowOf(Looper.getMainLooper()).idle();
    ShellHost.tap(shell, "top");
    TestHost.await(() -> ShellHost.pageReady(shell));
    assertTrue(shadowOf(ShellHost.webView(shell)).getLastLoadedUrl().contains("\"message\":\"A gift arrived\""));
  }

  @Test
  public void softKeyboardHidesTheFooterUntilItCloses() throws Exception {
    ShellAppClientActivity shell = ShellHost.start(ShellHost.launcherIntent());
    // The manifest must declare adjustResize, or the keyboard would not shrink the layout and this
    // test would mean nothing.
    ActivityInfo info = shell.getPackageManager().getActivityInfo(shell.getComponentName(), 0);
    assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, info.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
    ViewGroup base = ShellHost.base(shell);
    // The footer frame is the parent of the back button.
    View footer = (View) base.findViewWithTag("back").getParent();
    ViewGroup.MarginLayoutParams web = (ViewGroup.MarginLayoutParams) ShellHost.webView(shell).getLayoutParams();
    int height = base.getHeight();
    int bottom = web.bottomMargin;

    // adjustResize gives the layout the height the keyboard leaves.
    measure(base, height - 200);
    assertEquals(View.GONE, footer.getVisibility());
    assertEquals(0, web.bottomMargin);
    // Measuring at the full height again restores both the footer and the margin saved before.
    measure(base, height);
    assertEquals(View.VISIBLE, footer.getVisibility());
    assertEquals(bottom, web.bottomMargin);
  }

  /**
   * A full press is a down event followed by an up event, sent in that order.
   */
  private static void back(ShellAppClientActivity shell) {
    shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }

  private static void measure(View view, int height) {
    // Keeps the current width and forces the given height, both with EXACTLY.
    view.measure(MeasureSpec.makeMeasureSpec(view.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }

  /** An inflater that has read the given XML in place of res/xml/shellapp.xml. */
  private static SACInflater inflater(String xml) throws Exception {
    // Builds an inflater whose resources hand the test XML to initialize.
    Context app = RuntimeEnvironment.getApplication();
    XmlPullParser parser = Xml.newPullParser();
    parser.setInput(new StringReader(xml));
    // Each parser call other than close is looked up by name and parameter types on XmlPullParser
    // and run on the parser reading the string; close does nothing.
    XmlResourceParser resource = (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(),
        new Class<?>[] {XmlResourceParser.class}, (proxy, method, args) -> method.getName().equals("close")
            ? null : XmlPullParser.class.getMethod(method.getName(), method.getParameterTypes()).invoke(parser, args));
    // getXml returns the same string-backed parser for any id.
    Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
      @Override
      public XmlResourceParser getXml(int id) {
        return resource;
      }
    };
    // Only getResources is overridden, so every other context call goes to the application.
    SACInflater inflater = new SACInflater(new ContextWrapper(app) {
      @Override
      public Resources getResources() {
        return resources;
      }
    });
    // The id is ignored by the overridden getXml, so 0 works as well as any other.
    inflater.initialize(0);
    return inflater;
  }

  /** Robolectric's MediaPlayer, also keeping the player that setNextMediaPlayer chains to it. */
  @Implements(MediaPlayer.class)
  public static class ChainedMediaPlayer extends ShadowMediaPlayer {
    /**
     * The player last passed to setNextMediaPlayer, or null once it has been unchained.
     */
    MediaPlayer next;

    @Implementation
    protected void setNextMediaPlayer(MediaPlayer next) {
      // Only records the player rather than chaining it, so the test can read what the wrapper
      // asked for.
      this.next = next;
    }
  }

  /**
   * Searches depth-first in child order and returns the first view that is an instance of type, or
   * null if none is; the view itself is checked before its children, and a view that is not a
   * ViewGroup ends the loop at once.
   */
  private static View find(View view, Class<?> type) {
    if (type.isInstance(view)) {
      return view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), type);
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}
