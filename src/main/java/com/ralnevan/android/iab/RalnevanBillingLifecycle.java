/*
 * Runs Google Play one-time purchases as a singleton that is also the BillingClient's purchase and
 * connection listener. A purchase moves through named steps guarded by enterSequence/exitSequence:
 * product details are queried and the store price is compared with the expected one, the billing
 * flow is launched, onPurchasesUpdated checks the purchase, processPurchase sends the receipt on
 * the worker thread and then consumes it, and consumePurchase's callback ends in one of the
 * terminal methods. Each terminal method (billingSucceed, billingFailed, billingCancelled,
 * billingAlreadyProcessed) dismisses progress, reports, publishes a result and clears the sequence
 * and the purchase lock. createInstance must run before getInstance, and the client is rebuilt
 * whenever the front activity changes and the connection is not ready.
 */
package com.ralnevan.android.iab;

import app.core.BillingUiUtils;
import app.core.ConsumePurchaseTask;
import app.core.PurchaseInfo;
import app.core.PurchaseQueryListener;
import app.core.RemoteLogger;
import app.core.RetryConsumeTask;
import app.core.RetryDialogCallback;
import app.core.UiDispatchTask;
import app.jp.login.DialogController;
import app.jp.login.LoginWithTokenRunnable;
import app.web.SessionState;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.lang.SDKException;

import sdk.SdkConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Registered as the purchase listener and the connection listener of each BillingClient it builds,
 * so store callbacks for purchases and connection come back to this object.
 */
