/*
 * Copies the identifying fields of a Play Billing Purchase into final fields. Callers fill in
 * currency and amount afterwards.
 */
package app.core;

import com.android.billingclient.api.Purchase;

public class PurchaseInfo {
  public String orderId;
  public final String productId;
  public final long purchaseTime;
  public final String purchaseToken;
  public final String originalJson;
  public final String signature;
  public String currency;
  public double amount;

  public PurchaseInfo(Purchase p) {
    orderId = p.getOrderId();
    // An empty order id is replaced with "dummy", so orderId is never empty.
    if (orderId.isEmpty()) {
      orderId = "dummy";
    }
    // Only the first product id is kept.
    productId = p.getProducts().get(0);
    purchaseTime = p.getPurchaseTime();
    purchaseToken = p.getPurchaseToken();
    originalJson = p.getOriginalJson();
    signature = p.getSignature();
  }
}
