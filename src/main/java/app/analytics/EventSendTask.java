package app.analytics;

import android.util.Log;

import com.ralnevan.android.analytics.EventReporter;

import org.json.JSONObject;

/**
 * Applies the reporter's processors to an event and appends it to the
 * reporter's buffer, flushing the buffer once it reaches 32K.
 */
public class EventSendTask implements Runnable {

  // ** INSTANCE ** //

  public final EventReporter reporter;
  public final JSONObject event;

  public EventSendTask(EventReporter reporter, JSONObject event) {
    this.reporter = reporter;
    this.event = event;
  }
  
  /**
   * Runs every processor before serializing, so the buffered text reflects all sanitizing.
   */
  @Override
  public void run() {
    try {
            for (JsonProcessor processor : reporter.processors) {
              processor.process(event);
            }

            String data = event.toString();
            EventBuffer eventBuffer = reporter.buffer;
            if (eventBuffer != null) {
              // Holds the buffer lock across append and flush so no event lands between the length
              // check and the reset.
              synchronized (eventBuffer) {
                eventBuffer.buffer.append(data).append("\r\n");
                // 32768 characters is the flush threshold; a single event may push it past.
                if (eventBuffer.buffer.length() >= 32768) {
                  eventBuffer.flush();
                }
              }
            }
    } catch (Exception e) {
            Log.e("EventReporter", "Exception sending event:", e);
    }
  }
}
