/*
 * Runs one more attempt to consume a purchase token. It logs the attempt number, marks the
 * lifecycle as inside the query-purchases sequence, counts the attempt and starts an asynchronous
 * consume whose result goes to RetryConsumeListener.
 */
package app.core;

import com.android.billingclient.api.ConsumeParams;
import com.ralnevan.android.iab.RalnevanBillingLifecycle;

public class RetryConsumeTask implements Runnable {
    public final RalnevanBillingLifecycle lifecycle;
    public final String token;

    public RetryConsumeTask(RalnevanBillingLifecycle lifecycle, String token) {
        this.lifecycle = lifecycle;
        this.token = token;
    }

    @Override
    public void run() {
        String extra = "retry count:" + this.lifecycle.retryConnectBillingClient;
        RemoteLogger.reportEvent(RemoteLogger.orderId, "07:retryConsume", extra);
        this.lifecycle.inQueryPurchasesAsyncSequence = true;
        // Incremented before consumeAsync, so the listener's limit check already includes this
        // attempt.
        this.lifecycle.retryConnectBillingClient++;
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(this.token).build();
        this.lifecycle.billingClient.consumeAsync(consumeParams, new RetryConsumeListener(this.lifecycle));
    }
}
