/*
 * Builds JSON event records and passes them to one shared logger, whose queue is sent by
 * LogSenderTask threads. reportEvent turns null inputs into "", then adds the session user, app
 * id, a timestamp in seconds, the SDK target and log version 2. It logs every failure, so callers
 * never get an exception. The static instance has to be assigned before reporting, or records are
 * dropped. enqueue and the sender coordinate through the sending flag under this logger's lock.
 */
package app.core;

import android.util.Log;

import app.web.SessionState;

import com.ralnevan.android.Platform;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.SdkConfig;

public class RemoteLogger {
  /**
   * reportEvent sends through this instance; while it is null, every event is logged as an error
   * and dropped.
   */
  public static RemoteLogger instance;
  /**
   * reportStage uses this as the order id; null is sent as "".
   */
  public static String orderId;
  public final ConcurrentLinkedQueue<JSONObject> pendingLogs = new ConcurrentLinkedQueue<>();
  /**
   * Volatile because the sender thread clears it, sometimes outside the logger's lock, and enqueue
   * must see that write.
   */
  public volatile boolean sending = false;

  /**
   * Returns the value it stored, so callers can use it inline.
   */
  public static boolean setSending(RemoteLogger logger, boolean sending) {
    logger.sending = sending;
    return sending;
  }

  public static void reportStage(String event) {
    reportEvent(orderId, event, "");
  }

  public static void reportEvent(String orderId, String event, String logOptions) {
    try {
      if (orderId == null) {
        orderId="";
      }
      if (event == null) {
        event="";
      }
      if (logOptions == null) {
        logOptions="";
      }
      String userId = SessionState.instance.sessionId;
      if (userId == null) {
        userId="";
      }
      String appId = Platform.getInstance().appId;
      if (appId == null) {
        appId="";
      }
      JSONObject json = new JSONObject();
      try {
        json.put("user_id", userId);
        json.put("app_id", appId);
        json.put("order_id", orderId);
        json.put("stage",
                 event);
        json.put("log_data", logOptions);
        // Milliseconds are cut to whole seconds, e.g. 12345 ms becomes 12.
        json.put("timestamp", System.currentTimeMillis() / 1000L);
        json.put("sdk_type", SdkConfig.getTarget());
        json.put("log_version", 2);
        if (instance == null) {
          // This is caught just below, so a missing instance only produces a log line.
          throw new IllegalStateException();
        }
        instance.enqueue(json);
      } catch (JSONException | IllegalStateException e) {
        Log.e("RemoteLogger", "Could not execute reportIabV3.", e);
      }
    } catch (Throwable e) {
      Log.e("RemoteLogger", e.getMessage(), e);
    }
  }

  public synchronized void enqueue(JSONObject log) {
    pendingLogs.add(log);
    // Check and set run under this logger's lock, so only one caller starts a sender.
    if (!sending) {
      sending = true;
      new Thread(new LogSenderTask(this)).start();
    }
  }
}
