// Stand-in for the game's own server behind the shell app's endpoint, which can't be had here. It is
// not the product's code: it serves a plain game page to a WebView that sends the shell's signed
// x-ralnevan-shellapp cookie, and refuses the page without it.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sdk.CryptoUtils;

public final class GameApi {
  /** The secret the game server shares with the registered app's shell. */
  static final String COOKIE_SECRET = "sb-shellapp-cookie-secret";
  static final String HOST = "sb-game.platform.example";
  static final String ENTRY = "/game/index.html";

  /** The entry page requests served, path and query, in order. */
  public static final List<String> served = new CopyOnWriteArrayList<>();

  private GameApi() {}

  static void install(PlatformServer server) {
    server.routes.put(HOST + ENTRY, (exchange, sessionUser) -> {
      if (!signed(PlatformServer.cookies(exchange).get("x-ralnevan-shellapp"))) {
        PlatformServer.send(exchange, 403, "text/plain", "not signed by the shell app");
        return;
      }
      served.add(exchange.getRequestURI().toString());
      PlatformServer.page(exchange, "game");
    });
  }

  /** timestamp:nonce:hmac:appId:market, hmac = Base64 HMAC-SHA1 of appId:timestamp:nonce:secret:market. */
  private static boolean signed(String cookie) {
    String[] part = cookie == null ? new String[0] : cookie.split(":");
    if (part.length != 5 || !part[3].equals(PlatformServer.APP_ID)) {
      return false;
    }
    String message = part[3] + ":" + part[0] + ":" + part[1] + ":" + COOKIE_SECRET + ":" + part[4];
    return CryptoUtils.hmacSha1Base64(COOKIE_SECRET, message).equals(part[2]);
  }
}
