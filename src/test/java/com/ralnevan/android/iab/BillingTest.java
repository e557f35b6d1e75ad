package com.ralnevan.android.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.ConfirmDialogs.press;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.UiDispatchTask;
import app.jp.login.BalanceController;
import app.jp.login.CoinPurchaseTask;
import app.jp.login.WebDialog;
import app.web.StateFlags;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.ralnevan.android.Platform;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.social.common.Service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BankApi;
import support.TestHost;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
  /**
   * Filled by the in-app billing listener and polled by TestHost.await. A copy-on-write list lets
   * it be read while entries are being added.
   */
  private final List<PurchasedItem> bought = new CopyOnWriteArrayList<>();
  private String userId;
  private Activity activity;

  @Before
  public void logInAndResume() {
    // A new process: the billing lifecycle is made again by Ralnevan.initialize.
    RalnevanBillingLifecycle.instance = null;
    userId = TestHost.login().userId();
    // As a billing_config.xml with marketCode "amkt" gives: the app sells on Google Play.
    Platform.getInstance().marketCode = Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET;
    // Each test starts from a zero balance, so every expected balance below is exactly what was
    // credited.
    BankApi.balances.put(userId, 0);
    Ralnevan.setInAppBillingListener(bought::add);
    activity = (Activity) Ralnevan.getCurrentActivity();
    // The game's activity comes to the front; the billing lifecycle connects.
    Ralnevan.onResume(activity);
    // Runs the connection work posted to the main looper before any test starts a purchase.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @After
  public void emptyTheStore() {
    BillingClient.reset();
  }

  @Test
  public void pageInAWebDialogBuysCoins() {
    // The offer price of 120_000_000 is reported by the listener as 120.0, a factor of one
    // million. That matches the page's unit_price of 120.
    BillingClient.offerProduct("coin100", 120_000_000L, "JPY");
    // Makes the next launched purchase succeed. Without this call the flow is cancelled, as the
    // unpaid-purchase test shows.
    BillingClient.payNextPurchase();
    WebDialog dialog = webDialog();
    pageRequests(dialog.webClient, dialog.webView, "order-1", "coin100", "120");
    TestHost.await(() -> bought.size() == 1);
    assertEquals("coin100 120.0 JPY", bought.get(0).getProductId() + " " + bought.get(0).getPrice() + " " + bought.get(0).getCurrencyCode());
    // coin100 credits 100 coins to the zeroed balance.
    assertEquals(100, (int) BankApi.balances.get(userId));
    // After a successful purchase, the dialog's web view is sent to the done page.
    TestHost.await(() -> "https://sb-sp.platform.example/_vc_iab_done".equals(shadowOf(dialog.webView).getLastLoadedUrl()));
  }

  @Test
  public void wrongPriceInTheDashboardShowsTheErrorPageAndTakenReceiptIsAlreadyProcessed() {
    BillingClient.offerProduct("coin100", 120_000_000L, "JPY");
    BillingClient.payNextPurchase();
    Service.showCommunityUI(() -> { });
    RalnevanDashboardActivity dashboard = TestHost.dashboard(activity).get();
    // The page asks for unit_price 100 while the store price is 120. The purchase therefore ends
    // on the error page, with the failed-coin flag and billing error code -1031 in the query.
    pageRequests(shadowOf(dashboard.webView).getWebViewClient(), dashboard.webView, "order-2", "coin100", "100");
    TestHost.await(() -> ("https://sb-sp.platform.example/_vc_iab_err?Err=1&ErrFailedCoin=1&app_id=12000001&iab_error_code=-1031")
        .equals(shadowOf(dashboard.webView).getLastLoadedUrl()));

    // This owned purchase has a token that BankApi already accepted. Resending it from the bank UI
    // gives the processed-coin error page, credits nothing and does not call the listener.
    Purchase owned = BillingClient.addOwnedPurchase(activity.getPackageName(), "coin100");
    BankApi.acceptedReceipts.add(owned.getPurchaseToken());
    Service.showBankUi(() -> { });
    // Confirms the resend dialog through its positive button.
    press(DialogInterface.BUTTON_POSITIVE, "注文データ再送");
    assertEquals("/_vc_iab_err?Err=1&ErrProcessedCoin=1&app_id=12000001", dashboardPath());
    assertEquals(0, (int) BankApi.balances.get(userId));
    assertTrue(bought.isEmpty());
  }

  @Test
  public void orphanedReceiptIsResentFromTheBankUi() {
    // An owned coin500 purchase that was never credited; the bank UI offers to resend it.
    BillingClient.addOwnedPurchase(activity.getPackageName(), "coin500");
    Service.showBankUi(() -> { });
    press(DialogInterface.BUTTON_POSITIVE, "注文データ再送");
    assertEquals("/_vc_iab_done", dashboardPath());
    // The resent receipt takes the balance from 0 to 550.
    assertEquals(550, (int) BankApi.balances.get(userId));
    TestHost.await(() -> bought.size() == 1);
  }

  @Test
  public void resumeConsumesAnOwnedPurchaseAtMostOnceInTenMinutes() throws Exception {
    // The first resume after setup finds the owned purchase and consumes it with no page involved.
    BillingClient.addOwnedPurchase(activity.getPackageName(), "coin100");
    Ralnevan.onResume(activity);
    TestHost.await(() -> bought.size() == 1);
    assertEquals(100, (int) BankApi.balances.get(userId));

    // A second owned purchase is found by a resume moments later and is not sent: the listener
    // count stays at one and BankApi never sees its token.
    Purchase later = BillingClient.addOwnedPurchase(activity.getPackageName(), "coin100");
    Ralnevan.onResume(activity);
    shadowOf(Looper.getMainLooper()).idle();
    // Idling, sleeping half a second and idling again gives the second resume time to act before
    // the negative assertions.
    Thread.sleep(500);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, bought.size());
    assertFalse(BankApi.acceptedReceipts.contains(later.getPurchaseToken()));
  }

  @Test
  public void unpaidPurchaseIsCancelledAndEveryStageLoggedInOrder() {
    BillingClient.offerProduct("coin100", 120_000_000L, "JPY");
    // There is no payNextPurchase here, so the launched flow is cancelled.
    WebDialog dialog = webDialog();
    pageRequests(dialog.webClient, dialog.webView, "order-3", "coin100", "120");
    // The log is keyed by user ID and order ID. computeIfAbsent yields a live list that can be
    // polled before the first stage arrives.
    List<String> log = BankApi.billingLog.computeIfAbsent(userId + "/order-3", k -> new CopyOnWriteArrayList<>());
    // 09:IabFinished is the last stage, so once it appears the whole sequence can be compared
    // exactly, stage numbers included.
    TestHost.await(() -> log.contains("09:IabFinished"));
    assertEquals(List.of("01:IabStarted", "02:queryProductDetails", "02-1:queryProductDetailsResponseReceived",
        "02-4:queryProductDetailsSucceed", "03:launchBillingFlow", "03-1:launchBillingFlowResponseReceived",
        "03-3:launchBillingFlowCancelled", "09:IabFinished"), log);
    assertTrue(bought.isEmpty());
  }

  @Test
  public void resultStepsSkipAMissingBalanceControllerOrWebClient() {
    // With no balance controller, running the UI dispatch task with a null argument must return
    // without throwing.
    BalanceController.instance = null;
    new UiDispatchTask(null).run();

    app.jp.login.WebDialogController controller = (app.jp.login.WebDialogController) WebDialogController.instance;
    // With the dialog's web client removed, both the purchase result task and a later load of the
    // done page must leave the dialog showing.
    controller.dialog.webClient = null;
    new CoinPurchaseTask(controller, "/_vc_iab_done").run();
    controller.dialog.loadUrl("https://sb-sp.platform.example/_vc_iab_done", new StateFlags());
    assertTrue(controller.dialog.isShowing());
  }

  private static WebDialog webDialog() {
    return ((app.jp.login.WebDialogController) WebDialogController.instance).dialog;
  }

  /** The page navigates to the SDK's purchase command, which the WebView offers to its client. */
  private static void pageRequests(WebViewClient client, WebView view, String orderId, String productId, String unitPrice) {
    // Calls the client directly, as the WebView would when the page navigates. Order, product and
    // price travel as query parameters.
    client.shouldOverrideUrlLoading(view, "ngcore:///iab_purchase?order_id=" + orderId + "&product_id=" + productId
        + "&unit_price=" + unitPrice);
  }

  /** The path of the result page the dashboard is started on. */
  private String dashboardPath() {
    // Waits until an activity has been started from the game activity, then takes it off the queue
    // so that later calls see only newer ones.
    TestHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent started = shadowOf(activity).getNextStartedActivity();
    // Strips the host so that assertions compare only the path and query of default_url.
    return started.getStringExtra("default_url").replace("https://sb-sp.platform.example", "");
  }
}
