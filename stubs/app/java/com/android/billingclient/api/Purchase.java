// Stand-in for Google Play Billing's Purchase, which can't be had here. It is not the library's
// code, and the stand-in store behind it answers unpaid unless a test says otherwise (see
// BillingClient): a purchase read from the JSON the store made for it, and the store's signature.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public final class Purchase {
  private final String originalJson;
  private final String signature;
  private final JSONObject parsedJson;

  Purchase(String originalJson, String signature) throws JSONException {
    this.originalJson = originalJson;
    this.signature = signature;
    this.parsedJson = new JSONObject(originalJson);
  }

  public String getOrderId() {
    return parsedJson.optString("orderId");
  }

  public String getPackageName() {
    return parsedJson.optString("packageName");
  }

  /**
   * Reads only "productId" and gives [""] without it; the library also reads a "productIds" array.
   */
  public List<String> getProducts() {
    return Collections.singletonList(parsedJson.optString("productId"));
  }

  public long getPurchaseTime() {
    return parsedJson.optLong("purchaseTime");
  }

  /** The JSON keeps the store's code (0 purchased, 4 pending); this gives the PurchaseState. */
  public int getPurchaseState() {
    switch (parsedJson.optInt("purchaseState", 1)) {
      case 0:
        return PurchaseState.PURCHASED;
      case 4:
        return PurchaseState.PENDING;
      default:
        return PurchaseState.UNSPECIFIED_STATE;
    }
  }

  public String getPurchaseToken() {
    return parsedJson.optString("purchaseToken");
  }

  public String getOriginalJson() {
    return originalJson;
  }

  public String getSignature() {
    return signature;
  }

  public static final class PurchaseState {
    public static final int UNSPECIFIED_STATE = 0;
    public static final int PURCHASED = 1;
    public static final int PENDING = 2;

    private PurchaseState() {
    }
  }
}
