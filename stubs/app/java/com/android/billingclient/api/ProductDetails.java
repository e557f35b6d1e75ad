// Stand-in for Google Play Billing's ProductDetails, which can't be had here. It is not the
// library's code, and the stand-in store behind it answers unpaid unless a test says otherwise
// (see BillingClient): a one-time product that a test has offered, with its price.
package com.android.billingclient.api;

public final class ProductDetails {
  private final String productId;
  private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

  ProductDetails(String productId, long priceAmountMicros, String priceCurrencyCode) {
    this.productId = productId;
    this.oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(priceAmountMicros, priceCurrencyCode);
  }

  public String getProductId() {
    return productId;
  }

  /**
   * Never null here; the library gives null for subscriptions.
   */
  public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
    return oneTimePurchaseOfferDetails;
  }

  public static final class OneTimePurchaseOfferDetails {
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode) {
      this.priceAmountMicros = priceAmountMicros;
      this.priceCurrencyCode = priceCurrencyCode;
    }

    public long getPriceAmountMicros() {
      return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
      return priceCurrencyCode;
    }
  }
}
