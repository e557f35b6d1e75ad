/*
 * Sends a purchase's receipt through RalnevanBillingRepository, then asks the lifecycle's billing
 * client to consume the purchase token only when the send result code is 102 or 301. The consume
 * callback reports success or failure to RemoteLogger and resets the lifecycle's retryCount on
 * success. For result 102 only, it then passes the purchase to queryPurchaseDetailsAndNotify along
 * with the platform's current in-app billing listener.
 */
package app.core;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.iab.RalnevanBillingLifecycle;
import com.ralnevan.android.iab.RalnevanBillingRepository;
import com.ralnevan.android.iab.RalnevanBillingResult;

public class ConsumePurchaseTask implements Runnable {
    public final RalnevanBillingLifecycle lifecycle;
    public final PurchaseInfo purchase;

    public ConsumePurchaseTask(RalnevanBillingLifecycle lifecycle, PurchaseInfo purchase) {
        this.lifecycle = lifecycle;
        this.purchase = purchase;
    }

    @Override
    public void run() {
        // The receipt goes out before any consume. A purchase whose send result is any other code
        // is therefore left unconsumed.
        final RalnevanBillingResult billingResult = RalnevanBillingRepository.sendReceipt(this.purchase);
        int result = billingResult.resultCode;

        // Any other result code ends the task here: the token is not consumed and no listener is
        // notified.
        if ((result != 102)
                && (result != 301)) {
            return;
        }

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(this.purchase.purchaseToken)
                .build();
        this.lifecycle.billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String outToken) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    String extra = "retry count: ";

                    // The count is logged before it is reset to zero below, so the success report
                    // shows how many retries came before it.
                    extra = extra.concat(lifecycle.retryCount + "");
                    RemoteLogger.reportEvent(RemoteLogger.orderId, "08-1:consumePurchasedItemIfNecessarySucceed", extra);

                    lifecycle.retryCount = 0;
                } else {
                    String msg = result.getDebugMessage();
                    RemoteLogger.reportEvent(RemoteLogger.orderId, "08-1:consumePurchasedItemIfNecessaryFailed", msg);
                }
                // This is the receipt result captured in run(), not the consume result. So 301
                // consumes without notifying, and 102 notifies whether or not the consume
                // succeeded.
                int resultCode = billingResult.resultCode;
                if (resultCode != 102)
                    return;

                Platform platform = Platform.getInstance();
                Ralnevan.InAppBillingListener listener;
                // The listener is read while holding the platform instance's monitor. When none is
                // set, the purchase details are not queried.
                synchronized (platform) {
                    listener = platform.inAppBillingListener;
                }
                if (listener == null)
                    return;
                lifecycle.queryPurchaseDetailsAndNotify(purchase, listener);
            }
        });
    }
}
