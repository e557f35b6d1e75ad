// Stand-in for Google Play Billing's BillingFlowParams, which can't be had here. It is not the
// library's code, and the stand-in store behind it answers unpaid unless a test says otherwise
// (see BillingClient): the product to buy and the account id that goes into the purchase.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries the products to buy and the account id into a purchase flow, with ProductDetailsParams
 * wrapping each product. The builder copies the list it is given, and build throws
 * IllegalArgumentException when the list is missing or empty, or when a ProductDetailsParams has
 * no product.
 */
public final class BillingFlowParams {
  final List<ProductDetailsParams> productDetailsParamsList;
  final String obfuscatedAccountId;

  private BillingFlowParams(List<ProductDetailsParams> productDetailsParamsList, String obfuscatedAccountId) {
    this.productDetailsParamsList = productDetailsParamsList;
    this.obfuscatedAccountId = obfuscatedAccountId;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private List<ProductDetailsParams> productDetailsParamsList;
    private String obfuscatedAccountId;

    private Builder() {
    }

    public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
      this.productDetailsParamsList = new ArrayList<>(productDetailsParamsList);
      return this;
    }

    public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
      this.obfuscatedAccountId = obfuscatedAccountId;
      return this;
    }

    public BillingFlowParams build() {
      if (productDetailsParamsList == null || productDetailsParamsList.isEmpty()) {
        throw new IllegalArgumentException("Details of the products must be provided.");
      }
      return new BillingFlowParams(productDetailsParamsList, obfuscatedAccountId);
    }
  }

  public static final class ProductDetailsParams {
    final ProductDetails productDetails;

    private ProductDetailsParams(ProductDetails productDetails) {
      this.productDetails = productDetails;
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    public static final class Builder {
      private ProductDetails productDetails;

      private Builder() {
      }

      public Builder setProductDetails(ProductDetails productDetails) {
        this.productDetails = productDetails;
        return this;
      }

      public ProductDetailsParams build() {
        if (productDetails == null) {
          throw new IllegalArgumentException("ProductDetails is required for constructing ProductDetailsParams.");
        }
        return new ProductDetailsParams(productDetails);
      }
    }
  }
}
