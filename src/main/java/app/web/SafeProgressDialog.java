/*
 * Progress dialog whose show and dismiss first unwrap the dialog's context to its base context;
 * unless that base is an Activity, both methods throw IllegalStateException.
 */
package app.web;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Progress dialog that skips show and dismiss while its activity is
 * finishing.
 */
public class SafeProgressDialog extends ProgressDialog {

  public SafeProgressDialog(Context context) {
    super(context);
  }

  @Override
  public void dismiss() {
    // The cast assumes getContext returns a ContextWrapper; any other context throws
    // ClassCastException here.
    Context base = ((ContextWrapper) getContext()).getBaseContext();
    if (base instanceof Activity) {
      Activity activity = (Activity) base;
      if (activity.isFinishing()) {
        return;
      }
      // Dismissing only a showing dialog makes a repeated dismiss do nothing.
      if (isShowing()) {
        super.dismiss();
      }
    } else {
      throw new IllegalStateException("Context type is not Activity");
    }
  }

  @Override
  public void show() {
    Context base = ((ContextWrapper) getContext()).getBaseContext();
    if (base instanceof Activity) {
      Activity activity = (Activity) base;
      if (activity.isFinishing()) {
        return;
      }
      super.show();
    } else {
      throw new IllegalStateException("Context type is not Activity");
    }
  }
}
