/*
 * Handles the result of one consume attempt started by RetryConsumeTask and decides when the retry
 * cycle ends. Both success and reaching the attempt limit shut down and clear the lifecycle's
 * retryScheduler, reset retryConnectBillingClient to zero and clear inQueryPurchasesAsyncSequence.
 * A failure below the limit leaves all three unchanged.
 */
package app.core;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.ralnevan.android.iab.RalnevanBillingLifecycle;

public class RetryConsumeListener implements ConsumeResponseListener {
    public final RalnevanBillingLifecycle lifecycle;
    public RetryConsumeListener(RalnevanBillingLifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    @Override
    public void onConsumeResponse(BillingResult result, String outToken) {
        // Success also zeroes retryCount, the value ConsumePurchaseTask includes in its success
        // report.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            RemoteLogger.reportStage("07:retryConsumeSucceed");

            lifecycle.retryCount = 0;
            if (lifecycle.retryScheduler != null) {
                lifecycle.retryScheduler.shutdown();
                lifecycle.retryScheduler = null;
            }
            lifecycle.retryConnectBillingClient = 0;
            lifecycle.inQueryPurchasesAsyncSequence = false;
        } else {
            String msg = result.getDebugMessage();
            RemoteLogger.reportEvent(RemoteLogger.orderId, "07:retryConsumeFailed", msg);
            Log.i("RalnevanBillingLifecycle", "consume failed, wait for another retry.");
            // RetryConsumeTask increments the counter before each attempt. Starting from zero, the
            // tenth attempt sees 10, so the cycle ends on the tenth consecutive failure.
            if (lifecycle.retryConnectBillingClient >= 10) {
                RemoteLogger.reportEvent(RemoteLogger.orderId, "07:retryConsumeFailed", "reached the retry limit");

                if (lifecycle.retryScheduler != null) {
                    lifecycle.retryScheduler.shutdown();
                    lifecycle.retryScheduler = null;
                }
                lifecycle.retryConnectBillingClient = 0;
                lifecycle.inQueryPurchasesAsyncSequence = false;
            }
        }
    }
}
