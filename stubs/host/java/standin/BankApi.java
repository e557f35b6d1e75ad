// Stand-in for the platform's bank API, which can't be had here. It is not the product's code: it
// keeps each user's virtual-currency balance in memory and answers the bank methods from it, with
// the app's registered items and coin products, its debit transactions, the store receipts it has
// accepted (checked with the billing stand-in's key) and the remote billing log.
package standin;

import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BankApi {
  /** Balance per user id; a user starts with none. */
  public static final Map<String, Integer> balances = new ConcurrentHashMap<>();
  /** Users whose balance the platform has restricted. */
  public static final Set<String> restricted = ConcurrentHashMap.newKeySet();
  /** The app's item sales; the operator can stop them. */
  public static volatile boolean salesEnabled = true;
  /** Debit transactions by id; each has its user in "userId". */
  public static final Map<String, JSONObject> transactions = new ConcurrentHashMap<>();
  /** Purchase tokens of the store receipts already accepted. */
  public static final Set<String> acceptedReceipts = ConcurrentHashMap.newKeySet();
  /** Remote billing log: the stages received per "user_id/order_id", in order. */
  public static final Map<String, List<String>> billingLog = new ConcurrentHashMap<>();

  /** Seed data of the registered app: its items, and the coins each store product gives. */
  static final Map<String, JSONObject> ITEMS = Map.of(
      "sword", item("sword", "Sword", 100, "A sharp sword"),
      "potion", item("potion", "Potion", 30, "Heals a little"));
  static final Map<String, Integer> COIN_PRODUCTS = Map.of("coin100", 100, "coin500", 550);

  private static final AtomicLong nextTransaction = new AtomicLong(1);

  private BankApi() {}

  static void install(PlatformServer server) {
    server.methods.put("bankbalance.get", (user, params) -> new JSONObject()
        .put("state", restricted.contains(user.id) ? "restricted" : "enabled")
        .put("limitation", 0)
        .put("balance", balances.getOrDefault(user.id, 0)));
    server.methods.put("bankstatus.get", (user, params) -> new JSONObject().put("enabled", salesEnabled));
    server.methods.put("bankinventory.get", (user, params) -> {
      JSONObject item = ITEMS.get(params.optString("itemId"));
      if (item == null) {
        throw new PlatformServer.RpcError(404, "no such item");
      }
      return SocialApi.pick(item, params.optJSONArray("fields"), "id");
    });
    // The new transaction's id is the plain string result.
    server.methods.put("bankdebit.create", (user, params) -> {
      JSONObject spec = params.getJSONObject("transaction");
      return createTransaction(user.id, spec.getJSONArray("items"), spec.optString("comment"), spec.optString("state"));
    });
    // A transaction by its id; without an id, the caller's oldest one in the given state.
    server.methods.put("bankdebit.get", (user, params) -> {
      String state = params.optJSONObject("transaction") == null ? "" : params.getJSONObject("transaction").optString("state");
      return params.has("transactionId") ? transaction(user, params.getString("transactionId"))
          : transactions.values().stream()
              .filter(t -> t.optString("userId").equals(user.id) && t.optString("state").equals(state))
              .min((a, b) -> Long.compare(number(a), number(b)))
              .orElseThrow(() -> new PlatformServer.RpcError(404, "no pending transaction"));
    });
    server.methods.put("bankdebit.update", (user, params) -> {
      JSONObject transaction = transaction(user, params.getString("transactionId"));
      synchronized (transaction) {
        changeState(transaction, params.getJSONObject("transaction").getString("state"));
        return transaction;
      }
    });
    server.routes.put("sb.platform.example/_api_currency_purchase", BankApi::receipt);
    server.routes.put("sb.platform.example/_api_currency_tr", (exchange, sessionUser) -> {
      JSONObject entry = new JSONObject(PlatformServer.body(exchange));
      billingLog.computeIfAbsent(entry.optString("user_id") + "/" + entry.optString("order_id"),
          k -> new ArrayList<>()).add(entry.optString("stage"));
      PlatformServer.send(exchange, 200, "application/json", "{}");
    });
  }

  /** Stores a transaction of the user's items; in state "authorized" the total is debited at once. */
  public static String createTransaction(String userId, JSONArray items, String comment, String state)
      throws PlatformServer.RpcError, JSONException {
    JSONArray lines = new JSONArray();
    for (int i = 0; i < items.length(); i++) {
      JSONObject line = items.getJSONObject(i);
      JSONObject item = ITEMS.get(line.getJSONObject("item").optString("id"));
      if (item == null || line.optInt("quantity") < 1) {
        throw new PlatformServer.RpcError(400, "invalid item");
      }
      lines.put(new JSONObject().put("item", item).put("quantity", line.getInt("quantity")));
    }
    String now = Instant.now().toString();
    JSONObject transaction = new JSONObject().put("id", "txn-" + nextTransaction.getAndIncrement())
        .put("userId", userId).put("comment", comment).put("state", "new").put("items", lines)
        .put("published", now).put("updated", now);
    if (!state.equals("new")) {
      changeState(transaction, state);
    }
    transactions.put(transaction.getString("id"), transaction);
    return transaction.getString("id");
  }

  /** new -> authorized (debits) -> open -> closed; any unclosed one may be canceled (refunds a debit). */
  private static void changeState(JSONObject transaction, String state) throws PlatformServer.RpcError, JSONException {
    String from = transaction.getString("state");
    String userId = transaction.getString("userId");
    int total = 0;
    JSONArray lines = transaction.getJSONArray("items");
    for (int i = 0; i < lines.length(); i++) {
      total += lines.getJSONObject(i).getJSONObject("item").getInt("price") * lines.getJSONObject(i).getInt("quantity");
    }
    boolean debited = from.equals("authorized") || from.equals("open");
    if (state.equals("authorized") && from.equals("new")) {
      if (restricted.contains(userId) || balances.getOrDefault(userId, 0) < total) {
        throw new PlatformServer.RpcError(409, "balance too low or restricted");
      }
      balances.merge(userId, -total, Integer::sum);
    } else if (state.equals("canceled") && (debited || from.equals("new"))) {
      if (debited) {
        balances.merge(userId, total, Integer::sum);
      }
    } else if (!(state.equals("open") && from.equals("authorized")) && !(state.equals("closed") && from.equals("open"))) {
      throw new PlatformServer.RpcError(409, "cannot go from " + from + " to " + state);
    }
    transaction.put("state", state).put("updated", Instant.now().toString());
  }

  /**
   * The store receipt of a coin product: status 0 credits the user, 200 for a receipt already
   * accepted, 103 for a signature the store's key doesn't verify, 100 for a receipt of another
   * app or an unknown product.
   */
  private static void receipt(HttpExchange exchange, PlatformServer.User sessionUser) throws Exception {
    JSONObject request = new JSONObject(PlatformServer.body(exchange));
    String signedData = request.optString("signed_data");
    int status;
    if (!verified(signedData, request.optString("signature"))) {
      status = 103;
    } else {
      JSONObject purchase = new JSONObject(signedData);
      Integer coins = COIN_PRODUCTS.get(purchase.optString("productId"));
      String userId = request.optString("user_id");
      if (coins == null || !PlatformServer.APP_ID.equals(request.optString("app_id")) || userId.isEmpty()) {
        status = 100;
      } else if (!acceptedReceipts.add(purchase.optString("purchaseToken"))) {
        status = 200;
      } else {
        balances.merge(userId, coins, Integer::sum);
        status = 0;
      }
    }
    PlatformServer.send(exchange, 200, "application/json", new JSONObject().put("status", status).toString());
  }

  private static boolean verified(String signedData, String signature) {
    try {
      Signature verifier = Signature.getInstance("SHA1withRSA");
      verifier.initVerify(BillingClient.getSigningKey());
      verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
      return verifier.verify(Base64.getDecoder().decode(signature));
    } catch (Exception e) {
      return false;
    }
  }

  private static JSONObject transaction(PlatformServer.User user, String id) throws PlatformServer.RpcError {
    JSONObject transaction = transactions.get(id);
    if (transaction == null || !transaction.optString("userId").equals(user.id)) {
      throw new PlatformServer.RpcError(404, "no such transaction");
    }
    return transaction;
  }

  private static long number(JSONObject transaction) {
    return Long.parseLong(transaction.optString("id").substring(4));
  }

  private static JSONObject item(String id, String name, int price, String description) {
    try {
      return new JSONObject().put("id", id).put("name", name).put("price", price).put("description", description)
          .put("imageUrl", "https://" + PlatformServer.WEB_HOST + "/img/" + id + ".png");
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
