// Stand-in for the game platform's servers, which can't be had here. It is not the product's code:
// one in-memory HTTPS server on 127.0.0.1:443 that answers the requests the SDK makes (login pages,
// the OAuth-signed JSON-RPC API), computing each answer from what it was sent and what it stored.
// The JVM's hosts file (stubs/host/hosts) points the SANDBOX host names at it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.OAuthCredentials;
import sdk.OAuthRequestBuilder;

public final class PlatformServer {
  /** The one app registered with the stand-in. */
  public static final String CONSUMER_KEY = "sb-shellapp-consumer";
  public static final String CONSUMER_SECRET = "sb-shellapp-secret";
  public static final String APP_ID = "12000001";
  public static final String VC_NAME = "SB Coin";
  public static final String VC_UNIT_NAME = "pt";

  static final String WEB_HOST = "sb-sp.platform.example";
  static final String API_HOST = "sb.sp.platform-api.example";
  static final String API_PATH = "/api/jsonrpc";
  static final long TOKEN_LIFETIME_SECONDS = 3600;

  /** The platform's plain web pages that the SDK opens. */
  static final Set<String> PAGES = Set.of("/_coin_t", "/_vc_iab_t", "/_u", "/_sdk_page_redirect",
      "/kiyaku/index_light_fr.html", "/kiyaku/agreement_fr.html", "/_pf_friend_request_sender", "/_vc_iab_done",
      "/_coin_iab_done", "/_vc_iab_err", "/_coin_iab_err", "/_sdk_out");

  private static PlatformServer instance;

  /** A method of the JSON-RPC API: computes the result for the calling user (null: the consumer alone), or throws. */
  public interface Method {
    Object call(User caller, JSONObject params) throws RpcError, JSONException;
  }

  /** A page or endpoint that an area adds, keyed by host + path in routes. */
  public interface Route {
    void serve(HttpExchange exchange, User sessionUser) throws Exception;
  }

  public static final class RpcError extends Exception {
    final int code;

