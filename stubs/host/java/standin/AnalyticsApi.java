// Stand-in for the platform's analytics pipe, ad-event and push-token API, which can't be had here.
// It is not the product's code: it keeps the analytics events, custom events and push tokens it
// receives, in memory, for the tests to read.
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsApi {
  static final String PIPES_HOST = "pipes.sb.analytics.platform.example";

  /** Every analytics event received, in order of arrival. */
  public static final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
  /** Custom event ids per user id, when a user's token signed the call (app.fireCustomEvent). */
  public static final Map<String, List<String>> customEvents = new ConcurrentHashMap<>();
  /** Custom event ids per device id (the call's duid). */
  public static final Map<String, List<String>> deviceCustomEvents = new ConcurrentHashMap<>();
  /** The last push token per user id (remotenotification.updateToken). */
  public static final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
  /** A test's planned outage: statuses the next batch posts are answered with; 0 = no response. */
  public static final Deque<Integer> outage = new ArrayDeque<>();

  private AnalyticsApi() {}

  static void install(PlatformServer server) {
    server.routes.put(PIPES_HOST + "/pipes/r.2/bulk_record_stats", (exchange, user) -> {
      Integer status;
      synchronized (outage) {
        status = outage.poll();
      }
      if (status != null && status == 0) {
        exchange.close();
        return;
      }
      if (status != null) {
        PlatformServer.send(exchange, status, "text/plain", "outage");
        return;
      }
      String body = PlatformServer.body(exchange);
      if (!exchange.getRequestMethod().equals("POST") || !"1.0".equals(exchange.getRequestHeaders().getFirst("X-Ngpipes-Api"))) {
        PlatformServer.send(exchange, 400, "text/plain", "not a batch");
        return;
      }
      List<JSONObject> batch = new ArrayList<>();
      try {
        for (String line : body.split("\r\n")) {
          if (!line.isEmpty()) {
            batch.add(new JSONObject(line));
          }
        }
      } catch (JSONException e) {
        PlatformServer.send(exchange, 400, "text/plain", "bad line: " + e.getMessage());
        return;
      }
      events.addAll(batch);
      PlatformServer.send(exchange, 200, "application/json", "{\"recorded\":" + batch.size() + "}");
    });
    server.methods.put("app.fireCustomEvent", (user, params) -> {
      String eventId = params.optString("eventId");
      if (eventId.isEmpty() || params.optString("duid").isEmpty()) {
        throw new PlatformServer.RpcError(-32602, "eventId and duid are required");
      }
      deviceCustomEvents.computeIfAbsent(params.optString("duid"), k -> Collections.synchronizedList(new ArrayList<>())).add(eventId);
      if (user != null) {
        customEvents.computeIfAbsent(user.id, k -> Collections.synchronizedList(new ArrayList<>())).add(eventId);
      }
      return new JSONObject().put("eventId", eventId);
    });
    server.methods.put("remotenotification.updateToken", (user, params) -> {
      JSONObject token = params.optJSONObject("token");
      if (token == null || token.optString("value").isEmpty() || !"@me".equals(params.optString("userId"))) {
        throw new PlatformServer.RpcError(-32602, "token.value for @me is required");
      }
      tokens.put(user.id, token);
      return token;
    });
  }
}
