/*
 * Keeps at most one spinner progress dialog in a public field, closing any earlier one before
 * showing a new one. It also shows a one-button notice that in-app billing is unavailable. Billing
 * failure code -1012 is reported to the billing lifecycle either after that notice completes or,
 * if the notice cannot be shown, at once.
 */
package app.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import app.web.SafeProgressDialog;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.iab.RalnevanBillingLifecycle;
import com.ralnevan.android.lang.SDKException;

public class BillingUiUtils {

  public SafeProgressDialog progressDialog;

  /**
   * Clearing the field makes repeated calls harmless, and lets showProgress tell that no dialog is
   * open.
   */
  public void dismissProgress() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  public void showBillingUnavailable() {
    ConfirmDialogController.CompletionListener completionListener = new ConfirmDialogController.CompletionListener() {
      @Override
      public void onComplete() {
        String msg = "この端末では現在In App Billing決済を利用できません。時間をおいてから再度お試しください；またGoogleアカウントが端末に設定されている事をご確認ください。";
        Log.i("RalnevanBillingUiUtils", "confirmed:" + msg);
        Log.w("RalnevanBillingUiUtils", "BillingService is not supported in this console.");
        // The failure is reported only once the dialog controller calls onComplete, so the billing
        // flow waits for the user.
        RalnevanBillingLifecycle.getInstance().billingFailed(-1012);
      }
    };
    try {
      String msg = "この端末では現在In App Billing決済を利用できません。時間をおいてから再度お試しください；またGoogleアカウントが端末に設定されている事をご確認ください。";
      ConfirmDialogController.getInstance().showConfirmDialog("", msg, "OK",
          completionListener);
    } catch (SDKException e) {
      Log.e("RalnevanBillingUiUtils", "showing confirm dialog error:", e);
      // Fallback path: the dialog could not be shown, so the same failure code is still reported
      // exactly once.
      RalnevanBillingLifecycle.getInstance().billingFailed(-1012);
    }
  }

  public void showProgress(String message, Activity activity) {
    // Closes any dialog already showing first, so an older dialog is never orphaned when the field
    // is replaced.
    dismissProgress();

    if (activity == null) {
      activity = ActivityStorage.getInstance().getActiveActivity();
    }

    // With neither a given nor an active activity, nothing is shown and progressDialog stays null.
    if (activity != null) {
      progressDialog = new SafeProgressDialog(activity);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setMessage(message);
      // Back presses cannot close the spinner; only dismissProgress removes it.
      progressDialog.setCancelable(false);
      progressDialog.show();
    }
  }
}
