// Stand-in for the platform's social API (people, leaderboards and scores, appdata, textdata,
// blacklist, profanity check, token authorization, remote-notification settings), which can't be
// had here. It is not the product's code: it keeps the social state in memory and answers the
// social JSON-RPC methods from it, resolving "@me"/"@self", "@app", "@friends" and "@all" for the
// caller.
package standin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.PlatformServer.RpcError;
import standin.PlatformServer.User;

public final class SocialApi {
  /** Friend ids per user id. The SDK has no call that makes friends: tests set them (see friend). */
  public static final Map<String, Set<String>> friends = new ConcurrentHashMap<>();
  /** Users who have not installed the app; every other user has it. */
  public static final Set<String> withoutApp = ConcurrentHashMap.newKeySet();
  /** Blocked user ids per user id. The SDK only reads them: tests set them. */
  public static final Map<String, List<String>> blacklists = new ConcurrentHashMap<>();
  /** The registered app's leaderboards by id (seed data of the app). */
  public static final Map<String, JSONObject> leaderboards = new ConcurrentHashMap<>();
  /** Scores per leaderboard id, then per user id. */
  public static final Map<String, Map<String, Double>> scores = new ConcurrentHashMap<>();
  static final Map<String, Map<String, String>> appdata = new ConcurrentHashMap<>();
  /** Textdata entries per group name, then per entry id. */
  static final Map<String, Map<String, JSONObject>> textdata = new ConcurrentHashMap<>();
  static final Map<String, Boolean> notificationsEnabled = new ConcurrentHashMap<>();
  static final Map<String, String> verifiers = new ConcurrentHashMap<>();
  static final Set<String> PROFANITY = Set.of("damn", "crap", "idiot");
  private static final AtomicLong nextTextdataId = new AtomicLong(1);

  private SocialApi() {}

  /** A new user who is a friend of the given one, with or without the app. */
  public static User friend(PlatformServer server, User of, boolean hasApp) {
    User friend = server.newUser();
    friends.computeIfAbsent(of.id, k -> ConcurrentHashMap.newKeySet()).add(friend.id);
    friends.computeIfAbsent(friend.id, k -> ConcurrentHashMap.newKeySet()).add(of.id);
    if (!hasApp) {
      withoutApp.add(friend.id);
    }
    return friend;
  }

