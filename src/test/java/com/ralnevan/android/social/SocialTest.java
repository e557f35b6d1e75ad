/*
 * Exercises each social API family (people, leaderboards, appdata, textdata, blacklist, profanity,
 * token auth and remote notifications) against a local platform server, after a login that runs
 * before every test. Every call gets a listener built by ask as a dynamic proxy; ask waits for the
 * first callback and returns its arguments, so tests compare plain lists of results or a bare
 * error code. Shared test data sits in static maps on SocialApi and in the server's users and
 * methods tables, and several tests write to them directly. The last two tests break the host, the
 * session or the server's handlers and check the error each family reports through oneCallEach.
 */
package com.ralnevan.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.jp.login.JpServerConfig;
import app.web.SessionState;

import com.ralnevan.android.Error;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.social.common.Appdata;
import com.ralnevan.android.social.common.Auth;
import com.ralnevan.android.social.common.Blacklist;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.LeaderboardResponse;
import com.ralnevan.android.social.common.LeaderboardTopScore;
import com.ralnevan.android.social.common.People;
import com.ralnevan.android.social.common.Profanity;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.RemoteNotificationResponse;
import com.ralnevan.android.social.jp.Textdata;
import com.ralnevan.android.utils.ErrorMap;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;
import standin.SocialApi;
import support.TestHost;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
  /**
   * Shared platform server whose users and methods maps the tests read and, in the error tests,
   * rewrite.
   */
  private PlatformServer server;
  private String me;

  @Before
  public void logIn() {
    // Logs in before each test; the resulting id is the user whose friends, scores and entries the
    // calls act on.
    me = TestHost.login().userId();
    server = TestHost.server();
  }

  /** Runs a call with a listener of the given type; the arguments of its answer (onError: the code). */
  private static <T> List<Object> ask(Class<T> type, Consumer<T> call) {
    // Collects every callback the proxy receives, but ask returns only the first, and any later
    // callbacks are ignored.
    List<List<Object>> answers = new ArrayList<>();
    // The proxy implements the listener interface itself, so whichever answer method the SDK calls
    // lands in this one handler.
    call.accept(type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      // Object methods are answered here so that equals, hashCode or toString on the listener is
      // never recorded as an answer: equals is identity, hashCode is 0 and anything else returns
      // the text listener.
      if (method.getDeclaringClass() == Object.class) {
        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "listener";
      }
      // An error becomes just its code, so a refused call reads as List.of(400). A callback with
      // no arguments becomes an empty list, which is how a bare success such as
      // deleteCurrentUserScore shows up.
      answers.add(method.getName().equals("onError") ? List.of(((Error) args[0]).getCode())
          : args == null ? List.of() : Arrays.asList(args));
      return null;
    })));
    // Blocks until the first callback arrives, because the SDK answers asynchronously.
    TestHost.await(() -> !answers.isEmpty());
    return answers.get(0);
  }

  /**
   * Casts each element to User, so a list holding anything else fails with ClassCastException.
   */
  private static List<String> ids(Object users) {
    List<String> ids = new ArrayList<>();
    for (Object user : (List<?>) users) {
      ids.add(((User) user).getId());
    }
    return ids;
  }

  /**
   * Turns each score into userId#rank, for example a rival ranked first becomes its id followed by
   * #1, so order and rank are checked in one comparison.
   */
  private static List<String> ranks(Object scores) {
    List<String> ranks = new ArrayList<>();
    for (Object score : (List<?>) scores) {
      ranks.add(((LeaderboardTopScore) score).getUserId() + "#" + ((LeaderboardTopScore) score).getRank());
    }
    return ranks;
  }

  @Test
  public void peopleAreTheUserTheOthersAndTheFriendsWithTheGame() {
    // Clears friends that earlier tests attached to this same user, so the friend list below holds
    // exactly the two added here and its total is 2.
    SocialApi.friends.remove(me); // the device's user is the same in every test
    // The boolean decides whether the friend has the game: only withGame is returned by
    // getFriendsWithGame below.
    PlatformServer.User withGame = SocialApi.friend(server, server.users.get(me), true);
    PlatformServer.User withoutGame = SocialApi.friend(server, server.users.get(me), false);
    withGame.nickname = "Aki";

    assertEquals(me, ((User) ask(People.OnGetUserComplete.class, l -> People.getCurrentUser(null, l)).get(0)).getId());
    assertEquals("Aki", ((User) ask(People.OnGetUserComplete.class, l -> People.getUser(withGame.id, null, l)).get(0)).getNickname());
    List<Object> users = ask(People.OnGetUsersComplete.class,
        l -> People.getUsers(new ArrayList<>(List.of(me, withGame.id)), null, l));
    assertEquals(List.of(me, withGame.id), ids(users.get(0)));
    List<Object> friends = ask(People.OnGetUsersComplete.class, l -> People.getFriends(me, null, new PagingOption(), l));
    assertEquals(List.of(withGame.id, withoutGame.id), ids(friends.get(0)));
    assertEquals(2, ((PagingResult) friends.get(1)).total);
    assertEquals(List.of(withGame.id),
        ids(ask(People.OnGetUsersComplete.class, l -> People.getFriendsWithGame(me, null, null, l)).get(0)));
    // The literal @me is rejected with 400 rather than resolved to the current user.
    assertEquals(List.of(400), ask(People.OnGetUserComplete.class, l -> People.getUser("@me", null, l)));
  }

  @Test
  public void anUpdatedScoreIsWhatTheNextGetAndTheRankedListsReturn() {
    PlatformServer.User rival = SocialApi.friend(server, server.users.get(me), true);
    // Seeds the rival with 80 on leaderboard 1, so after this user's update to 50 the ranked lists
    // read rival#1 then me#2.
    SocialApi.scores.computeIfAbsent("1", k -> new ConcurrentHashMap<>()).put(rival.id, 80.0);
    Leaderboard.Field[] fields = {Leaderboard.Field.USER_ID, Leaderboard.Field.VALUE, Leaderboard.Field.RANK};

    // No fields asked: all of them come back.
    assertEquals("High score", ((LeaderboardResponse) ask(Leaderboard.OnGetLeaderboardComplete.class,
        l -> Leaderboard.getLeaderboard("1", null, l)).get(0)).getTitle());
    assertEquals(2, ((List<?>) ask(Leaderboard.OnGetLeaderboardsComplete.class,
        l -> Leaderboard.getLeaderboards(new ArrayList<>(List.of("1", "2")), null, l)).get(0)).size());
    assertEquals(2, ((List<?>) ask(Leaderboard.OnGetAllLeaderboardsComplete.class,
        l -> Leaderboard.getAllLeaderboards(null, l)).get(0)).size());

    // A delta of 0 demands the exact value that was just submitted.
    assertEquals(50.0, ((LeaderboardTopScore) ask(Leaderboard.OnUpdateCurrentUserScoreComplete.class,
        l -> Leaderboard.updateCurrentUserScore("1", 50, l)).get(0)).getValue(), 0);
    LeaderboardTopScore mine = (LeaderboardTopScore) ask(Leaderboard.OnGetScoreComplete.class,
        l -> Leaderboard.getScore("1", me, fields, l)).get(0);
    assertEquals(50.0, mine.getValue(), 0);
    // Higher value ranks first: 80 takes rank 1 and 50 rank 2, in both the global list and the
    // friends list.
    assertEquals(List.of(rival.id + "#1", me + "#2"), ranks(ask(Leaderboard.OnGetTopScoresListComplete.class,
        l -> Leaderboard.getTopScoresList("1", fields, new PagingOption(), l)).get(0)));
    assertEquals(List.of(rival.id + "#1", me + "#2"), ranks(ask(Leaderboard.OnGetFriendsScoresListComplete.class,
        l -> Leaderboard.getFriendsScoresList("1", fields, new PagingOption(), l)).get(0)));

    assertEquals(List.of(), ask(Leaderboard.OnDeleteCurrentUserScoreComplete.class,
        l -> Leaderboard.deleteCurrentUserScore("1", l)));
    // After deletion getScore still succeeds, but it returns a score whose user id is empty
    // instead of reporting an error.
    assertEquals("", ((LeaderboardTopScore) ask(Leaderboard.OnGetScoreComplete.class,
        l -> Leaderboard.getScore("1", me, fields, l)).get(0)).getUserId());
  }

  @Test
  public void appdataRoundTrips() {
    // A mutable HashMap copy, because updateEntries takes a HashMap and Map.of is immutable.
    HashMap<String, String> entries = new HashMap<>(Map.of("level", "3", "coins", "120"));
    // The updated keys come back in no fixed order, so they are compared as a set.
    assertEquals(Set.of("level", "coins"), new HashSet<>((List<?>) ask(Appdata.OnUpdateEntriesComplete.class,
        l -> Appdata.updateEntries(entries, l)).get(0)));
    assertEquals(List.of(entries), ask(Appdata.OnGetEntriesComplete.class,
        l -> Appdata.getEntries(new ArrayList<>(List.of("level", "coins")), l)));
    // deleteEntries answers with the list of keys it removed.
    assertEquals(List.of(List.of("coins")), ask(Appdata.OnDeleteEntriesComplete.class,
        l -> Appdata.deleteEntries(new ArrayList<>(List.of("coins")), l)));
    // A null key list reads every entry; only level is left after coins was deleted.
    assertEquals(List.of(Map.of("level", "3")), ask(Appdata.OnGetEntriesComplete.class, l -> Appdata.getEntries(null, l)));
    // An empty key list is refused with 400 rather than treated as deleting nothing.
    assertEquals(List.of(400), ask(Appdata.OnDeleteEntriesComplete.class, l -> Appdata.deleteEntries(new ArrayList<>(), l)));
  }

  @Test
  public void textdataRoundTrips() {
    Textdata.TextdataEntry note = new Textdata.TextdataEntry();
    note.setData("hello");
    // The created entry carries a server-assigned entry id and the logged-in user as writer.
    Textdata.TextdataEntry created = (Textdata.TextdataEntry) ask(Textdata.OnCreateEntryComplete.class,
        l -> Textdata.createEntry("notes", note, l)).get(0);
    assertEquals(me, created.getWriterId());
    ArrayList<String> ids = new ArrayList<>(List.of(created.getEntryId()));

    // The same entry object is reused, so only its data changes before the update.
    note.setData("bye");
    assertEquals(List.of(), ask(Textdata.OnUpdateEntryComplete.class,
        l -> Textdata.updateEntry("notes", created.getEntryId(), note, l)));
    List<?> read = (List<?>) ask(Textdata.OnGetEntriesComplete.class, l -> Textdata.getEntries("notes", ids, l)).get(0);
    assertEquals("bye", ((Textdata.TextdataEntry) read.get(0)).getData());

    // deleteEntry reports through the OnUpdateEntryComplete listener type, and success carries no
    // arguments.
    assertEquals(List.of(), ask(Textdata.OnUpdateEntryComplete.class,
        l -> Textdata.deleteEntry("notes", created.getEntryId(), l)));
    // Reading a deleted id yields an empty list, not an error.
    assertEquals(List.of(), ask(Textdata.OnGetEntriesComplete.class, l -> Textdata.getEntries("notes", ids, l)).get(0));
    // A collection name of 33 characters is refused with 400.
    assertEquals(List.of(400), ask(Textdata.OnCreateEntryComplete.class,
        l -> Textdata.createEntry("g".repeat(33), note, l)));
  }

  @Test
  public void blacklistIsWhatTheServerHoldsForTheUser() {
    // Seeds the blacklist on the server side directly, so the call only has to read it back.
    SocialApi.blacklists.put(me, List.of("10009001", "10009002"));
    List<Object> all = ask(Blacklist.OnCheckBlacklistComplete.class, l -> Blacklist.checkBlacklist(me, null, null, l));
    assertEquals(List.of("10009001", "10009002"), all.get(0));
    assertEquals(2, ((PagingResult) all.get(1)).total);
    // A second argument narrows the check to that one id; an id not on the list gives an empty
    // list, not an error.
    assertEquals(List.of("10009002"), ask(Blacklist.OnCheckBlacklistComplete.class,
        l -> Blacklist.checkBlacklist(me, "10009002", null, l)).get(0));
    assertEquals(List.of(), ask(Blacklist.OnCheckBlacklistComplete.class,
        l -> Blacklist.checkBlacklist(me, "10009003", null, l)).get(0));
  }

  @Test
  public void onlyAProfaneTextIsReportedAsProfane() {
    assertEquals(List.of(false), ask(Profanity.OnCheckProfanityComplete.class, l -> Profanity.checkProfanity("good game", l)));
    assertEquals(List.of(true), ask(Profanity.OnCheckProfanityComplete.class, l -> Profanity.checkProfanity("you IDIOT", l)));
  }

  @Test
  public void anIssuedTokenIsAuthorizedAndAnotherRefused() {
    // The session token issued by the login in logIn.
    String token = SessionState.instance.sessionStore.token;
    assertFalse(((String) ask(Auth.OnAuthorizeTokenComplete.class, l -> Auth.authorizeToken(token, l)).get(0)).isEmpty());
    // A token the server never issued is refused with 401.
    assertEquals(List.of(401), ask(Auth.OnAuthorizeTokenComplete.class, l -> Auth.authorizeToken("not-issued", l)));
  }

  @Test
  public void notificationSettingRoundTripsAndANotificationIsSent() {
    // Disables notifications, then reads the setting back to confirm it was stored as false.
    assertEquals(List.of(), ask(RemoteNotification.OnSetRemoteNotificationsEnabledComplete.class,
        l -> RemoteNotification.setRemoteNotificationsEnabled(false, l)));
    assertEquals(List.of(false), ask(RemoteNotification.OnGetRemoteNotificationsEnabledComplete.class,
        RemoteNotification::getRemoteNotificationsEnabled));

    PlatformServer.User friend = SocialApi.friend(server, server.users.get(me), true);
    RemoteNotificationResponse sent = (RemoteNotificationResponse) ask(RemoteNotification.OnSendComplete.class,
        l -> RemoteNotification.send(friend.id, new RemoteNotificationPayload("Your turn"), l)).get(0);
    assertEquals(me, sent.getId());
    assertEquals("Your turn", sent.getPayload().getMessage());
    // An empty message is refused with INVALID_DATA before anything is sent.
    assertEquals(List.of(ErrorMap.INVALID_DATA.getCode()), ask(RemoteNotification.OnSendComplete.class,
        l -> RemoteNotification.send(friend.id, new RemoteNotificationPayload(""), l)));
  }

  // ---- Error paths, one call through each handler family ----

  private static final List<String> ONE_METHOD_EACH = List.of("people.get", "leaderboards.get", "appdata.get",
      "textdata.get", "blacklist.get", "profanity.check", "accesstoken.authorizeToken", "remotenotification.getConfig");

  /**
   * Makes one call per family, in the same order as ONE_METHOD_EACH, and keeps the first answer
   * argument of each; on failure that argument is the error code, giving eight codes.
   */
  private List<Object> oneCallEach() {
    return List.of(
        ask(People.OnGetUsersComplete.class, l -> People.getFriends(me, null, null, l)).get(0),
        ask(Leaderboard.OnGetAllLeaderboardsComplete.class, l -> Leaderboard.getAllLeaderboards(null, l)).get(0),
        ask(Appdata.OnGetEntriesComplete.class, l -> Appdata.getEntries(null, l)).get(0),
        ask(Textdata.OnGetEntriesComplete.class, l -> Textdata.getEntries("notes", new ArrayList<>(List.of("1")), l)).get(0),
        ask(Blacklist.OnCheckBlacklistComplete.class, l -> Blacklist.checkBlacklist(me, null, null, l)).get(0),
        ask(Profanity.OnCheckProfanityComplete.class, l -> Profanity.checkProfanity("gg", l)).get(0),
        ask(Auth.OnAuthorizeTokenComplete.class, l -> Auth.authorizeToken("t", l)).get(0),
        ask(RemoteNotification.OnGetRemoteNotificationsEnabledComplete.class,
            RemoteNotification::getRemoteNotificationsEnabled).get(0));
  }

  @Test
  public void anUnreachableServerOrAnUninitializedSdkIsReportedByEveryFamily() throws Exception {
    ((JpServerConfig) ServerConfig.getInstance()).platformHost = "unreachable.platform.example";
    // With the host unreachable, every family reports NETWORK_UNAVAILABLE.
    assertEquals(Collections.nCopies(8, ErrorMap.NETWORK_UNAVAILABLE.getCode()), oneCallEach());

    // Without a session, every family reports RALNEVAN_NOT_INITIALIZED instead of trying the
    // network.
    SessionState.instance = null;
    assertEquals(Collections.nCopies(8, ErrorMap.RALNEVAN_NOT_INITIALIZED.getCode()), oneCallEach());
  }

  @Test
  public void serverErrorsAndMalformedResultsAreReportedByEveryFamily() throws Exception {
    // Snapshot of the server's handlers, restored in finally because the server is shared with the
    // other tests.
    Map<String, PlatformServer.Method> registered = new HashMap<>(server.methods);
    try {
      for (String method : ONE_METHOD_EACH) {
        // Each handler throws a JSON-RPC internal error, -32603, and every family maps it to 500.
        server.methods.put(method, (user, params) -> {
          throw new PlatformServer.RpcError(-32603, "internal error");
        });
      }
      assertEquals(Collections.nCopies(8, 500), oneCallEach());

      for (String method : ONE_METHOD_EACH) {
        // A result whose entry is a string and whose totalResults is not a number is malformed for
        // every family.
        server.methods.put(method, (user, params) -> new JSONObject().put("entry", "none").put("totalResults", "many"));
      }
      int unexpected = ErrorMap.SERVER_UNEXPECTED_RESPONSE.getCode();
      // Positions follow oneCallEach: appdata, third, reports INVALID_DATA and token auth,
      // seventh, reports 401; the other six report SERVER_UNEXPECTED_RESPONSE.
      assertEquals(List.of(unexpected, unexpected, ErrorMap.INVALID_DATA.getCode(), unexpected, unexpected, unexpected,
          401, unexpected), oneCallEach());
    } finally {
      // Puts each original handler back over the replaced ones, whether the assertions passed or
      // not.
      server.methods.putAll(registered);
    }
  }
}
