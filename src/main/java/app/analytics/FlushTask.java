/*
 * Periodic task that sends the sender's next queued batch when none is in flight, then cancels the
 * sender's scheduled flush so it stops repeating.
 */
package app.analytics;

import java.util.concurrent.ScheduledFuture;

public class FlushTask implements Runnable {

  public final NgPipesSender sender;

  public FlushTask(NgPipesSender sender) {
    this.sender = sender;
  }

  @Override
  public void run() {
    if(sender.canSend()) {
      sender.sendNext();
      // remove next scheduled flush task
      ScheduledFuture<?> future = sender.flushFuture;
      if (future!=null) {
        // False lets a run already in progress finish instead of interrupting it.
        future.cancel(false);
        sender.flushFuture = null;
      }
    }
  }
}
