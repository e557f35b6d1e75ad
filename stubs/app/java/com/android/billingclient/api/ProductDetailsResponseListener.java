// Stand-in for Google Play Billing's ProductDetailsResponseListener, which can't be had here.
// It is not the library's code, and the stand-in store behind it answers unpaid unless a test
// says otherwise (see BillingClient). BillingClient calls it on the main looper.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
  void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