public class RalnevanBillingLifecycle extends ActivityStorage.NoOpActivityListener implements PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Volatile so the double-checked lock in createInstance publishes a fully built object to
     * other threads.
     */
    public static volatile RalnevanBillingLifecycle instance = null;
    /**
     * Stays null until connectBillingClient first runs, and is replaced whenever it is found not
     * ready; callers check it for null and isReady before use.
     */
    public BillingClient billingClient;
    /**
     * Created lazily by scheduleRetryConsume and shared by every periodic consume retry.
     */
    public ScheduledExecutorService retryScheduler;
    public int retryConnectBillingClient = 0;
    /**
     * Set at the start of purchaseItem and checkOrphanedReceipt and cleared by each terminal
     * method; while true, consumePurchasedProductIfNecessary does nothing, so the background sweep
     * cannot consume a purchase that a running sequence is handling.
     */
    public boolean inQueryPurchasesAsyncSequence = false;
    /**
     * Counts runs of consumePurchasedProductIfNecessary; it is never reset in this class, so the
     * sweep stops for the life of the instance once the cap is passed.
     */
    public int retryCount = 0;
    /**
     * Time in epoch milliseconds of the last sweep; it starts at 0, so the first sweep is never
     * throttled.
     */
    public long lastRunTime = 0;

    /**
     * Receives exactly one RalnevanBillingResult from each terminal method.
     */
    public final RalnevanBillingResult.ResultNotifier billingResultPublisher = new RalnevanBillingResult.ResultNotifier();
    public final BillingUiUtils dialogHelper = new BillingUiUtils();
    /**
     * Set by launchBillingFlow and cleared by every terminal method; used as the parent for the
     * receipt progress dialog and the retry dialog.
     */
    public Activity currentActivity = null;

    /**
     * Together with sequenceName this is a single-slot guard: only one named step can be active at
     * a time, and steps do not nest.
     */
    public boolean isSequenceRunning = false;
    public String sequenceName = "";

    // single thread task executor
    public final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Used only to delay reconnection after the billing service disconnects.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private RalnevanBillingLifecycle() {
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating one.
     */
    public static void createInstance() {
        if (instance == null) {
            synchronized (RalnevanBillingLifecycle.class) {
                if (instance == null) {
                    instance = new RalnevanBillingLifecycle();
                }
            }
        }
    }

    /**
     * Logs a warning with a fresh exception so the log shows the caller's stack, but still returns
     * null when createInstance has not run.
     */
    public static RalnevanBillingLifecycle getInstance() {
        if (instance == null) {
            Log.w("RalnevanBillingLifecycle", "RalnevanBillingLifecycle's instance is not created yet.", new IllegalStateException());
        }
        return instance;
    }

    /**
     * Warns in the same way as getInstance, then returns this object's client, which is null
     * before the first connectBillingClient.
     */
    public BillingClient getBillingClient() {
        if (instance == null) {
            Log.w("RalnevanBillingLifecycle", "RalnevanBillingLifecycle's instance is not created yet.", new IllegalStateException());
        }
        return billingClient;
    }

    /** Call this method when billing finishes by successfully. */
    public void billingSucceed(final int resultCode, final PurchaseInfo info) {
        // The order matters: the sequence and the purchase lock are cleared before the listener is
        // notified, so a new purchase can start while the follow-up product query is still in
        // flight.
        dialogHelper.dismissProgress();
        currentActivity = null;
        String orderId = RemoteLogger.orderId;
        RemoteLogger.reportEvent(orderId, "09:IabFinished", String.valueOf(resultCode));
        billingResultPublisher.notifyResult(new RalnevanBillingResult(RalnevanBillingResult.Status.SUCCEED, 0));
        inQueryPurchasesAsyncSequence = false;

        forceExitSequence();

        Platform platform = Platform.getInstance();
        final Ralnevan.InAppBillingListener callback;
        // The listener field on Platform is read under a lock on that object and copied to a
        // local, so the asynchronous callback below uses the value seen here.
        synchronized (platform) {
            callback = platform.inAppBillingListener;
        }
        // With no listener or no purchase info, the success is only published through
        // billingResultPublisher.
        if (callback != null && info != null) {
            queryPurchaseDetailsAndNotify(info, callback);
        }
    }

    /** Call this method when billing fails. */
    public void billingFailed(final int errorCode) {
        // Same teardown as billingSucceed with a FAILED status, but no purchase listener is
        // notified.
        dialogHelper.dismissProgress();
        currentActivity = null;
        String orderId = RemoteLogger.orderId;
        RemoteLogger.reportEvent(orderId, "09:IabFinished", String.valueOf(errorCode));
        billingResultPublisher.notifyResult(new RalnevanBillingResult(RalnevanBillingResult.Status.FAILED, errorCode));

        forceExitSequence();
        inQueryPurchasesAsyncSequence = false;
    }

    /** Call this method when billing is cancelled. */
    public void billingCancelled(final int errorCode, final String desc) {
        dialogHelper.dismissProgress();
        currentActivity = null;
        String orderId = RemoteLogger.orderId;
        // The description is appended to the logged code, so a user cancel from onPurchasesUpdated
        // is reported as "1, Purchase canceled".
        RemoteLogger.reportEvent(orderId, "09:IabFinished", String.valueOf(errorCode) + ", " + desc);
        billingResultPublisher.notifyResult(new RalnevanBillingResult(RalnevanBillingResult.Status.CANCELLED, errorCode, desc));

        forceExitSequence();
        inQueryPurchasesAsyncSequence = false;
    }

    /** Call this method when PurchaseStatus is ALREADY_PROCESSED. */
    public void billingAlreadyProcessed(final int errorCode) {
        // Reached from consumePurchase when the receipt result was 301; the code passed is 300 if
        // the consume succeeded or 200 if it failed.
        dialogHelper.dismissProgress();
        currentActivity = null;
        String orderId = RemoteLogger.orderId;
        RemoteLogger.reportEvent(orderId, "09:IabFinished", String.valueOf(errorCode));
        billingResultPublisher.notifyResult(new RalnevanBillingResult(RalnevanBillingResult.Status.ALREADY_PROCESSED, errorCode));

        forceExitSequence();
        inQueryPurchasesAsyncSequence = false;
    }

    // Completely force exit sequence.
    public final void forceExitSequence() {
        // Warns only when a step was really interrupted; exitSequence(null) then clears the guard
        // whatever step is active.
        if (isSequenceRunning) {
            Log.w("RalnevanBillingLifecycle", "Force exit from " + sequenceName + " sequence.");
        }
        exitSequence(null);
    }

    /**
     * Enter a sequence with the given name.
     * If another sequence is running this throws RalnevanBillingException.
     *
     * @throws RalnevanBillingException
     */
    public final void enterSequence(String targetSequence) throws RalnevanBillingException {
        // Fails whenever any step is active, including one with the same name, so each step must
        // be exited before the next is entered: for example, onPurchasesUpdated exits Step 2
        // before entering Step 3.
        if (isSequenceRunning) {
            Log.e("RalnevanBillingLifecycle", "Can't start " + targetSequence + " sequence because " + sequenceName + " is in progress.");
            String msg = "Cannot enter into " + targetSequence + " sequence.";
            throw new RalnevanBillingException(-1011, msg);
        } else {
            sequenceName = targetSequence;
            isSequenceRunning = true;
        }
    }

    /**
     * Attempt to leave a sequence with target name.
     * If the current sequence name is not same with given sequence name to be exited, this will just print out warning
     * message in the console. But if name is null, the sequence will be complete, so exit anyway.
     */
    public final void exitSequence(String targetSequence) {
        // A null name clears unconditionally. A matching name clears only that step. The cleared
        // name becomes the literal text "null", not a null reference.
        if (targetSequence == null || targetSequence.equals(sequenceName)) {
            sequenceName = "null";
            isSequenceRunning = false;
        } else {
            // just print out warning message for debugging.
            Log.w("RalnevanBillingLifecycle", "Unexpected operation.  Expected:" + targetSequence
                    + ", Now:" + sequenceName + ". Skip exiting from sequence.");
        }
    }

    /**
     * Start Ralnevan Purchase Sequence.
     * <p>
     * <ul>
     * <li>1. Begin query product info;</li>
     * <li>2. If valid info was gotten, launch purchasing flow;</li>
     * <li>3. If success to purchase this item. Use Ralnevan server side to verify the code, then consume this item;</li>
     * </ul>
     * </p>
     */
    public void purchaseItem(String orderID, String productID, String unitPrice) {

        // lockdown
        inQueryPurchasesAsyncSequence = true;

        // set order id in ralnevan api response
        RemoteLogger.orderId = orderID;

        // Builds a colon-separated device description (device, carrier, ABI, OS release, app
        // version, SDK version) that is attached to the start event.
        Platform platform = Platform.getInstance();
        String paramString = Build.DEVICE + ":" +
                platform.carrierName + ":" +
                Build.CPU_ABI + ":" +
                Build.VERSION.RELEASE + ":" +
                platform.versionName + ":" +
                SdkConfig.getSdkVersion();
        // URL-encode this param string. To avoid corrupting the log record.
        String urlEncodedParamStr = "";
        // The encoding name is fixed, so the catch should not be reached; if it were, an empty
        // string would be logged.
        try {
            urlEncodedParamStr = URLEncoder.encode(paramString, "UTF-8");
        } catch (UnsupportedEncodingException ue) {
            // pass
        }
        // The start event is reported before the availability check, so even a purchase that
        // cannot start leaves a start record under this order id.
        RemoteLogger.reportEvent(RemoteLogger.orderId, "01:IabStarted", urlEncodedParamStr);

        // check if we can start purchase sequence
        if (!canStartPurchase()) {
            // Nothing was entered or reported as failed on this path; the user only sees the
            // unavailable dialog.
            dialogHelper.showBillingUnavailable();
            return;
        }

        double unitPriceDouble = 0;
        try {
            // The price must be plain numeric text: "120" becomes 120.0, while "abc" or a null
            // value ends the purchase through billingFailed before any store call.
            unitPriceDouble =  Double.parseDouble(unitPrice);
        } catch (NumberFormatException e) {
            RemoteLogger.reportEvent(RemoteLogger.orderId, "01-1:IabStartedFailed", "Can not parse Ralnevan unitPrice String to double.");
            billingFailed(-1031);
            return;
        }

        // Step 1 is exited in the product-details callback or by a terminal method; an already
        // running step makes enterSequence throw, and the purchase ends as failed.
        try {
            enterSequence("IAB Normal Purchase Step 1: Query ProductDetails");
            queryProductDetails(productID, unitPriceDouble);

        } catch (RalnevanBillingException e) {
            Log.e("RalnevanBillingLifecycle", e.message);
            // billingFailed exits the sequence as well; the explicit exit here also logs which
            // step was interrupted.
            forceExitSequence();
            billingFailed(-10031);
        }
    }

    /**
     * Looks up in-app purchases left in the store under its own named step and hands the result to
     * PurchaseQueryListener; the step and the purchase lock are not cleared in this method when
     * the query is submitted.
     */
    public void checkOrphanedReceipt() {
        // check if we can start purchase sequence
        if (!canStartPurchase()) {
            dialogHelper.showBillingUnavailable();
            return;
        }
        try {
            // Entering the step first means a running purchase makes this method fail and not
            // start a second query.
            enterSequence("IAB Pending Purchase Step 1: Query Pending Purchases");
            inQueryPurchasesAsyncSequence = true;
            // The query is issued from the worker thread, so it queues behind any receipt or
            // consume task already submitted.
            worker.submit(new Runnable() {
                @Override
                public void run() {
                    // get purchased items
                    QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.SkuType.INAPP)
                            .build();

                    billingClient.queryPurchasesAsync(params, new PurchaseQueryListener(RalnevanBillingLifecycle.this));
                }
            });
        } catch (RalnevanBillingException e) {
            Log.e("RalnevanBillingLifecycle", e.message);
            billingFailed(-10014);
        } catch (Exception e) {
            billingFailed(-10015);
        }
    }

    /**
     * Consume a purchased product that's not yet consumed.
     */
    public void consumePurchasedProductIfNecessary() {
        // don't need to consume if login is not yet done
        try {
            // Any failure to reach a logged-in controller, reported as SDKException, or a login
            // that has not finished, means there is no account to credit, so the sweep stops.
            JPLoginController loginController = (JPLoginController) LoginController.getInstance();
            if (loginController.loginSequence != LoginController.LoginSequence.LOGIN_DONE) {
                return;
            }
        } catch (SDKException e) {
            // no one logged in, nothing to consume.
            return;
        }

        // don't consume when start a purchase sequence;
        if (inQueryPurchasesAsyncSequence) {
            return;
        }

        // Skip if a purchase sequence can't be started now.
        if (!canStartPurchase()) {
            return;
        }

        // run this task a limited number of times
        // Most of the times, there are no purchased product to consume
        final int MAX_RETRY_COUNT = 3;
        // The count is checked before it is incremented, so runs happen at counts 0, 1, 2 and 3,
        // which makes at most four sweeps.
        if (retryCount > MAX_RETRY_COUNT) {
            return;
        }

        // Throttle this method to run once in 10 minutes.
        final long RUN_INTERVAL = 10 * 60 * 1000;
        // With a ten-minute interval (600000 ms), a call 599999 ms after the last run returns here
        // and a call 600000 ms after it proceeds.
        if (System.currentTimeMillis() - lastRunTime < RUN_INTERVAL) {
            return;
        }
        // Both the time and the count are updated before the asynchronous query, so a sweep counts
        // even if the query later fails or finds nothing.
        lastRunTime = System.currentTimeMillis();
        ++retryCount;

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build();
        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // A failed query ends this sweep quietly; the next one can run after the interval.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // Query failed; nothing to consume this time.
                    billingResult.getDebugMessage();
                    return;
                }

                PurchaseInfo candidate = null;
                // Only the first purchase in the PURCHASED state is taken; pending ones are
                // skipped, and any others are left for later sweeps.
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        candidate = new PurchaseInfo(purchase);
                        break;
                    }
                }

                if (candidate == null) {
                    return;
                }

                // consume this product. The method called by this runnable will call for consumption
                final PurchaseInfo purchase = candidate;
                // Consumption runs on the worker so it is serialized with any receipt processing
                // queued there.
                worker.submit(new ConsumePurchaseTask(RalnevanBillingLifecycle.this, purchase));
            }
        });
    }

    @Override
    public void onFrontActivityChanged(Activity newFrontActivity) {
        super.onFrontActivityChanged(newFrontActivity);

        // Every front-activity change goes through connectBillingClient, which keeps a live
        // connection and rebuilds only when the client is missing or not ready.
        connectBillingClient(newFrontActivity);
    }

    /**
     * Builds a client bound to the given context when the current one is absent or not ready, and
     * starts an asynchronous connection whose outcome comes back through onBillingSetupFinished or
     * onBillingServiceDisconnected.
     */
    public final void connectBillingClient(Context context) {
        if (billingClient != null && billingClient.isReady()) {
            Log.i("RalnevanBillingLifecycle", "the billing client connection is still alive, skip reconnecting.");
        } else {
            // The old reference is dropped before the new client is built; its connection is not
            // ended here.
            billingClient = null;
            billingClient = BillingClient.newBuilder(context)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
            // A newly built client has not connected yet, so this check lets startConnection run
            // for it.
            if (!billingClient.isReady()) {
                billingClient.startConnection(this);
            }
        }
    }

    @Override
    public void onPurchasesUpdated(
            BillingResult billingResult,
            List<Purchase> purchases) {
        // purchase sequence from google.
        RemoteLogger.reportStage("03-1:launchBillingFlowResponseReceived");
        // Leaves the launch step; if a different step is active, it is left as it is and only a
        // warning is logged.
        exitSequence("IAB Normal Purchase Step 2: Launch Billing");
        try {
            // If any step is still active, including one not left by the previous line, this
            // update is ignored and no terminal method runs for it.
            enterSequence("IAB Normal Purchase Step 3: Purchase Updated");
        } catch (RalnevanBillingException e) {
            // already billing in progress, ignore it.
            Log.i("RalnevanBillingLifecycle", "Since the former IAB is still in progress, ignore it.");
            return;
        }


        // Needs both an OK code and a non-null list; an OK code with a null list matches none of
        // the branches below, so Step 3 stays entered.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // only the first purchase is handled
            Iterator<Purchase> iterator = purchases.iterator();
            // Only the first purchase is processed; an empty list leaves Step 3 entered with no
            // terminal call.
            if (iterator.hasNext()) {
                Purchase purchase = iterator.next();
                // success response received
                RemoteLogger.reportStage("03-2:launchBillingFlowSucceed");

                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    RemoteLogger.reportStage("04:handlePurchase");

                    PurchaseInfo purchaseInfo = new PurchaseInfo(purchase);
                    // successful purchase!
                    boolean fValidSig = true;
                    // Both the purchase JSON and its signature must be non-null and non-empty
                    // before the receipt is sent.
                    if ((purchaseInfo.originalJson == null)
                            || (purchaseInfo.signature == null)
                            || (purchaseInfo.originalJson.length() <= 0)
                            || (purchaseInfo.signature.length() <= 0)) {

                        fValidSig = false;
                    }
                    if (!fValidSig) {
                        Log.e("RalnevanBillingLifecycle", "BUG: either signedData or signature is null.");
                        RemoteLogger.reportEvent(RemoteLogger.orderId, "04-1:handlePurchaseFailed", "IAB returned null purchaseData or dataSignature");
                        billingFailed(-1022);
                    } else {
                        // Moves from Step 3 to Step 4 before sending, so processPurchase can exit
                        // Step 4 by name.
                        exitSequence("IAB Normal Purchase Step 3: Purchase Updated");
                        try {
                            enterSequence("IAB Normal Purchase Step 4: Coin Purchase");
                            RemoteLogger.reportStage("04-3:handlePurchaseSucceed");
                            sendIabReceipt(purchaseInfo);
                        } catch (RalnevanBillingException e) {
                            Log.e("RalnevanBillingLifecycle", e.message);
                            billingFailed(-10051);
                        }
                    }

                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    RemoteLogger.reportStage("04-4:handlePendingPurchaseTransaction");
                    billingFailed(-1027);
                } else {
                    RemoteLogger.reportStage("04-5:handleUnspecifiedStatePurchase");
                    billingFailed(-1029);
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user canceling the purchase flow.
            RemoteLogger.reportEvent(RemoteLogger.orderId,"03-3:launchBillingFlowCancelled", "Purchase canceled");
            // A user cancel maps to code 1, and no error code from the store result is kept.
            billingCancelled(1, "Purchase canceled");
        } else {
            // Handle any other error codes.
            String msg = "Purchase failed. Result code: " + billingResult.getResponseCode() + ". Response: " + billingResult.getDebugMessage();
            Log.e("RalnevanBillingLifecycle", msg);
            RemoteLogger.reportEvent(RemoteLogger.orderId,"03-4:launchBillingFlowFailed", msg);
            // Any other store response code, such as a network or service error, is passed on as
            // the failure code.
            billingFailed(billingResult.getResponseCode());
        }
    }

    /** Query product details from google library. */
    public final void queryProductDetails(final String productID, final double unitPriceDouble) {
        RemoteLogger.reportStage("02:queryProductDetails");

        if (billingClient == null) {
            Log.w("RalnevanBillingLifecycle", "calling queryProductDetailsAsync failed due to null BillingClient");
            billingFailed(-10002);
            return;
        }

        if (!billingClient.isReady()) {
            Log.w("RalnevanBillingLifecycle", "calling queryProductDetailsAsync failed due to BillingClient is not really");
            billingFailed(-10001);
            return;
        }
        // Ready to query product details.
        // Query the product detail asynchronously
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productID)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
        );
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        // The progress dialog stays up until the product-details callback dismisses it, whatever
        // the outcome.
        dialogHelper.showProgress("商品情報\n取得中です...", null);

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        RemoteLogger.reportStage("02-1:queryProductDetailsResponseReceived");
                        // Step 1 is exited before any other checks so that Step 2 can be entered
                        // below.
                        exitSequence("IAB Normal Purchase Step 1: Query ProductDetails");

                        dialogHelper.dismissProgress();
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.e("RalnevanBillingLifecycle", "queryProductDetails failed");
                            String testInfo = billingResult.getDebugMessage();
                            RemoteLogger.reportEvent(RemoteLogger.orderId,"02-2:queryProductDetailsFailed", testInfo);
                            billingFailed(-10011);

                            return;
                        }

                        // Looks for the entry whose id equals the requested one; an empty list or
                        // no match falls through to the failure at the end.
                        for (ProductDetails details : productDetailsList) {
                            // find the one in the product details list that matches the productID
                            String detailProductId = details.getProductId();
                            if (productID.equals(detailProductId)) {
                                // Only one-time offers carry a price here; a product without one
                                // cannot be priced and fails.
                                if (details.getOneTimePurchaseOfferDetails() == null) {
                                    RemoteLogger.reportEvent(RemoteLogger.orderId,"02-6:queryProductDetailsFailed", "ProductDetails.OneTimePurchaseOfferDetails is null.");
                                    billingFailed(-10117);
                                    return;
                                }
                                // The store gives prices in micro-units: 120000000 micros divided
                                // by 1000000 gives 120.0.
                                double amount = details.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000.;

                                // Compared with exact equality against the parsed caller price: a
                                // store price of 120.0 with a caller price of "120" passes, while
                                // "120.5" fails.
                                if (amount != unitPriceDouble) {
                                    RemoteLogger.reportEvent(RemoteLogger.orderId,"02-6:queryProductDetailsFailed", "unitPrices are different.");
                                    // the Ralnevan unit price doesn't match the store price
                                    billingFailed(-1031);
                                    return;
                                }

                                RemoteLogger.reportStage("02-4:queryProductDetailsSucceed");
                                try {
                                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                                    productDetailsParamsList.add(
                                            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()
                                    );

                                    // Step 2 stays entered while the store UI is open and is
                                    // exited in onPurchasesUpdated.
                                    enterSequence("IAB Normal Purchase Step 2: Launch Billing");
                                    launchBillingFlow(RalnevanBillingLifecycle.this, productDetailsParamsList);
                                } catch (RalnevanBillingException e) {
                                    Log.e("RalnevanBillingLifecycle", e.message);
                                    billingFailed(-10041);
                                }

                                // The first matching entry ends the search, whatever its outcome.
                                return;
                            }
                        }

                        // Reached only when no returned product matches the requested id.
                        RemoteLogger.reportStage("02-5:queryProductDetailsFailed");
                        billingFailed(-10012);
                    }
                }
        );


    }

    /** Launch purchase by these found item ids. */
    public static void launchBillingFlow(RalnevanBillingLifecycle instance, final List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList) {
        RemoteLogger.reportStage("03:launchBillingFlow");

        if (instance.billingClient == null) {
            Log.w("RalnevanBillingLifecycle", "calling launchBillingFlow failed due to null BillingClient");
            instance.billingFailed(-10002);
            return;
        }

        if (!instance.billingClient.isReady()) {
            Log.w("RalnevanBillingLifecycle", "calling launchBillingFlow failed due to BillingClient is not really");
            instance.billingFailed(-10001);
            return;
        }
        // Product Details are good.
        BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();

        flowParamsBuilder.setProductDetailsParamsList(productDetailsParamsList);

        // attach the obfuscated account id when a session is available
        SessionState sessionState = SessionState.instance;
        if (sessionState != null) {
            String sessionId = sessionState.sessionId;
            if (!sessionId.isEmpty()) {
                flowParamsBuilder.setObfuscatedAccountId(sessionId);
            }
        }

        BillingFlowParams flowParams = flowParamsBuilder.build();

        // Save the current Activity object, for using in UI dialog during billing flow process.
        Activity currentActivity = ActivityStorage.getInstance().getActiveActivity();
        instance.currentActivity = currentActivity;

        // The purchase result is not returned here; it arrives through onPurchasesUpdated on this
        // same object.
        instance.billingClient.launchBillingFlow(currentActivity, flowParams);
    }

    /** Handle the Ralnevan server result of the purchase, then consume it or show a retry dialog. */
    public static void processPurchase(final RalnevanBillingLifecycle instance, PurchaseInfo purchaseInfo) {

        // Runs on the worker thread via sendIabReceipt; sendReceipt returns its result
        // synchronously, so the worker is held for the whole send.
        final RalnevanBillingResult billingResult = RalnevanBillingRepository.sendReceipt(purchaseInfo);

        instance.dialogHelper.dismissProgress();
        // Step 4 is exited by name before branching, so Step 5 can be entered for either consume
        // path.
        instance.exitSequence("IAB Normal Purchase Step 4: Coin Purchase");

        switch (billingResult.resultCode) {
            // Result 301 consumes with isAlreadyProcessed true, so the purchase ends in
            // billingAlreadyProcessed with code 300 or 200.
            case 301:
                try {
                    instance.enterSequence("IAB Normal Purchase Step 5: Consume");
                    instance.consumePurchase(true, purchaseInfo);
                } catch (RalnevanBillingException e) {
                    Log.e("RalnevanBillingLifecycle", e.message + "\nDesc: " + e);
                    instance.billingFailed(-10021);
                }
                break;
            // Result 102 consumes with isAlreadyProcessed false, so it ends in billingSucceed with
            // code 100 or 101.
            case 102:
                // A non-daemon timer runs UiDispatchTask with the dialog helper 5000 ms later,
                // while the consume below starts at once.
                final Timer timer = new Timer(false);
                timer.schedule(new UiDispatchTask(instance.dialogHelper), 5000);
                try {
                    instance.enterSequence("IAB Normal Purchase Step 5: Consume");
                    instance.consumePurchase(false, purchaseInfo);
                } catch (RalnevanBillingException e) {
                    Log.e("RalnevanBillingLifecycle", e.message + "\nDesc: " + e);
                    instance.billingFailed(-10021);
                }
                break;
            // No step is entered and no terminal method runs here; the next step depends on the
            // user's choice, which goes to RetryDialogCallback along with the purchase and the
            // result code.
            case -1008: {
                // network error: ask the user to retry sending the receipt
                Activity activity = instance.currentActivity;
                RemoteLogger.reportStage("05-12:sendIabReceiptShowRetryDialog");
                RetryDialogCallback retryCallback = new RetryDialogCallback(instance.dialogHelper, purchaseInfo, billingResult.resultCode, activity);
                try {
                    DialogController dialogController = (DialogController) ConfirmDialogController.getInstance();
                    String title = "ネットワークエラー";
                    String message = "購入データが送信\nできませんでした。\n\nネットワーク接続を確認して\n再試行してください。";
                    // Without a saved activity the dialog controller is called directly from the
                    // worker thread; otherwise the dialog is posted to that activity's UI thread.
                    if (activity == null) {
                        dialogController.showConfirmDialogWithCallback(title, message, "再試行", "キャンセル", retryCallback);
                    } else {
                        activity.runOnUiThread(new LoginWithTokenRunnable(dialogController, activity, title, message,
                                "再試行", "キャンセル", retryCallback));
                    }
                } catch (SDKException e) {
                    Log.w("RalnevanBillingUiUtils", "could not show retry-confirmation-dialog.", e);
                    // If the dialog controller cannot be obtained, the purchase ends as failed and
                    // the receipt is not resent from this path.
                    getInstance().billingFailed(-1023);
                }
                break;
            }
            // Any other server result ends the purchase as failed with one fixed code.
            default:
                instance.billingFailed(-10022);
                break;
        }
    }

    /** Send the receipt to the Ralnevan server for verification. */
    public void sendIabReceipt(final PurchaseInfo purchaseInfo) {
        // The JSON is read into a local but not used in this method; the whole PurchaseInfo goes
        // to processPurchase.
        String originalJson = purchaseInfo.originalJson;
        RemoteLogger.reportStage("05:sendIabReceipt");


        // The progress dialog is tied to the saved activity only when it is a
        // RalnevanDashboardActivity; otherwise no parent is passed.
        if (currentActivity instanceof RalnevanDashboardActivity) {
            dialogHelper.showProgress("購入データを\n送信中です...", currentActivity);
        }
        else {
            dialogHelper.showProgress("購入データを\n送信中です...", null);
        }

        try {
            // Submitting to the single worker moves the blocking receipt send off the caller's
            // thread and keeps it in order with other queued billing work.
            worker.submit(new Runnable() {
                @Override
                public void run() {
                    // launch task to run purchase then consume sequence
                    RalnevanBillingLifecycle.processPurchase(RalnevanBillingLifecycle.this, purchaseInfo);
                }
            });
        }
        catch (Exception e) {
            RemoteLogger.reportStage("05-1:sendIabReceiptFailed");
            billingFailed(-1028);
        }
    }

    /** Consume purchase to make it purchaseable. */
    public final void consumePurchase(final boolean isAlreadyProcessed, final PurchaseInfo purchaseInfo) {
        RemoteLogger.reportStage("06:consumePurchase");
        final String itemDetail = purchaseInfo.productId + "(" + purchaseInfo.purchaseToken + ")";
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseInfo.purchaseToken)
                .build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                RemoteLogger.reportStage("06-1:consumePurchaseResponseReceived");
                // Step 5 is exited before the terminal call, which also clears any step left
                // active.
                exitSequence("IAB Normal Purchase Step 5: Consume");

                if (isAlreadyProcessed) {
                    final int resultCode;
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        RemoteLogger.reportStage("06-2:consumeAlreadyProcessedPurchaseSucceed");
                        resultCode = 300;
                    } else {
                        // failed to consume. but ralnevan succeed already.
                        Log.e("RalnevanBillingLifecycle", "Error consuming " + itemDetail + ". "
                                + billingResult.getDebugMessage());
                        RemoteLogger.reportEvent(RemoteLogger.orderId,"06-3:consumeAlreadyProcessedPurchaseFailed", billingResult.getDebugMessage());
                        resultCode = 200;
                        // retry consuming it periodically
                        scheduleRetryConsume(RalnevanBillingLifecycle.this, purchaseInfo.purchaseToken);
                    }
                    billingAlreadyProcessed(resultCode);
                } else {
                    // server verification success

                    final int resultCode;
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        RemoteLogger.reportStage("06-4:consumePurchaseSucceed");
                        resultCode = 100;
                    } else {
                        // failed to consume
                        Log.e("RalnevanBillingLifecycle", "Error consuming " + itemDetail + ". "
                                + billingResult.getDebugMessage());
                        RemoteLogger.reportEvent(RemoteLogger.orderId,"06-5:consumePurchaseFailed", billingResult.getDebugMessage());
                        resultCode = 101;
                        // retry consuming it periodically
                        scheduleRetryConsume(RalnevanBillingLifecycle.this, purchaseInfo.purchaseToken);
                    }
                    // Passes purchaseInfo on, so billingSucceed can look up its price and notify
                    // the app listener.
                    billingSucceed(resultCode, purchaseInfo);
                }
            }
        });

    }

    /** Retry consuming the given purchase token every 60 seconds. */
    public static void scheduleRetryConsume(RalnevanBillingLifecycle instance, String purchaseToken) {
        if (instance.retryScheduler == null) {
            instance.retryScheduler = Executors.newSingleThreadScheduledExecutor();
        }
        try {
            // Scheduling errors, such as a shut-down executor, are ignored, so that token gets no
            // retry from this call.
            instance.retryScheduler.scheduleWithFixedDelay(new RetryConsumeTask(instance, purchaseToken), 60L, 60L, TimeUnit.SECONDS);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The setup result is read but not acted on; readiness is checked later through isReady and
     * getConnectionState in canStartPurchase.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        billingResult.getResponseCode();
        billingResult.getDebugMessage();
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Connection Drop, retry connecting to BillingClient
        try {
            // Reconnects one second after a disconnect using the activity that is active at that
            // moment; if that reconnect also drops, this method runs again and schedules another
            // attempt.
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    connectBillingClient(ActivityStorage.getInstance().getActiveActivity());
                }
            }, 1, TimeUnit.SECONDS);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Fills purchaseInfo with the store price and currency and then reports the purchase to the
     * app listener; a failed query or a product with no match or no one-time offer leaves those
     * fields as they were, and the listener is still called.
     */
    public final void queryPurchaseDetailsAndNotify(final PurchaseInfo purchaseInfo, final Ralnevan.InAppBillingListener callback) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(purchaseInfo.productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
        );
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (ProductDetails details : productDetailsList) {
                                if (purchaseInfo.productId.equals(details.getProductId())) {
                                    if (details.getOneTimePurchaseOfferDetails() != null) {
                                        // The price is converted from micro-units in the same way
                                        // as in queryProductDetails: 1200000000 micros gives
                                        // 1200.0.
                                        double amount = details.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000.;

                                        purchaseInfo.amount = amount;
                                        purchaseInfo.currency = details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                                    }
                                    break;
                                }
                            }
                        }

                        // all errors are ignored and purchase notification is finished.

                        // we got a purchase succeeded message. we push the message.
                        PurchasedItem item = new PurchasedItem(purchaseInfo.productId, purchaseInfo.amount, purchaseInfo.currency, purchaseInfo.purchaseTime, purchaseInfo.orderId);
                        callback.onPurchaseSucceeded(item);
                    }
                }
        );
    }

    /**
     * A purchase or pending-purchase check may start only when no step is active and the client
     * exists, reports ready and has the CONNECTED state; the first failing condition is logged and
     * the rest are not checked.
     */
    public final boolean canStartPurchase() {
        if (isSequenceRunning) {
            Log.w("RalnevanBillingLifecycle", "Can't start purchase sequence because " + sequenceName + " is in progress.");
            return false;
        }

        if (billingClient == null) {
            Log.w("RalnevanBillingLifecycle", "billing service unbound now..");
            return false;
        }

        if (!billingClient.isReady()) {
            Log.w("RalnevanBillingLifecycle", "BillingClient is not ready.");
            return false;
        }


        if (billingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTED) {
            Log.w("RalnevanBillingLifecycle", "BillingClient is not connected.");
            return false;
        }

        return true;
    }
}
