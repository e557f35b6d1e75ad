/*
 * Robolectric tests of event reporting. They cover the heartbeat timer, game events sent to the
 * pipes endpoint, the key sanitizers, NgPipesSender's flush scheduling and retry rules,
 * AnalyticsInitializer's database helper and ad custom events. Results are checked against the
 * events AnalyticsApi has recorded, filtered by evid and by a lower bound on evts so that events
 * from earlier tests do not count.
 */
package com.ralnevan.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ad.RalnevanAdEventReporter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.analytics.AlphanumericSanitizer;
import app.analytics.HeartbeatController;
import app.analytics.NgPipesSender;
import app.analytics.UpperCaseKeySanitizer;
import standin.AnalyticsApi;
import standin.PlatformServer;
import storage2.AnalyticsInitializer;
import storage2.RequestDatabase;
import support.TestHost;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
  /** The events with this evid that the stand-in received from this moment on (evts in ms). */
  private static List<JSONObject> received(String evid, long since) {
    List<JSONObject> found = new ArrayList<>();
    // The recorded list is shared with the code that records events, so it is read under its lock.
    synchronized (AnalyticsApi.events) {
      for (JSONObject event : AnalyticsApi.events) {
        // An event without evts defaults to Long.MAX_VALUE and passes any bound. With since set to
        // 0, every event with the evid matches.
        if (evid.equals(event.optString("evid")) && event.optLong("evts", Long.MAX_VALUE) >= since) {
          found.add(event);
        }
      }
    }
    return found;
  }

  /** Lets the reporter's thread buffer what was reported, then pauses as the game's activity would. */
  private static void pause(Activity activity) throws Exception {
    // get() blocks until the empty task has run on the reporter's executor, so onPause comes after
    // it.
    EventReporter.instance.executor.submit(() -> { }).get();
    Ralnevan.onPause(activity);
  }

  @Test
  public void heartbeatReportsEveryThirtySecondsWhileResumedAndPauseFlushes() throws Exception {
    long since = System.currentTimeMillis();
    // A fresh process: the singleton would otherwise outlive Robolectric's reset of the main looper.
    HeartbeatController.instance = null;
    Activity activity = TestHost.initialize();
    Ralnevan.onResume(activity);

    // Sixty seconds of main-looper time covers two thirty-second intervals. The wait below expects
    // three SHB events in total, counted from since.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    pause(activity);

    TestHost.await(() -> received("SHB", since).size() == 3);
    JSONObject beat = received("SHB", since).get(0);
    assertEquals("PLUS", beat.getString("evcl"));
    assertEquals(PlatformServer.APP_ID, beat.getString("asku"));
    assertEquals(activity.getPackageName(), beat.getString("bundle_identifier"));
    assertEquals("JP", beat.getString("srvc"));
  }

  @Test
  public void gameEventReachesThePipesWithItsParamsAndPlayer() throws Exception {
    // The logged-in user's id must come back as the event's uid.
    String user = TestHost.login().userId();
    JSONObject params = new JSONObject().put("stage", 3);
    JSONObject stats = new JSONObject().put("level", 12);

    // The name stage_clear arrives as evid STAGECLEAR, matching the sanitizing shown in the next
    // test.
    EventReporter.report(new GameEvent("stage_clear", params, stats));
    pause((Activity) Ralnevan.getCurrentActivity());

    TestHost.await(() -> received("STAGECLEAR", 0).size() == 1);
    JSONObject event = received("STAGECLEAR", 0).get(0);
    assertEquals("GAME", event.getString("evcl"));
    assertEquals("GC", event.getString("srcty"));
    assertEquals(3, event.getJSONObject("evpl").getInt("stage"));
    assertEquals(12, event.getJSONObject("plst").getInt("level"));
    assertEquals(user, event.getString("uid"));
  }

  @Test
  public void sanitizersStripListedKeysOnly() throws Exception {
    // "lv-1_" followed by non-Latin characters becomes "LV1", and "my_sku-1" becomes "MYSKU1".
    // Only listed keys are rewritten, so uid keeps its "-" and "_", and no carr key is added.
    JSONObject event = new JSONObject().put("evid", "lv-1_ステージ").put("asku", "my_sku-1").put("uid", "a-b_c");

    new AlphanumericSanitizer().process(event);
    new UpperCaseKeySanitizer().process(event);

    assertEquals("LV1", event.getString("evid"));
    assertEquals("MYSKU1", event.getString("asku"));
    assertEquals("a-b_c", event.getString("uid"));
    assertFalse(event.has("carr"));
  }

  @Test
  public void upperCaseSanitizerKeepsTheLetterIOnATurkishDevice() throws Exception {
    Locale device = Locale.getDefault();
    // Under the Turkish locale, a locale-sensitive toUpperCase maps "i" to a dotted capital, so
    // "LOGINBONUS" proves the sanitizer upper-cases independently of the locale. The finally block
    // restores the locale for other tests.
    Locale.setDefault(new Locale("tr", "TR"));
    try {
      JSONObject event = new JSONObject().put("evid", "login_bonus");
      new UpperCaseKeySanitizer().process(event);
      assertEquals("LOGINBONUS", event.getString("evid"));
    } finally {
      Locale.setDefault(device);
    }
  }

  @Test
  public void pipesKeepOneFlushTaskWhileBatchesWaitAndAfterTheQueueDrains() {
    NgPipesSender sender = new NgPipesSender("https://pipes.sb.analytics.platform.example");
    // With sending set, send only queues and schedules a flush. The second send cancels the first
    // flush future, leaving a single live task.
    sender.sending.set(true);
    sender.send("{\"evid\":\"WAITING1\"}");
    ScheduledFuture<?> first = sender.flushFuture;
    sender.send("{\"evid\":\"WAITING2\"}");
    assertTrue(first.isCancelled());

    ScheduledFuture<?> second = sender.flushFuture;
    // Once pending is empty, finishing a batch cancels the remaining flush, since nothing is left
    // to send.
    sender.pending.clear();
    sender.new BatchResponseCallback().onBatchDone();
    assertTrue(second.isCancelled());
  }

  @Test
  public void pipesRetryServerErrorsAndLostResponsesAndDropOtherErrors() throws Exception {
    TestHost.server();
    NgPipesSender sender = new NgPipesSender("https://pipes.sb.analytics.platform.example");
    synchronized (AnalyticsApi.outage) {
      // Two queued 503 answers: the event is recorded only if the sender retries past both.
      AnalyticsApi.outage.add(503);
      AnalyticsApi.outage.add(503);
    }
    sender.send("{\"evid\":\"RETRIED5XX\"}");
    TestHost.await(() -> received("RETRIED5XX", 0).size() == 1);

    synchronized (AnalyticsApi.outage) {
      AnalyticsApi.outage.add(0);
      AnalyticsApi.outage.add(0);
    }
    sender.send("{\"evid\":\"RETRIEDLOST\"}");
    TestHost.await(() -> received("RETRIEDLOST", 0).size() == 1);

    synchronized (AnalyticsApi.outage) {
      // A 404 is not retried. DROPPED404 is never recorded, while AFTER404 arriving shows the
      // sender went on to the next event.
      AnalyticsApi.outage.add(404);
    }
    sender.send("{\"evid\":\"DROPPED404\"}");
    sender.send("{\"evid\":\"AFTER404\"}");
    TestHost.await(() -> received("AFTER404", 0).size() == 1);
    assertTrue(received("DROPPED404", 0).isEmpty());
  }

  @Test
  public void flushKeepsToTheCallersDatabaseHelper() {
    RequestDatabase helper = new RequestDatabase(RuntimeEnvironment.getApplication());
    // The initializer must keep the exact helper it was given.
    assertSame(helper, new AnalyticsInitializer(RuntimeEnvironment.getApplication(), helper).dbHelper);
  }

  @Test
  public void adCustomEventIsFiredForTheUser() {
    String user = TestHost.login().userId();
    List<String> results = new ArrayList<>();
    RalnevanAdEventReporter.OnSendCustomEventComplete callback = new RalnevanAdEventReporter.OnSendCustomEventComplete() {
      public void onSuccess() {
        results.add("ok");
      }

      public void onError(com.ralnevan.android.Error error) {
        results.add("error:" + error.getCode());
      }
    };

    RalnevanAdEventReporter.sendCustomEvent("tutorial_done", callback);

    TestHost.await(() -> !results.isEmpty());
    assertEquals("ok", results.get(0));
    assertTrue(AnalyticsApi.customEvents.get(user).contains("tutorial_done"));
    // An empty eventId is refused by the call itself, with this exact message.
    IllegalArgumentException empty = assertThrows(IllegalArgumentException.class,
        () -> RalnevanAdEventReporter.sendCustomEvent("", callback));
    assertEquals("eventId has no content.", empty.getMessage());
  }
}
