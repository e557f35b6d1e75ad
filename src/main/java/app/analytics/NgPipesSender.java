package app.analytics;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import http.HttpClient;
import http.ResponseHandler;

import jp.obtarel.android.http.HttpRequest;
import jp.obtarel.android.http.util.HttpResponseException;

/**
 * Sends analytics messages
 */
public class NgPipesSender {

  // ** INSTANCE ** //

  public final LinkedBlockingDeque<String> pending;
  public final HttpClient client;

  public int retryCount;

  public final ScheduledExecutorService scheduler;
  public ScheduledFuture<?> flushFuture;
  public final AtomicBoolean sending;

  public NgPipesSender(String domain) {
    this.pending = new LinkedBlockingDeque<String>();
    this.client = new HttpClient();
    this.client.setBaseUrl(domain);
    scheduler = Executors.newSingleThreadScheduledExecutor();
    flushFuture = null;
    sending =  new AtomicBoolean(false);
    retryCount = 0;
  }

  /**
   * False while a batch is in flight or nothing is queued.
   */
  public final boolean canSend() {
    if (sending.get()) return false;
    String nextBatch = pending.peek();
    return (nextBatch != null);
  }

  /**
   * try sending the next batch
   */
  public final void sendNext() {
    // Only the caller that sets the flag sends, so two idle callers cannot post the same batch.
    if (canSend() && sending.compareAndSet(false, true)) {
        // The batch stays at the queue head until its response, so retries resend the same data.
        retryCount = 0;
        String batch = pending.peek();
        postBatch(batch);
    }
  }

  /**
   * Queues a batch; sends it now if possible, else schedules a periodic flush.
   */
  public void send(String data) {
    // Null or empty data is ignored.
    if (!TextUtils.isEmpty(data)) {
      pending.offer(data);

      if (canSend()) {
        sendNext();
      } else {
        // The periodic task this one replaces is cancelled, so only one keeps running.
        ScheduledFuture<?> replaced = flushFuture;
        if (replaced != null) replaced.cancel(false);
        flushFuture = scheduler.scheduleAtFixedRate(new FlushTask(this), 0L, 30L, TimeUnit.SECONDS);
      }
    }
  }

  public final void postBatch(String data) {
    final HttpRequest request = new HttpRequest();
    request.setMethod("POST");
    request.setBody(data);
    request.setPath("/pipes/r.2/bulk_record_stats");
    request.setHeader("Content-type", "application/json+batch");
    request.setHeader("X-Ngpipes-Api", "1.0");
    request.setHeader("If-None-Match", "0");

    // Fixed request type for this client.
    client.requestType = 2;
    client.executeAsync(request, new BatchResponseCallback());
  }

  public class BatchResponseCallback extends ResponseHandler {

    @Override
    public void onFailure(Throwable e, String content) {
      boolean retry = false;
      try {
        if (e instanceof HttpResponseException) {
          int statusCode = ((HttpResponseException) e).getStatusCode();
          // 4xx responses are not retried
          if (500 <= statusCode  && statusCode < 600){
            retry = true;
          }
        } else {
          // Failures without an HTTP status, such as network errors, are retried.
          retry = true;
        }
      } catch (ClassCastException cce) {
        Log.w("SimpleNgPipesSender", "unexpected exception on request failure:" + e, cce);
      }

      // retry up to twice on 5xx responses and failures without a response code
      if (retry && retryCount < 2) {
        // Sleeps on the callback's thread.
        SystemClock.sleep(2 * (retryCount + 1) * 1000);
        retryCount++;
        NgPipesSender.this.postBatch(pending.peek());
        return;
      }

      onBatchDone();
    }

    /**
     * Removes the finished batch whether it succeeded or failed, then sends the next one.
     */
    public final void onBatchDone() {
      retryCount = 0;
      pending.poll(); //Remove head
      if(!pending.isEmpty()) {
        postBatch(pending.peek());
      } else {
        // Cleared only when the queue is empty, so batches go out one at a time in order.
        sending.set(false);
        // queue drained: check periodically for new batches, in place of any earlier check
        ScheduledFuture<?> replaced = flushFuture;
        if (replaced != null) replaced.cancel(false);
        flushFuture = scheduler.scheduleAtFixedRate(new FlushTask(NgPipesSender.this), 0L, 30000, TimeUnit.MILLISECONDS);
      }
    }

    @Override
    public void onSuccess(String content) {
      onBatchDone();
    }
  }
}
