/*
 * Robolectric tests of the screens the SDK opens over the game. These cover the dashboard activity
 * for community, portal, bank, profile and document pages; the partial-view dialogs for inviting,
 * sharing and upgrading; the community and balance buttons; and app-to-app sign-on. Most tests
 * call a Service or Ralnevan method and take the dashboard TestHost.dashboard started from the
 * game. They compare its loaded URL with BASE plus the expected path, close it as a person would,
 * and wait for the callback recorded in events. TextCanvas replaces canvas text drawing so that
 * the balance button's drawn strings can be read back.
 */
package com.ralnevan.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Platform;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.UnityProxy;
import com.ralnevan.android.activity.AppToAppWebViewClient;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.activity.SLAppToAppActivity;
import com.ralnevan.android.iab.RalnevanBillingLifecycle;
import com.ralnevan.android.jp.widget.CommunityButton;
import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.notification.RalnevanDashboardObserver;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.social.jp.Service.DocumentType;
import com.ralnevan.android.ui.PartialViewController;
import com.ralnevan.android.ui.PartialViewDialog;

import app.jp.login.BalanceController;
import app.jp.login.CommunityButtonController;
import app.jp.login.DialogController;
import app.social.DialogDismissObserver;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import jp.obtarel.shellappclient.R;
import standin.BankApi;
import standin.PlatformServer;
import standin.ScreensApi;
import support.ConfirmDialogs;
import support.ShellHost;
import support.TestHost;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  /**
   * The host that every expected page URL starts with; expected values append a path and query to
   * it.
   */
  private static final String BASE = "https://sb-sp.platform.example";
  /**
   * Callbacks in the order they fired; several tests compare the whole list.
   */
  private final List<String> events = new ArrayList<>();

  private static String page(ActivityController<RalnevanDashboardActivity> dashboard) {
    // The URL that the dashboard's web view loaded last.
    return shadowOf(dashboard.get().webView).getLastLoadedUrl();
  }

  /** Back to the game, as the person taps it. */
  private static void close(ActivityController<RalnevanDashboardActivity> dashboard) {
    dashboard.get().findViewById(R.id.ralnevan_footer_back_to_game).performClick();
    // After the click, the activity is driven through pause, stop and destroy, as it would be on a
    // device.
    dashboard.pause().stop().destroy();
  }

  @Test
  public void communityUiAndPortalOpenTheDashboardAndReportItsClosing() {
    Activity game = TestHost.initialize();
    shadowOf(Looper.getMainLooper()).idle(); // start-up clears the observers first
    // Records open and dismiss so their order relative to each screen's own callback can be
    // checked.
    NotificationCenter.addObserver(new RalnevanDashboardObserver() {
      public void onDashboardOpen() {
        events.add("open");
      }

      public void onDashboardDismiss() {
        events.add("dismiss");
      }
    });
    Service.showCommunityUI(() -> events.add("community"));
    ActivityController<RalnevanDashboardActivity> dashboard = TestHost.dashboard(game);
    assertEquals(BASE + "/_dashboard", page(dashboard));
    close(dashboard);
    Service.launchPortalApp(() -> events.add("portal"));
    dashboard = TestHost.dashboard(game);
    assertEquals(BASE + "/_dashboard", page(dashboard));
    close(dashboard);

    TestHost.await(() -> events.size() == 6);
    // Each screen reports open, then its own callback, then dismiss.
    assertEquals(List.of("open", "community", "dismiss", "open", "portal", "dismiss"), events);
  }

  @Test
  public void anObserverAddedRightAfterClearingHearsTheNextNotification() {
    TestHost.initialize();
    NotificationCenter.clearAll();
    // The observer is added right after clearAll and must still receive the next post once the
    // looper runs.
    NotificationCenter.addObserver((type, info) -> events.add("notified:" + type));
    NotificationCenter.postNotification(1, null);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("notified:1"), events);
  }

  @Test
  public void bankUiOpensTheCoinPageOrChecksReceiptsFirstWithInAppBilling() {
    Activity game = TestHost.initialize();
    // With the RALNEVAN market, the bank UI opens the coin page directly with location 500.
    Platform.getInstance().marketCode = Ralnevan.MarketCode.RALNEVAN;
    Service.showBankUi(() -> events.add("coin"));
    ActivityController<RalnevanDashboardActivity> dashboard = TestHost.dashboard(game);
    assertEquals(BASE + "/_coin_t?app_id=" + PlatformServer.APP_ID + "&location=500", page(dashboard));
    close(dashboard);
    TestHost.await(() -> events.contains("coin"));

    // With Google Play billing and no receipt left over, the currency page opens.
    Platform.getInstance().marketCode = Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET;
    // The test waits until billing can start a purchase, because with Google Play the bank UI
    // first checks for leftover receipts.
    Ralnevan.onResume(game);
    TestHost.await(() -> RalnevanBillingLifecycle.getInstance().canStartPurchase());
    Service.showBankUi(() -> events.add("iab"));
    // The dashboard starts only after that check, so the test waits for the started activity.
    TestHost.await(() -> shadowOf(game).peekNextStartedActivity() != null);
    dashboard = TestHost.dashboard(game);
    assertEquals(BASE + "/_vc_iab_t?app_id=" + PlatformServer.APP_ID + "&location=500", page(dashboard));
    close(dashboard);
    TestHost.await(() -> events.contains("iab"));
  }

  @Test
  public void userProfileOpensTheUsersPage() {
    Activity game = TestHost.initialize();
    Service.openUserProfile("10000042", () -> events.add("profile"));
    ActivityController<RalnevanDashboardActivity> dashboard = TestHost.dashboard(game);
    assertEquals(BASE + "/_u?u=10000042", page(dashboard));
    close(dashboard);
    TestHost.await(() -> events.contains("profile"));
  }

  @Test
  public void postDataReachesTheDashboard() {
    Activity game = TestHost.initialize();
    RalnevanDashboardActivity.launch("post", BASE + "/_u", "u=10000042",
        new DialogDismissObserver("post", () -> events.add("post")));
    ActivityController<RalnevanDashboardActivity> dashboard = TestHost.dashboard(game);
    // The post data string travels as bytes in the post_data extra.
    assertEquals("u=10000042", new String(dashboard.get().getIntent().getByteArrayExtra("post_data")));
    close(dashboard);
    TestHost.await(() -> events.contains("post"));
  }

  @Test
  public void everyDocumentOpensItsPage() {
    Activity game = TestHost.initialize();
    // Four document types share the redirect path with the app ID; the two lite documents have
    // fixed pages.
    String redirect = "/_sdk_page_redirect?path=%2Fthisgame%2F";
    String app = "&app_id=" + PlatformServer.APP_ID;
    Map<DocumentType, String> pages = Map.of(DocumentType.LEGAL, redirect + "tokushoho" + app,
        DocumentType.AGREEMENT, redirect + "agreement" + app, DocumentType.CONTACT, redirect + "inquiry" + app,
        DocumentType.SMS_VERIFICATION, redirect + "user_verification" + app,
        DocumentType.TOS_LITE, "/kiyaku/index_light_fr.html", DocumentType.AGREEMENT_LITE, "/kiyaku/agreement_fr.html");
    // Every enum value needs an entry in pages; a missing type would be compared against BASE
    // followed by "null".
    for (DocumentType type : DocumentType.values()) {
      com.ralnevan.android.social.jp.Service.openDocument(type, () -> events.add(type.name()));
      ActivityController<RalnevanDashboardActivity> dashboard = TestHost.dashboard(game);
      assertEquals(BASE + pages.get(type), page(dashboard));
      close(dashboard);
    }
    // One callback per document type.
    TestHost.await(() -> events.size() == DocumentType.values().length);
  }

  @Test
  public void partialViewsReportWhatThePageSends() {
    TestHost.initialize();
    Service.openPlayerInviter("hello", null, new Service.OnPlayerInviterComplete() {
      public void onInviteSent(List<String> invitees) {
        events.add("sent:" + invitees);
      }

      public void onDismiss() {
        events.add("inviter");
      }
    });
    PartialViewDialog dialog = PartialViewController.getInstance().currentDialog;
    // The inviter URL carries the app ID, the content, an encoded _CODE parameter and emoji=1.
    assertEquals(BASE + "/_player_inviter?app_id=" + PlatformServer.APP_ID + "&content=hello&_CODE=%E3%81%82&emoji=1",
        shadowOf(dialog.webView).getLastLoadedUrl());
    // The invitees follow the fragment. Their comma-separated IDs become the list passed to
    // onInviteSent.
    dialog.webClient.shouldOverrideUrlLoading(dialog.webView, "ngcore:///invitation_sent#inv_list=10000002,10000003");
    // The close bar's first child closes the dialog and fires onDismiss.
    dialog.closeBar.getChildAt(0).performClick();
    TestHost.await(() -> events.contains("inviter"));

    com.ralnevan.android.social.jp.Service.shareMessage("msg", "title", null, () -> events.add("share"));
    dialog = PartialViewController.getInstance().currentDialog;
    // A null image leaves img_path empty.
    assertEquals(BASE + "/_pf_share_message?img_path=&title=title&message=msg", shadowOf(dialog.webView).getLastLoadedUrl());
    dialog.webClient.shouldOverrideUrlLoading(dialog.webView, "ngcore:///dismiss_window");
    TestHost.await(() -> events.contains("share"));

    // A null grade still fires its callback, and that callback is recorded before the GRADE2
    // dialog's callback.
    Ralnevan.openUpgradeDialog(null, () -> events.add("no grade"));
    Ralnevan.openUpgradeDialog(Ralnevan.TargetUserGrade.GRADE2, () -> events.add("upgrade"));
    dialog = PartialViewController.getInstance().currentDialog;
    // GRADE2 sets both grade and specified_grade to 2.
    assertEquals(BASE + "/_quick_upgrade_sdk_pf?grade=2&specified_grade=2", shadowOf(dialog.webView).getLastLoadedUrl());
    // upgrade_callback ends the dialog whether or not it carries a status parameter, as the next
    // dialog shows.
    dialog.webClient.shouldOverrideUrlLoading(dialog.webView, "ngcore:///upgrade_callback?status=success");
    TestHost.await(() -> events.contains("upgrade"));
    Ralnevan.openUpgradeDialog(Ralnevan.TargetUserGrade.GRADE2, () -> events.add("no status"));
    dialog = PartialViewController.getInstance().currentDialog;
    dialog.webClient.shouldOverrideUrlLoading(dialog.webView, "ngcore:///upgrade_callback");
    TestHost.await(() -> events.contains("no status"));
    assertEquals(List.of("sent:[10000002, 10000003]", "inviter", "share", "no grade", "upgrade", "no status"), events);
  }

  @Test
  public void aPartialViewWhosePageTimesOutClosesAfterTheAlert() throws InterruptedException {
    TestHost.initialize();
    // Pages are delayed past the ten seconds waited below, so the load timeout shows the
    // connection error alert. finally resets the shared delay so that other tests load at once.
    ScreensApi.pageDelayMillis = 15_000;
    try {
      com.ralnevan.android.social.jp.Service.shareMessage("msg", null, null, () -> events.add("share"));
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10_000);
      // Confirming the error alert closes the view and fires its callback.
      ConfirmDialogs.press(AlertDialog.BUTTON_POSITIVE, "サーバー接続エラー");
      TestHost.await(() -> events.contains("share"));
    } finally {
      ScreensApi.pageDelayMillis = 0;
    }
  }

  @Test
  public void aPageFinishedAsItsTimeoutFiresShowsNoAlert() throws InterruptedException {
    TestHost.initialize();
    com.ralnevan.android.social.jp.Service.shareMessage("msg", null, null, () -> events.add("share"));
    shadowOf(Looper.getMainLooper()).idle();
    PartialViewDialog.PartialViewWebClient client = PartialViewController.getInstance().currentDialog.webClient;
    // A 1 ms timeout is started, and the loop sleeps until the timeout posts to the main looper.
    // cancelTimeout therefore runs after the timeout fired but before its posted work runs.
    client.loadTimeoutMillis = 1;
    client.startTimeout(1);
    while (shadowOf(Looper.getMainLooper()).isIdle()) {
      Thread.sleep(5);
    }
    client.cancelTimeout();
    shadowOf(Looper.getMainLooper()).idle();
    // The pending work, run after cancellation, must not show the confirm alert.
    assertFalse(ShadowAlertDialog.getLatestAlertDialog() instanceof DialogController.ConfirmAlertDialog);
    PartialViewController.getInstance().currentDialog.dismiss();
    TestHost.await(() -> events.contains("share"));
  }

  @Test
  public void communityButtonShowsTheBadgeAndOpensTheDashboard() {
    TestHost.Listener listener = TestHost.login();
    PlatformServer.User user = TestHost.server().users.get(listener.userId());
    Activity game = ActivityStorage.getInstance().defaultActivity;
    // Two unread notifications on the server make the button's badge visible.
    user.unreadNotifications = 2;
    com.ralnevan.android.social.jp.Service.showCommunityButton(game,
        com.ralnevan.android.social.jp.Service.Gravity.TOP_RIGHT, "blue");
    CommunityButton button = CommunityButtonController.getInstance().button;
    TestHost.await(() -> button.badge.getVisibility() == View.VISIBLE);
    assertTrue(button.isShown());
    // The color argument "blue" selects the blue background resource.
    assertEquals(R.drawable.ralnevan_community_blue, shadowOf(button.button.getBackground()).getCreatedFromResId());

    // The dashboard lists the notifications; back in the game the badge is gone.
    button.button.performClick();
    ActivityController<RalnevanDashboardActivity> dashboard = TestHost.dashboard(game);
    // With unread notifications, the dashboard opens with badge=1, and opening it clears the count
    // on the server.
    assertEquals(BASE + "/_dashboard?badge=1", page(dashboard));
    TestHost.await(() -> user.unreadNotifications == 0);
    close(dashboard);
    TestHost.await(() -> button.badge.getVisibility() != View.VISIBLE);

    user.unreadNotifications = 1;
    // A login check and a resume each refresh the badge from the server's count.
    Ralnevan.checkLoginStatus();
    TestHost.await(() -> button.badge.getVisibility() == View.VISIBLE);
    user.unreadNotifications = 0;
    Ralnevan.onResume(game);
    TestHost.await(() -> button.badge.getVisibility() != View.VISIBLE);

    com.ralnevan.android.social.jp.Service.hideCommunityButton();
    shadowOf(Looper.getMainLooper()).idle();
    // Hiding leaves the button INVISIBLE, not GONE.
    assertEquals(View.INVISIBLE, button.getVisibility());
  }

  /** Keeps the text drawn on any canvas, which Robolectric's canvas does not render. */
  @Implements(Canvas.class)
  public static class TextCanvas extends ShadowLegacyCanvas {
    /**
     * Shared across tests, so any test that asserts exact contents clears it first.
     */
    static final List<String> texts = new ArrayList<>();

    @Implementation
    protected void drawText(String text, float x, float y, Paint paint) {
      // Records the text instead of drawing it; other canvas calls keep the legacy shadow's
      // behavior.
      texts.add(text);
    }
  }

  @Test
  @Config(shadows = TextCanvas.class)
  public void balanceButtonDrawsTheBalanceAndUpdates() {
    TestHost.Listener listener = TestHost.login();
    BankApi.balances.put(listener.userId(), 1200);
    Activity game = ActivityStorage.getInstance().defaultActivity;
    // Sized by a 300 by 100 rectangle and added to the game's content, so it lays out and draws.
    BalanceButton button = Service.getBalanceButton(new Rect(0, 0, 300, 100));
    UnityProxy.addBalanceButton(button);
    game.addContentView(button, new ViewGroup.LayoutParams(300, 100));
    TestHost.await(() -> TextCanvas.texts.contains("1200"));
    // Besides the amount, the button draws the currency name.
    assertTrue(TextCanvas.texts.contains(PlatformServer.VC_NAME));

    BankApi.balances.put(listener.userId(), 1500);
    // updateButtons redraws the buttons with the new balance.
    BalanceController.getInstance().updateButtons();
    TestHost.await(() -> TextCanvas.texts.contains("1500"));

    // Placed by its left and top, it draws the same.
    TextCanvas.texts.clear();
    Service.getBalanceButton(240, 80);
    TestHost.await(() -> TextCanvas.texts.contains("1500"));
  }

  @Test
  @Config(shadows = TextCanvas.class)
  public void balanceButtonBeforeLoginDrawsNoName() {
    TestHost.initialize();
    TextCanvas.texts.clear();
    Service.getBalanceButton(new Rect(0, 0, 300, 100));
    // Before login the button draws only the placeholder, with no currency name.
    assertEquals(List.of("---"), TextCanvas.texts);
  }

  @Test
  public void appToAppSignOnLoadsItsPageThroughItsClient() {
    // Starts TestHost's server without initializing the game; the activity is built directly from
    // the link.
    TestHost.server();
    String page = BASE + "/";
    // The link carries the page URL after url= and must resolve to SLAppToAppActivity.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mobagesso-jp-APP_ID://url=" + page));
    assertEquals(SLAppToAppActivity.class.getName(),
        RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    SLAppToAppActivity activity = Robolectric.buildActivity(SLAppToAppActivity.class, intent).setup().get();
    WebView web = ShellHost.webView(activity);
    assertEquals(page, shadowOf(web).getLastLoadedUrl());
    assertTrue(shadowOf(web).getWebViewClient() instanceof AppToAppWebViewClient);
    // A failed image leaves the page open.
    WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> false);
    // The proxy request answers false to every method, so it is not a main-frame request, and the
    // activity must stay open.
    shadowOf(web).getWebViewClient().onReceivedError(web, image, null);
    assertFalse(activity.isFinishing());

    // The page hands the sign-on to the client app.
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "intent://YOUR_APP_ID/sso");
    Intent handedOver = shadowOf(activity).getNextStartedActivity();
    assertEquals("ralnevan-client://YOUR_APP_ID/sso", handedOver.getDataString());
    assertTrue(handedOver.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertTrue(activity.isFinishing());
  }
}
