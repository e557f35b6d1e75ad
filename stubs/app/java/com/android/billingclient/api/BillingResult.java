// Stand-in for Google Play Billing's BillingResult, which can't be had here. It is not the
// library's code, and the stand-in store behind it answers unpaid unless a test says otherwise
// (see BillingClient): a response code and its debug message.
package com.android.billingclient.api;

public final class BillingResult {
  private final int responseCode;
  private final String debugMessage;

  /**
   * No public builder here, unlike the library, which has newBuilder().
   */
  BillingResult(int responseCode, String debugMessage) {
    this.responseCode = responseCode;
    this.debugMessage = debugMessage;
  }

  public int getResponseCode() {
    return responseCode;
  }

  public String getDebugMessage() {
    return debugMessage;
  }
}