  static void install(PlatformServer server) throws JSONException {
    leaderboards.put("1", board("1", "High score", "numeric", 0, false));
    leaderboards.put("2", board("2", "Best time", "seconds", 1, true));

    put(server, "people.get", (caller, p) -> {
      JSONArray fields = p.optJSONArray("fields");
      List<JSONObject> found = new ArrayList<>();
      if (p.optString("groupId").equals("@friends")) {
        for (String id : friendsOf(user(server, caller, p.getString("userId")))) {
          if (!p.has("filterBy") || !withoutApp.contains(id) == (p.optInt("filterValue") == 1)) {
            found.add(person(server.users.get(id), fields));
          }
        }
        return page(found, p);
      }
      JSONArray ids = p.optJSONArray("userId");
      if (ids == null) {
        return person(user(server, caller, p.getString("userId")), fields);
      }
      for (String id : strings(ids)) {
        if (server.users.containsKey(id)) {
          found.add(person(server.users.get(id), fields));
        }
      }
      return page(found, p);
    });

    put(server, "leaderboards.get", (caller, p) -> {
      JSONArray fields = p.optJSONArray("fields");
      Object id = p.opt("leaderboardId");
      if (id instanceof String) {
        return pick(board((String) id), fields, "id");
      }
      List<JSONObject> found = new ArrayList<>();
      for (String each : id == null ? new TreeSet<>(leaderboards.keySet()) : strings((JSONArray) id)) {
        if (leaderboards.containsKey(each)) {
          found.add(pick(leaderboards.get(each), fields, "id"));
        }
      }
      return page(found, p);
    });
    put(server, "scores.get", (caller, p) -> {
      User user = user(server, caller, p.getString("userId"));
      String group = p.optString("groupId");
      Set<String> friendIds = friendsOf(user);
      List<JSONObject> found = new ArrayList<>();
      for (JSONObject score : ranked(p.getString("leaderboardId"))) {
        String id = score.getString("userId");
        if (group.equals("@all") || id.equals(user.id) || group.equals("@friends") && friendIds.contains(id)) {
          found.add(pick(score, p.optJSONArray("fields"), "userId"));
        }
      }
      if (group.equals("@self")) {
        return found.isEmpty() ? new JSONObject() : found.get(0);
      }
      return page(found, p);
    });
    put(server, "scores.update", (caller, p) -> {
      String boardId = p.getString("leaderboardId");
      JSONObject board = board(boardId);
      double value = p.getJSONObject("score").getDouble("value");
      Map<String, Double> boardScores = scores.computeIfAbsent(boardId, k -> new ConcurrentHashMap<>());
      Double old = boardScores.get(caller.id);
      if (old == null || board.optBoolean("allowLowerScore") || (board.optBoolean("reverse") ? value < old : value > old)) {
        boardScores.put(caller.id, value);
        board.put("updated", timestamp());
      }
      for (JSONObject score : ranked(boardId)) {
        if (score.getString("userId").equals(caller.id)) {
          return pick(score, p.optJSONArray("fields"), "userId");
        }
      }
      return new JSONObject();
    });
    put(server, "scores.delete", (caller, p) -> {
      board(p.getString("leaderboardId"));
      scores.getOrDefault(p.getString("leaderboardId"), new ConcurrentHashMap<>()).remove(caller.id);
      return new JSONObject();
    });

    put(server, "appdata.get", (caller, p) -> {
      User user = user(server, caller, p.getString("userId"));
      List<String> keys = strings(p.optJSONArray("keys"));
      JSONObject values = new JSONObject();
      for (Map.Entry<String, String> entry : appdata.getOrDefault(user.id, Map.of()).entrySet()) {
        if (keys.isEmpty() || keys.contains(entry.getKey())) {
          values.put(entry.getKey(), entry.getValue());
        }
      }
      return new JSONObject().put("entry", new JSONObject().put(user.id, values));
    });
    put(server, "appdata.update", (caller, p) -> {
      Map<String, String> stored = appdata.computeIfAbsent(user(server, caller, p.getString("userId")).id,
          k -> new ConcurrentHashMap<>());
      for (String key : strings(p.getJSONArray("fields"))) {
        stored.put(key, p.getJSONObject("data").getString(key));
      }
      return new JSONObject();
    });
    put(server, "appdata.delete", (caller, p) -> {
      appdata.getOrDefault(user(server, caller, p.getString("userId")).id, new ConcurrentHashMap<>())
          .keySet().removeAll(strings(p.getJSONArray("keys")));
      return new JSONObject();
    });

    put(server, "textdata.create", (caller, p) -> {
      String group = p.getString("textdataGroupName");
      JSONObject given = p.getJSONObject("textdata");
      String id = Long.toString(nextTextdataId.getAndIncrement());
      JSONObject entry = new JSONObject().put("id", id).put("groupName", group)
          .put("parentId", given.optString("parentId")).put("writerId", caller.id)
          .put("ownerId", given.optString("ownerId", caller.id)).put("data", given.optString("data"))
          .put("status", given.optInt("status")).put("published", timestamp()).put("updated", timestamp());
      textdata.computeIfAbsent(group, k -> new ConcurrentHashMap<>()).put(id, entry);
      return entry;
    });
    put(server, "textdata.get", (caller, p) -> {
      Map<String, JSONObject> group = textdata.getOrDefault(p.getString("textdataGroupName"), Map.of());
      JSONArray found = new JSONArray();
      for (String id : strings(p.getJSONArray("textdataId"))) {
        if (group.containsKey(id)) {
          found.put(group.get(id));
        }
      }
      return new JSONObject().put("entry", found);
    });
    put(server, "textdata.update", (caller, p) -> {
      JSONObject given = p.getJSONObject("textdata");
      entry(p).put("data", given.optString("data")).put("status", given.optInt("status")).put("updated", timestamp());
      return new JSONObject();
    });
    put(server, "textdata.delete", (caller, p) -> {
      textdata.get(p.getString("textdataGroupName")).remove(entry(p).getString("id"));
      return new JSONObject();
    });

    put(server, "blacklist.get", (caller, p) -> {
      String person = p.optString("personId");
      List<JSONObject> found = new ArrayList<>();
      for (String id : blacklists.getOrDefault(user(server, caller, p.getString("userId")).id, List.of())) {
        if (person.isEmpty() || id.equals(person)) {
          found.add(new JSONObject().put("targetId", id));
        }
      }
      // Asked about one person: that person alone when blocked.
      return person.isEmpty() || found.isEmpty() ? page(found, p) : found.get(0);
    });
    put(server, "profanity.check", (caller, p) -> {
      boolean valid = true;
      for (String word : p.getString("text").toLowerCase(Locale.ROOT).split("\\W+")) {
        valid &= !PROFANITY.contains(word);
      }
      return new JSONObject().put("valid", valid);
    });
    put(server, "accesstoken.authorizeToken", (caller, p) -> {
      PlatformServer.AccessToken issued = server.accessTokens.get(p.getString("token"));
      if (issued == null || issued.expiresAt < PlatformServer.now()) {
        throw new RpcError(401, "unknown or expired token");
      }
      return new JSONObject().put("verifier", verifiers.computeIfAbsent(p.getString("token"), k -> UUID.randomUUID().toString()));
    });

    put(server, "remotenotification.getConfig", (caller, p) -> new JSONObject()
        .put("state", notificationsEnabled.getOrDefault(user(server, caller, p.getString("userId")).id, true)));
    put(server, "remotenotification.updateConfig", (caller, p) -> {
      notificationsEnabled.put(user(server, caller, p.getString("userId")).id, p.getJSONObject("config").getBoolean("state"));
      return new JSONObject();
    });
    put(server, "remotenotification.send", (caller, p) -> {
      User recipient = user(server, caller, p.getString("recipientId"));
      JSONObject sent = new JSONObject().put("senderId", caller.id).put("published", timestamp())
          .put("payload", p.getJSONObject("remoteNotification").getJSONObject("payload"));
      synchronized (recipient) {
        recipient.unreadNotifications++;
      }
      return sent;
    });
  }

