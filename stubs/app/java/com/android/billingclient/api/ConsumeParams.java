// Stand-in for Google Play Billing's ConsumeParams, which can't be had here. It is not the
// library's code, and the stand-in store behind it answers unpaid unless a test says otherwise
// (see BillingClient): the token of the purchase to consume.
package com.android.billingclient.api;

public final class ConsumeParams {
  final String purchaseToken;

  private ConsumeParams(String purchaseToken) {
    this.purchaseToken = purchaseToken;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private String purchaseToken;

    private Builder() {
    }

    public Builder setPurchaseToken(String purchaseToken) {
      this.purchaseToken = purchaseToken;
      return this;
    }

    public ConsumeParams build() {
      if (purchaseToken == null) {
        throw new IllegalArgumentException("Purchase token must be set");
      }
      return new ConsumeParams(purchaseToken);
    }
  }
}
