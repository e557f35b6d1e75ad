// Stand-in for the platform's screen pages, which can't be had here. It is not the product's code:
// the dashboard page marks the visitor's notifications read, and the partial-view pages answer
// after the delay a test may set (a slow server) before serving them as plain pages.
package standin;

import java.util.List;

public final class ScreensApi {
  /** How long the partial-view pages take to answer; 0 unless a test makes the server slow. */
  public static volatile long pageDelayMillis;

  private ScreensApi() {}

  static void install(PlatformServer server) {
    server.routes.put(PlatformServer.WEB_HOST + "/_dashboard", (exchange, user) -> {
      // The dashboard lists the user's notifications, so visiting it reads them.
      if (user != null) {
        user.unreadNotifications = 0;
      }
      PlatformServer.page(exchange, "/_dashboard");
    });
    for (String path : List.of("/_player_inviter", "/_pf_share_message", "/_quick_upgrade_sdk_pf")) {
      server.routes.put(PlatformServer.WEB_HOST + path, (exchange, user) -> {
        Thread.sleep(pageDelayMillis);
        PlatformServer.page(exchange, path);
      });
    }
  }
}