  /** Registers a method that answers only for the registered app ("@app" or its id). */
  private static void put(PlatformServer server, String name, PlatformServer.Method method) {
    server.methods.put(name, (caller, params) -> {
      String app = params.optString("appId", "@app");
      if (!app.equals("@app") && !app.equals(PlatformServer.APP_ID)) {
        throw new RpcError(404, "unknown app: " + app);
      }
      return method.call(caller, params);
    });
  }

  private static User user(PlatformServer server, User caller, String id) throws RpcError {
    User user = id.equals("@me") || id.equals("@self") ? caller : server.users.get(id);
    if (user == null) {
      throw new RpcError(404, "user not found: " + id);
    }
    return user;
  }

  private static Set<String> friendsOf(User user) {
    return new TreeSet<>(friends.getOrDefault(user.id, Set.of()));
  }

  private static JSONObject person(User user, JSONArray fields) throws JSONException {
    return pick(new JSONObject().put("id", user.id).put("nickname", user.nickname).put("displayName", user.nickname)
        .put("hasApp", !withoutApp.contains(user.id)), fields, "id");
  }

  private static JSONObject board(String id, String title, String format, int precision, boolean reverse)
      throws JSONException {
    String published = timestamp();
    return new JSONObject().put("id", id).put("appId", PlatformServer.APP_ID).put("title", title)
        .put("scoreFormat", format).put("scorePrecision", precision).put("iconUrl", "").put("allowLowerScore", false)
        .put("reverse", reverse).put("defaultScore", 0).put("archived", false).put("published", published)
        .put("updated", published);
  }

  private static JSONObject board(String id) throws RpcError {
    JSONObject board = leaderboards.get(id);
    if (board == null) {
      throw new RpcError(404, "leaderboard not found: " + id);
    }
    return board;
  }

  /** The board's scores, best first, each with its rank (equal values share one). */
  private static List<JSONObject> ranked(String boardId) throws RpcError, JSONException {
    JSONObject board = board(boardId);
    Comparator<Map.Entry<String, Double>> order = Map.Entry.comparingByValue();
    List<Map.Entry<String, Double>> entries = new ArrayList<>(scores.getOrDefault(boardId, Map.of()).entrySet());
    entries.sort((board.optBoolean("reverse") ? order : order.reversed()).thenComparing(Map.Entry.comparingByKey()));
    List<JSONObject> ranked = new ArrayList<>();
    for (int i = 0; i < entries.size(); i++) {
      double value = entries.get(i).getValue();
      int rank = i > 0 && value == entries.get(i - 1).getValue() ? ranked.get(i - 1).getInt("rank") : i + 1;
      String display = String.format(Locale.ROOT, "%." + board.optInt("scorePrecision") + "f", value)
          + Map.of("seconds", "s", "minutes", "m").getOrDefault(board.optString("scoreFormat"), "");
      ranked.add(new JSONObject().put("userId", entries.get(i).getKey()).put("value", value)
          .put("displayValue", display).put("rank", rank));
    }
    return ranked;
  }

  private static JSONObject entry(JSONObject params) throws RpcError, JSONException {
    JSONObject entry = textdata.getOrDefault(params.getString("textdataGroupName"), Map.of())
        .get(params.getString("textdataId"));
    if (entry == null) {
      throw new RpcError(404, "textdata not found: " + params.getString("textdataId"));
    }
    return entry;
  }

  /** The asked fields of an object, and always its key; all of it when no fields are asked. */
  static JSONObject pick(JSONObject full, JSONArray fields, String key) throws JSONException {
    if (fields == null) {
      return full;
    }
    JSONObject picked = new JSONObject().put(key, full.get(key));
    for (String field : strings(fields)) {
      if (full.has(field)) {
        picked.put(field, full.get(field));
      }
    }
    return picked;
  }

  /** One page of a list, from the 1-based startIndex, with the paging fields. */
  private static JSONObject page(List<JSONObject> all, JSONObject params) throws JSONException {
    int start = Math.max(1, params.optInt("startIndex", 1));
    int count = params.optInt("count", all.size());
    List<JSONObject> entry = all.subList(Math.min(start - 1, all.size()), Math.min(start - 1 + count, all.size()));
    return new JSONObject().put("entry", new JSONArray(entry)).put("startIndex", start)
        .put("itemsPerPage", count).put("totalResults", all.size());
  }

  private static List<String> strings(JSONArray array) throws JSONException {
    List<String> strings = new ArrayList<>();
    for (int i = 0; array != null && i < array.length(); i++) {
      strings.add(array.getString(i));
    }
    return strings;
  }

  private static String timestamp() {
    return Instant.ofEpochSecond(PlatformServer.now()).toString();
  }
}
