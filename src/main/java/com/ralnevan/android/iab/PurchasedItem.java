/*
 * Immutable record of one completed purchase: product id, price, currency code, purchase time and
 * order id. Each value is set once in the constructor and can be read either from its public final
 * field or from the matching getter, which returns the same value.
 */
package com.ralnevan.android.iab;

public class PurchasedItem {

    public final String productId;
    public final double price;
    public final String currencyCode;
    public final long purchaseTime;
    public final String orderId;

    public PurchasedItem(String productId, double price, String currencyCode, long purchaseTime,
            String orderId) {
        this.productId = productId;
        this.price = price;
        this.currencyCode = currencyCode;
        this.purchaseTime = purchaseTime;
        this.orderId = orderId;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getOrderId() {
        return orderId;
    }

    public double getPrice() {
        return price;
    }

    public String getProductId() {
        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
