// Stand-in for Google Play Billing's BillingClient, which can't be had here. It is not the
// library's code: a local billing client with no store behind it, and it answers unpaid. It
// connects at once, knows only the products a test has offered, ends every purchase flow with
// USER_CANCELED unless a test has made the next purchase paid, and keeps the purchases owned (not
// yet consumed). Default state: no products, unpaid, nothing owned. The test hooks are the static
// methods at the end (offerProduct, payNextPurchase, addOwnedPurchase, reset, getSigningKey).
// Listeners are called on the main looper, as the library does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

  public static final class BillingResponseCode {
    public static final int SERVICE_DISCONNECTED = -1;
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ITEM_NOT_OWNED = 8;

    private BillingResponseCode() {
    }
  }

  public static final class ConnectionState {
    public static final int DISCONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;

    private ConnectionState() {
    }
  }

  public static final class SkuType {
    public static final String INAPP = "inapp";

    private SkuType() {
    }
  }

  public static final class ProductType {
    public static final String INAPP = "inapp";

    private ProductType() {
    }
  }

  /** The store every client shares: offered products by id and owned purchases by token. */
  private static final Object LOCK = new Object();
  private static final Map<String, ProductDetails> offeredProducts = new LinkedHashMap<>();
  private static final Map<String, Purchase> ownedPurchases = new LinkedHashMap<>();
  private static boolean nextPurchasePaid = false;
  private static KeyPair signingKeys;

  private final Context context;
  private final PurchasesUpdatedListener purchasesUpdatedListener;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private volatile int connectionState = ConnectionState.DISCONNECTED;

  private BillingClient(Context context, PurchasesUpdatedListener listener) {
    this.context = context;
    this.purchasesUpdatedListener = listener;
  }

  public static Builder newBuilder(Context context) {
    return new Builder(context);
  }

  public static final class Builder {
    private final Context context;
    private PurchasesUpdatedListener listener;
    private boolean pendingPurchasesEnabled;

    private Builder(Context context) {
      this.context = context;
    }

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder enablePendingPurchases() {
      this.pendingPurchasesEnabled = true;
      return this;
    }

    public BillingClient build() {
      if (context == null) {
        throw new IllegalArgumentException("Please provide a valid Context.");
      }
      if (listener == null) {
        throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
      }
      if (!pendingPurchasesEnabled) {
        throw new IllegalArgumentException("Support for pending purchases must be enabled.");
      }
      return new BillingClient(context, listener);
    }
  }

  public boolean isReady() {
    return connectionState == ConnectionState.CONNECTED;
  }

  public int getConnectionState() {
    return connectionState;
  }

  /**
   * Unlike the library, which binds to the Play Store service and can report a setup failure, this
   * always ends CONNECTED with OK on the next main-looper turn.
   */
  public void startConnection(final BillingClientStateListener listener) {
    if (connectionState != ConnectionState.CONNECTED) {
      connectionState = ConnectionState.CONNECTING;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        connectionState = ConnectionState.CONNECTED;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
      }
    });
  }

  public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
    final List<ProductDetails> found = new ArrayList<>();
    final BillingResult result;
    if (!isReady()) {
      result = new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service is not connected.");
    } else {
      synchronized (LOCK) {
        for (QueryProductDetailsParams.Product product : params.productList) {
          ProductDetails offer = offeredProducts.get(product.productId);
          if (offer != null && ProductType.INAPP.equals(product.productType)) {
            found.add(offer);
          }
        }
      }
      result = new BillingResult(BillingResponseCode.OK, "");
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        listener.onProductDetailsResponse(result, found);
      }
    });
  }

  /** The flow ends, on the main looper, with the purchase when a test made it paid; otherwise USER_CANCELED. */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    // The activity is ignored and no purchase screen is shown; the library opens the store's
    // purchase UI on it.
    if (!isReady()) {
      return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service is not connected.");
    }
    final BillingResult result;
    final List<Purchase> purchases;
    synchronized (LOCK) {
      if (nextPurchasePaid) {
        nextPurchasePaid = false;
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        Purchase purchase = makePurchase(context.getPackageName(), productId, params.obfuscatedAccountId);
        ownedPurchases.put(purchase.getPurchaseToken(), purchase);
        result = new BillingResult(BillingResponseCode.OK, "");
        purchases = new ArrayList<>();
        purchases.add(purchase);
      } else {
        result = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase.");
        purchases = null;
      }
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        purchasesUpdatedListener.onPurchasesUpdated(result, purchases);
      }
    });
    return new BillingResult(BillingResponseCode.OK, "");
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
    final List<Purchase> owned = new ArrayList<>();
    final BillingResult result;
    if (!isReady()) {
      result = new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service is not connected.");
    } else {
      if (ProductType.INAPP.equals(params.productType)) {
        synchronized (LOCK) {
          owned.addAll(ownedPurchases.values());
        }
      }
      result = new BillingResult(BillingResponseCode.OK, "");
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        listener.onQueryPurchasesResponse(result, owned);
      }
    });
  }

  public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
    final String token = params.purchaseToken;
    final BillingResult result;
    if (!isReady()) {
      result = new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service is not connected.");
    } else {
      synchronized (LOCK) {
        if (ownedPurchases.remove(token) != null) {
          result = new BillingResult(BillingResponseCode.OK, "");
        } else {
          result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned: " + token);
        }
      }
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        listener.onConsumeResponse(result, token);
      }
    });
  }

  /** The store's JSON for a purchase made now, signed (SHA1withRSA, Base64) with the store's key. */
  private static Purchase makePurchase(String packageName, String productId, String obfuscatedAccountId) {
    try {
      String serial = UUID.randomUUID().toString().replace("-", "");
      JSONObject json = new JSONObject();
      json.put("orderId", "GPA." + serial.substring(0, 4) + "-" + serial.substring(4, 8) + "-"
          + serial.substring(8, 12) + "-" + serial.substring(12, 17));
      json.put("packageName", packageName);
      json.put("productId", productId);
      json.put("purchaseTime", System.currentTimeMillis());
      // Every purchase made here is already in the purchased state; the pending state that the
      // library can report never occurs, even though enablePendingPurchases is required.
      json.put("purchaseState", 0);
      json.put("purchaseToken", UUID.randomUUID().toString() + "." + serial);
      if (obfuscatedAccountId != null) {
        json.put("obfuscatedAccountId", obfuscatedAccountId);
      }
      String originalJson = json.toString();
      // The key comes from keys(), an RSA pair made in this process, not the app's Play Console
      // key, so purchase signatures verify only against getSigningKey().
      Signature signer = Signature.getInstance("SHA1withRSA");
      signer.initSign(keys().getPrivate());
      signer.update(originalJson.getBytes(StandardCharsets.UTF_8));
      String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
      return new Purchase(originalJson, signature);
    } catch (JSONException | GeneralSecurityException e) {
      throw new IllegalStateException("could not make a purchase", e);
    }
  }

  private static KeyPair keys() throws GeneralSecurityException {
    synchronized (LOCK) {
      if (signingKeys == null) {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        signingKeys = generator.generateKeyPair();
      }
      return signingKeys;
    }
  }

  // ---- test hooks ----

  /** Offers a one-time product, so queryProductDetailsAsync answers it. */
  public static void offerProduct(String productId, long priceAmountMicros, String priceCurrencyCode) {
    synchronized (LOCK) {
      offeredProducts.put(productId, new ProductDetails(productId, priceAmountMicros, priceCurrencyCode));
    }
  }

  /** The next purchase flow ends PURCHASED instead of USER_CANCELED. */
  public static void payNextPurchase() {
    synchronized (LOCK) {
      nextPurchasePaid = true;
    }
  }

  /** Adds an owned (unconsumed) purchase, as one left over from an earlier run, and returns it. */
  public static Purchase addOwnedPurchase(String packageName, String productId) {
    Purchase purchase = makePurchase(packageName, productId, null);
    synchronized (LOCK) {
      ownedPurchases.put(purchase.getPurchaseToken(), purchase);
    }
    return purchase;
  }

  /** The public key that verifies every purchase signature this store makes. */
  public static PublicKey getSigningKey() {
    try {
      return keys().getPublic();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Back to the default state: no products, unpaid, nothing owned. */
  public static void reset() {
    synchronized (LOCK) {
      offeredProducts.clear();
      ownedPurchases.clear();
      nextPurchasePaid = false;
    }
  }
}
