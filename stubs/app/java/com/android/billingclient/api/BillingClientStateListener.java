// Stand-in for Google Play Billing's BillingClientStateListener, which can't be had here.
// It is not the library's code, and the stand-in store behind it answers unpaid unless a test
// says otherwise (see BillingClient). BillingClient calls it on the main looper.
package com.android.billingclient.api;

public interface BillingClientStateListener {
  void onBillingSetupFinished(BillingResult billingResult);
  void onBillingServiceDisconnected();
}
