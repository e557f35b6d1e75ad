/*
 * Runnable that defers RalnevanBillingLifecycle.processPurchase for one lifecycle and purchase to
 * the executor that runs it, such as the lifecycle's worker in ResendReceiptCallback.
 */
package app.core;

import com.ralnevan.android.iab.RalnevanBillingLifecycle;

public class ProcessPurchaseTask implements Runnable {
    public final RalnevanBillingLifecycle lifecycle;
    public final PurchaseInfo purchase;

    public ProcessPurchaseTask(RalnevanBillingLifecycle lifecycle, PurchaseInfo purchase) {
        this.lifecycle = lifecycle;
        this.purchase = purchase;
    }

    @Override
    public void run() {
        RalnevanBillingLifecycle.processPurchase(this.lifecycle, this.purchase);
    }
}