    public RpcError(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  public static final class User {
    public final String id;
    public String nickname = "";
    public int unreadNotifications;

    User(String id) {
      this.id = id;
    }
  }

  static final class AccessToken {
    final User user;
    final String secret;
    final long expiresAt;

    AccessToken(User user, String secret, long expiresAt) {
      this.user = user;
      this.secret = secret;
      this.expiresAt = expiresAt;
    }
  }

  public final Map<String, User> users = new ConcurrentHashMap<>();
  final Map<String, User> usersByDevice = new ConcurrentHashMap<>();
  final Map<String, User> sessions = new ConcurrentHashMap<>();
  final Map<String, User> rememberMeTokens = new ConcurrentHashMap<>();
  final Map<String, AccessToken> accessTokens = new ConcurrentHashMap<>();
  final Map<String, String[]> debugAccounts = new ConcurrentHashMap<>();
  final Map<String, Integer> launches = new ConcurrentHashMap<>();
  private final Set<String> nonces = ConcurrentHashMap.newKeySet();
  public final Map<String, Method> methods = new ConcurrentHashMap<>();
  public final Map<String, Route> routes = new ConcurrentHashMap<>();
  private final AtomicLong nextUserId = new AtomicLong(10000001);

  private PlatformServer() {}

  /** Starts the server once per JVM; later calls return the running one. */
  public static synchronized PlatformServer start() {
    if (instance == null) {
      try {
        PlatformServer server = new PlatformServer();
        // Each area adds its JSON-RPC methods and routes here.
        BankApi.install(server);
        SocialApi.install(server);
        ScreensApi.install(server);
        AnalyticsApi.install(server);
        GameApi.install(server);
        server.listen();
        instance = server;
      } catch (Exception e) {
        throw new IllegalStateException("The platform stand-in could not start", e);
      }
    }
    return instance;
  }

  private void listen() throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), null, null);
    // Listens where the hosts file puts the platform's names (127.0.0.1 in stubs/host/hosts).
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(WEB_HOST), 443), 50);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.setExecutor(Executors.newCachedThreadPool(runnable -> {
      Thread thread = new Thread(runnable, "platform-standin");
      thread.setDaemon(true);
      return thread;
    }));
    server.createContext("/", this::handle);
    server.start();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
      String path = exchange.getRequestURI().getPath();
      Route route = routes.get(host + path);
      if (route != null) {
        route.serve(exchange, sessions.get(cookies(exchange).getOrDefault("sb_session", "")));
      } else if (host.equals(API_HOST) && path.equals(API_PATH)) {
        jsonRpc(exchange);
      } else if (host.equals(WEB_HOST)) {
        webPage(exchange, path, parseQuery(exchange.getRequestURI().getRawQuery()));
      } else {
        send(exchange, 404, "text/plain", "not found");
      }
    } catch (Exception e) {
      send(exchange, 500, "text/plain", e.toString());
    }
  }

  // ---- Web pages on the platform's web host ----

  private void webPage(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
    User sessionUser = sessions.get(cookies(exchange).getOrDefault("sb_session", ""));
    switch (path) {
      case "/_sdk_chk_and_auth":
      case "/_sdk_chk2":
        if (!signedByApp(exchange, query, path)) {
          send(exchange, 401, "text/plain", "invalid signature");
        } else if (sessionUser == null) {
          redirect(exchange, "ngcore:///session_callback?please_login=1");
        } else if (path.equals("/_sdk_chk2")) {
          // A live session is answered with fresh credentials (the app stops refreshing its token on pause).
          Map<String, String> token = tokenFor(sessionUser);
          token.keySet().retainAll(Set.of("oauth_token", "oauth_token_secret"));
          redirect(exchange, withQuery(sessionCallback(sessionUser, "logged_in"),
              Map.of("credentialsInfo", new JSONObject(Map.of("credentials", new JSONObject(token))).toString())));
        } else {
          redirect(exchange, sessionCallback(sessionUser, "already_login"));
        }
        return;
      case "/_sdk_remember_me":
      case "/_lg": {
        if (!signedByApp(exchange, query, path)) {
          send(exchange, 401, "text/plain", "invalid signature");
          return;
        }
        // The login form needs a person: the device's stand-in user logs in at once.
        User user = rememberMeTokens.get(query.getOrDefault("remember_me_token", ""));
        if (user == null) {
          user = deviceUser(exchange);
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        exchange.getResponseHeaders().add("Set-Cookie", "sb_session=" + session + "; Path=/");
        redirect(exchange, sessionCallback(user, "login_complete"));
        return;
      }
      case "/_sdk_auth": {
        User user = sessionUser != null ? sessionUser
            : rememberMeTokens.get(query.getOrDefault("remember_me_token", ""));
        if (!signedByApp(exchange, query, path)) {
          send(exchange, 401, "text/plain", "invalid signature");
        } else if (user == null) {
          redirect(exchange, "ngcore:///session_callback?please_login=1");
        } else {
          String rememberMe = UUID.randomUUID().toString();
          rememberMeTokens.put(rememberMe, user);
          Map<String, String> params = tokenFor(user);
          params.put("app_info", appInfo());
          params.put("remember_me_token", rememberMe);
          redirect(exchange, withQuery(query.getOrDefault("oauth_callback", "ngcore:///oauth_callback"), params));
        }
        return;
      }
      case "/_sdk_debug_auth": {
        String id = query.getOrDefault("debug_login_id", "");
        String password = query.getOrDefault("debug_login_pw", "");
        // The first login under an id registers it with its password.
        String[] account = !signedByApp(exchange, query, path) || id.isEmpty() ? null
            : debugAccounts.computeIfAbsent(id, k -> new String[] {password, newUser().id});
        if (account == null || !account[0].equals(password)) {
          send(exchange, 401, "application/json", "{\"error\":\"invalid login\"}");
          return;
        }
        send(exchange, 200, "application/json", new JSONObject(tokenFor(users.get(account[1]))).toString());
        return;
      }
      case "/_sdk_logout":
      case "/_logout":
        if (sessionUser != null) {
          sessions.values().removeIf(user -> user == sessionUser);
          rememberMeTokens.values().removeIf(user -> user == sessionUser);
        }
        exchange.getResponseHeaders().add("Set-Cookie", "sb_session=; Path=/; Max-Age=0");
        redirect(exchange, path.equals("/_logout") ? "https://" + WEB_HOST + "/?please_login=1"
            : "ngcore:///session_callback?please_login=1");
        return;
      case "/_sdk_nm_reg":
        if (sessionUser == null) {
          redirect(exchange, "ngcore:///session_callback?please_login=1");
          return;
        }
        // The registration form needs a person: the hint is taken as the nickname at once.
        boolean registered = !sessionUser.nickname.isEmpty();
        if (!registered) {
          String hint = query.getOrDefault("hint", "");
          sessionUser.nickname = hint.isEmpty() ? "player" + sessionUser.id : hint;
        }
        redirect(exchange, "ngcore:///dismiss_window#nickname_already_registered=" + registered);
        return;
      case "/_sdk_chk_initialize": {
        int count = launches.merge(cookies(exchange).getOrDefault("SP_SDK_DEVICE_ID", ""), 1, Integer::sum);
        send(exchange, 200, "application/json", "{\"result\":{\"launches\":" + count + "}}");
        return;
      }
      case "/_get_community_button_badge": {
        User user = users.get(query.getOrDefault("uid", ""));
        int badge = user == null ? 0 : user.unreadNotifications;
        send(exchange, 200, "application/json", "{\"result\":{\"badge\":" + badge + "}}");
        return;
      }
      case "/":
        page(exchange, "top");
        return;
      default:
        if (PAGES.contains(path)) {
          page(exchange, path);
          return;
        }
        send(exchange, 404, "text/html", "<html><body>not found</body></html>");
    }
  }

  private User deviceUser(HttpExchange exchange) {
    String device = cookies(exchange).get("SP_SDK_DEVICE_ID");
    return device == null ? newUser() : usersByDevice.computeIfAbsent(device, k -> newUser());
  }

  User newUser() {
    User user = new User(Long.toString(nextUserId.getAndIncrement()));
    users.put(user.id, user);
    return user;
  }

  private Map<String, String> tokenFor(User user) {
    String token = UUID.randomUUID().toString();
    String secret = UUID.randomUUID().toString();
    accessTokens.put(token, new AccessToken(user, secret, now() + TOKEN_LIFETIME_SECONDS));
    Map<String, String> params = new LinkedHashMap<>();
    params.put("user_id", user.id);
    params.put("oauth_token", token);
    params.put("oauth_token_secret", secret);
    params.put("oauth_expires_in", Long.toString(TOKEN_LIFETIME_SECONDS));
    return params;
  }

  private String sessionCallback(User user, String state) {
    Map<String, String> params = new LinkedHashMap<>();
    params.put("user_id", user.id);
    params.put(state, "1");
    params.put("has_nickname", user.nickname.isEmpty() ? "0" : "1");
    params.put("allowed_hosts", WEB_HOST);
    params.put("app_info", appInfo());
    return withQuery("ngcore:///session_callback", params);
  }

  private static String appInfo() {
    try {
      return new JSONObject().put("vc_name", VC_NAME).put("vc_unit_name", VC_UNIT_NAME).toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  static void page(HttpExchange exchange, String title) throws IOException {
    send(exchange, 200, "text/html", "<html><head><title>" + title + "</title></head><body>" + title + "</body></html>");
  }

  // ---- JSON-RPC ----

  private void jsonRpc(HttpExchange exchange) throws IOException {
    String body = body(exchange);
    Map<String, String> oauth = parseAuthorization(exchange.getRequestHeaders().getFirst("Authorization"));
    AccessToken token = accessTokens.get(oauth.getOrDefault("oauth_token", ""));
    // A call without a token is signed by the consumer alone; only app.fireCustomEvent takes one.
    if (!oauth.getOrDefault("oauth_token", "").isEmpty() && (token == null || token.expiresAt < now())) {
      send(exchange, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"unknown or expired token\"}}");
      return;
    }
    Map<String, String> signed = new TreeMap<>(oauth);
    signed.putAll(parseQuery(exchange.getRequestURI().getRawQuery()));
    if (!sha1Base64(body).equals(oauth.get("oauth_body_hash"))
        || !verify("POST", "https://" + API_HOST + API_PATH, signed, token == null ? "" : token.secret)) {
      send(exchange, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"invalid signature\"}}");
      return;
    }
    JSONObject reply = new JSONObject();
    try {
      JSONObject request = new JSONObject(body);
      if (token == null && !request.optString("method").equals("app.fireCustomEvent")) {
        send(exchange, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"unknown or expired token\"}}");
        return;
      }
      reply.put("jsonrpc", "2.0").put("id", request.opt("id"));
      Method method = methods.get(request.optString("method"));
      if (method == null) {
        throw new RpcError(-32601, "Method not found: " + request.optString("method"));
      }
      JSONObject params = request.optJSONObject("params");
      reply.put("result", method.call(token == null ? null : token.user, params == null ? new JSONObject() : params));
    } catch (RpcError e) {
      putError(reply, e.code, e.getMessage());
    } catch (JSONException e) {
      putError(reply, -32602, "Invalid params: " + e.getMessage());
    }
    send(exchange, 200, "application/json", reply.toString());
  }

  private static void putError(JSONObject reply, int code, String message) {
    try {
      reply.put("error", new JSONObject().put("code", code).put("message", message));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  // ---- OAuth 1.0 ----

  /** A query-signed page request: the consumer secret with the issued token's secret, or none. */
  private boolean signedByApp(HttpExchange exchange, Map<String, String> query, String path) {
    String url = "https://" + WEB_HOST + path;
    AccessToken token = accessTokens.get(query.getOrDefault("oauth_token", ""));
    return verify("GET", url, query, "") || (token != null && verify("GET", url, query, token.secret));
  }

  private boolean verify(String method, String url, Map<String, String> params, String tokenSecret) {
    try {
      long timestamp = Long.parseLong(params.getOrDefault("oauth_timestamp", "0"));
      if (!CONSUMER_KEY.equals(params.get("oauth_consumer_key")) || Math.abs(now() - timestamp) > 600) {
        return false;
      }
      OAuthCredentials credentials = new OAuthCredentials();
      credentials.consumerSecret = CONSUMER_SECRET;
      credentials.tokenSecret = tokenSecret;
      OAuthRequestBuilder builder = new OAuthRequestBuilder(credentials);
      Map<String, String> encoded = new TreeMap<>();
      for (Map.Entry<String, String> entry : params.entrySet()) {
        if (!entry.getKey().equals("oauth_signature")) {
          encoded.put(OAuthRequestBuilder.urlEncode(entry.getKey()), OAuthRequestBuilder.urlEncode(entry.getValue()));
        }
      }
      String expected = builder.signature(builder.signatureBase(method, url, encoded));
      // A nonce is spent only by a request whose signature holds.
      return expected.equals(params.get("oauth_signature"))
          && nonces.add(timestamp + ":" + params.get("oauth_nonce"));
    } catch (IOException | NumberFormatException e) {
      return false;
    }
  }

  private static Map<String, String> parseAuthorization(String header) {
    Map<String, String> params = new TreeMap<>();
    if (header == null || !header.startsWith("OAuth ")) {
      return params;
    }
    for (String part : header.substring(6).split(",")) {
      int equals = part.indexOf('=');
      if (equals > 0) {
        params.put(decode(part.substring(0, equals).trim()), decode(part.substring(equals + 1).trim().replace("\"", "")));
      }
    }
    return params;
  }

  private static String sha1Base64(String body) {
    try {
      return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(body.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  // ---- HTTP helpers ----

  static Map<String, String> parseQuery(String rawQuery) {
    Map<String, String> params = new TreeMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        int equals = pair.indexOf('=');
        if (!pair.isEmpty()) {
          params.put(decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : decode(pair.substring(equals + 1)));
        }
      }
    }
    return params;
  }

  static String body(HttpExchange exchange) throws IOException {
    return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  static Map<String, String> cookies(HttpExchange exchange) {
    Map<String, String> cookies = new TreeMap<>();
    for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
      for (String cookie : header.split(";")) {
        int equals = cookie.indexOf('=');
        if (equals > 0) {
          cookies.put(cookie.substring(0, equals).trim(), cookie.substring(equals + 1).trim());
        }
      }
    }
    return cookies;
  }

  static String withQuery(String url, Map<String, String> params) {
    StringBuilder result = new StringBuilder(url);
    char separator = url.contains("?") ? '&' : '?';
    for (Map.Entry<String, String> entry : params.entrySet()) {
      try {
        result.append(separator).append(entry.getKey()).append('=').append(OAuthRequestBuilder.urlEncode(entry.getValue()));
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      separator = '&';
    }
    return result.toString();
  }

  static void redirect(HttpExchange exchange, String location) throws IOException {
    exchange.getResponseHeaders().add("Location", location);
    send(exchange, 302, "text/plain", "");
  }

  static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static String decode(String text) {
    return URLDecoder.decode(text, StandardCharsets.UTF_8);
  }

  static long now() {
    return System.currentTimeMillis() / 1000;
  }
}
