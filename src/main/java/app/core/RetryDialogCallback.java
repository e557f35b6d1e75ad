/*
 * Answers a retry confirmation for sending a purchase receipt. Confirming logs the stage and calls
 * sendIabReceipt again on the lifecycle singleton. Cancelling logs the stage and shows a
 * network-error dialog with one OK button, and completing that dialog fails billing. Without an
 * activity the dialog is shown on the thread that runs onCancel; with one, it is posted to that
 * activity's UI thread through LoginRunnable.
 */
package app.core;

import android.app.Activity;
import android.util.Log;

import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.iab.RalnevanBillingLifecycle;
import com.ralnevan.android.lang.SDKException;

import app.jp.login.DialogController;
import app.jp.login.LoginRunnable;

public class RetryDialogCallback implements ConfirmDialogController.ConfirmCallback {
    public final PurchaseInfo purchase;
    /**
     * Stored only to be passed to billingFailed on cancel or on a dialog error, so it doubles as
     * the failure code.
     */
    public final int requestCode;
    public final Activity activity;

    public RetryDialogCallback(BillingUiUtils parentDialog, PurchaseInfo purchase, int requestCode, Activity activity) {
        this.purchase = purchase;
        this.requestCode = requestCode;
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        RemoteLogger.reportStage("05-13:sendIabReceiptRetryGo");

        RalnevanBillingLifecycle lifecycle = RalnevanBillingLifecycle.getInstance();
        lifecycle.sendIabReceipt(this.purchase);
    }

    @Override
    public void onCancel() {
        RemoteLogger.reportStage("05-14:sendIabReceiptRetryCancelled");

        ConfirmDialogController.CompletionListener callback = new ConfirmDialogController.CompletionListener() {
            @Override
            public void onComplete() {
                RalnevanBillingLifecycle.getInstance().billingFailed(RetryDialogCallback.this.requestCode);
            }
        };
        try {
            ConfirmDialogController confirm = ConfirmDialogController.getInstance();
            // The cast requires the controller singleton to be a DialogController. Any other type
            // throws ClassCastException, which the SDKException handler below does not catch.
            DialogController impl = (DialogController) confirm;
            Activity ctx = this.activity;
            // Both branches use the same title, message, button and completion callback; only the
            // thread that shows the dialog differs.
            if (ctx == null) {
                impl.showConfirmDialog(
                        "ネットワークエラー",
                        "\u8cfc\u5165\u30c7\u30fc\u30bf\u304c\u9001\u4fe1\n\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002\n\n\u518d\u9001\u3059\u308b\u305f\u3081\u3001\n\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u63a5\u7d9a\u3092\u78ba\u8a8d\u3057\u3066\n\u518d\u5ea6\u8cfc\u5165\u30dc\u30bf\u30f3\u3092\u62bc\u3057\u3066\u4e0b\u3055\u3044\u3002",
                        "OK", callback);
            } else {
                LoginRunnable run = new LoginRunnable(impl, ctx, "ネットワークエラー",
                        "\u8cfc\u5165\u30c7\u30fc\u30bf\u304c\u9001\u4fe1\n\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002\n\n\u518d\u9001\u3059\u308b\u305f\u3081\u3001\n\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u63a5\u7d9a\u3092\u78ba\u8a8d\u3057\u3066\n\u518d\u5ea6\u8cfc\u5165\u30dc\u30bf\u30f3\u3092\u62bc\u3057\u3066\u4e0b\u3055\u3044\u3002",
                        "OK", callback);
                ctx.runOnUiThread(run);
            }
        } catch (SDKException e) {
            Log.w("RalnevanBillingUiUtils", "could not show retry-confirmation-dialog.", e);
            RalnevanBillingLifecycle.getInstance().billingFailed(this.requestCode);
        }
    }
}
