/*
 * Background job started by RemoteLogger.enqueue that drains the logger's shared pendingLogs
 * queue. It POSTs each JSON entry in turn to the IAP host plus "/_api_currency_tr". An entry is
 * only peeked at first and is removed after an HTTP 200, so an entry that fails stays at the head
 * for the next sender. Every exit clears the logger's sending flag, which is what lets a later
 * enqueue start another thread.
 */
package app.core;

import android.util.Log;

import app.jp.login.JpServerConfig;

import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

import http.HttpClient;
import http.HttpResult;

import jp.obtarel.android.http.HttpRequest;

import org.json.JSONObject;

public class LogSenderTask implements Runnable {
  public final RemoteLogger remoteLogger;

  public LogSenderTask(RemoteLogger remoteLogger) {
    this.remoteLogger = remoteLogger;
  }

  @Override
  public void run() {
    ConcurrentLinkedQueue<JSONObject> pendingLogs = remoteLogger.pendingLogs;

    String hostname;
    try {
      // The configuration is expected to be a JpServerConfig. If the system isn't ready, the flag
      // is cleared so that a later enqueue can try again.
      hostname = ((JpServerConfig)ServerConfig.getInstance()).iapUrl;
    } catch (SDKException e) {
      Log.e("RemoteLogger", "Ralnevan system is not ready.", e);
      RemoteLogger.setSending(remoteLogger, false);
      return;
    }
    String endpoint = StringUtils.concat(hostname, "/_api_currency_tr");
    try {
      while (true) {
        JSONObject log;
        // Found empty and cleared under enqueue's lock, so an entry added meanwhile starts a sender.
        synchronized (remoteLogger) {
          log = pendingLogs.peek();
          if (log == null) {
            RemoteLogger.setSending(remoteLogger, false);
            return;
          }
        }
        HttpClient client = new HttpClient();
        client.setBaseUrl(endpoint);
        HttpRequest request = new HttpRequest();
        request.setHeader("Content-Type", "application/json");
        request.setMethod("POST");
        request.setBody(log.toString());
        // The call blocks this background thread. An IOException ends the loop, and the peeked
        // entry stays queued.
        HttpResult response = client.executeSync(request);
        if (response.statusCode.intValue() == 200) {
          // The entry is removed only after success. If it were removed earlier, a failed send
          // would lose the entry.
          pendingLogs.poll();
        } else {
          Log.w("RemoteLogger", "could not send log to remote server:" + response.message);
          // The loop stops at the first non-200 response rather than retrying in a loop. The entry
          // waits for the next sender.
          break;
        }
      }
    } catch (IOException e) {
      Log.e("RemoteLogger", "Could not log:", e);
    }
    // Cleared on every other exit path so the next enqueue can start a new sender thread.
    RemoteLogger.setSending(remoteLogger, false);
  }
}
