/*
 * Runs when the resend confirmation dialog completes. It logs the stage, shows a progress message
 * through the lifecycle's dialog helper, and submits a ProcessPurchaseTask for the kept purchase
 * to the lifecycle's worker.
 */
package app.core;

import android.util.Log;

import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.iab.RalnevanBillingLifecycle;

public class ResendReceiptCallback implements ConfirmDialogController.CompletionListener {
    public final PurchaseInfo purchase;

    public ResendReceiptCallback(BillingUiUtils parentDialog, PurchaseInfo purchase) {
        this.purchase = purchase;
    }

    @Override
    public void onComplete() {
        Log.i("RalnevanBillingUiUtils", "Resend orphaned receipt.");
        RalnevanBillingLifecycle lifecycle = RalnevanBillingLifecycle.getInstance();
        RemoteLogger.reportStage("08:resendUnconsumedPurchase");
        BillingUiUtils dialogHelper = lifecycle.dialogHelper;
        dialogHelper.showProgress("\u8cfc\u5165\u30c7\u30fc\u30bf\u3092\n\u9001\u4fe1\u4e2d\u3067\u3059...", null);
        // If submit throws any exception, the stage failure is reported and billing fails with
        // code -10016.
        try {
            lifecycle.worker.submit(new ProcessPurchaseTask(lifecycle, this.purchase));
        } catch (Exception e) {
            RemoteLogger.reportStage("08-1:resendUnconsumedPurchaseFailed");
            lifecycle.billingFailed(-10016);
        }
    }
}
