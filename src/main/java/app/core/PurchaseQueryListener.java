/*
 * Handles the billing client's answer to a purchases query in the pending-purchase step. After
 * leaving the query sequence, it either reports code 400 as already processed, or it starts a new
 * RemoteLogger order id and shows a confirmation dialog whose ResendReceiptCallback resends the
 * kept purchase. If the dialog cannot be shown, billing fails instead of resending.
 */
package app.core;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.iab.RalnevanBillingLifecycle;
import com.ralnevan.android.lang.SDKException;

import java.util.List;
import java.util.UUID;

public class PurchaseQueryListener implements PurchasesResponseListener {
    public final RalnevanBillingLifecycle lifecycle;
    public PurchaseQueryListener(RalnevanBillingLifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
        PurchaseInfo pendingPurchase = null;
        // A pending purchase fails the sequence; the first purchased one gets resent.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // List order decides the outcome: a PENDING entry before any PURCHASED one fails the
            // step, while a PURCHASED entry first stops the scan, so later pending entries are
            // never seen. Other states are skipped.
            for (Purchase purchase : purchases) {
                final int purchaseState = purchase.getPurchaseState();
                if (purchaseState == Purchase.PurchaseState.PENDING) {
                    RalnevanBillingLifecycle.getInstance().billingFailed(-1027);
                    return;
                } else if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                    pendingPurchase = new PurchaseInfo(purchase);
                    break;
                }
            }
        }

        // Also reached for a non-OK response. In that case pendingPurchase stays null and the step
        // ends with billingAlreadyProcessed(400).
        this.lifecycle.exitSequence("IAB Pending Purchase Step 1: Query Pending Purchases");
        if (pendingPurchase == null) {
            this.lifecycle.billingAlreadyProcessed(400);
        } else {
            // A fresh random UUID becomes RemoteLogger's shared order id, which the stage report
            // below and later event reports for the resend use.
            String sid = UUID.randomUUID().toString();
            RemoteLogger.orderId = sid;
            RemoteLogger.reportStage("00-1:getPendingPurchasesSucceed");
            BillingUiUtils utils = this.lifecycle.dialogHelper;
            ResendReceiptCallback callback = new ResendReceiptCallback(utils, pendingPurchase);
            try {
                ConfirmDialogController confirm = ConfirmDialogController.getInstance();
                String title = "注文データ再送";
                String content = "\u51e6\u7406\u304c\u5b8c\u4e86\u3057\u3066\u3044\u306a\u3044\u6ce8\u6587\u30c7\u30fc\u30bf\u304c\u3042\u308b\u305f\u3081\u3001\n"
                        + "\u6ce8\u6587\u30c7\u30fc\u30bf\u3092\u518d\u9001\u3057\u307e\u3059";
                // The dialog shows fixed title and message text with a single button, and the
                // callback performs the resend when the dialog completes.
                confirm.showConfirmDialog(title, content, "\u9001\u4fe1", callback);
            } catch (SDKException e) {
                // When the dialog cannot be shown, the kept purchase is not resent and billing
                // fails with code -1014.
                Log.e("RalnevanBillingUiUtils", "show resending dialog failed.", e);
                RalnevanBillingLifecycle.getInstance().billingFailed(-1014);
            }
        }
    }
}
