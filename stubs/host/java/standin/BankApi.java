// Stand-in for the platform's bank API, which can't be had here. It is not the product's code: it
// keeps each user's virtual-currency balance in memory and answers the bank methods from it.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class BankApi {
  /** Balance per user id; a user starts with none. */
  public static final Map<String, Integer> balances = new ConcurrentHashMap<>();

  private BankApi() {}

  static void install(PlatformServer server) {
    server.methods.put("bankbalance.get", (user, params) -> new JSONObject()
        .put("state", "enabled")
        .put("limitation", 0)
        .put("balance", balances.getOrDefault(user.id, 0)));
  }
}
