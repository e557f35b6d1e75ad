package app.analytics;

/**
 * Thread safe string buffer which flushes its contents
 * as an atomic webservice call when the internal buffer 
 * is above 32K of data or if the exlicit <code>flush()</code>
 * is called.
 */
public class EventBuffer {

  // ** INSTANCE ** /

  public final StringBuffer buffer;
  public final NgPipesSender sender;

  public EventBuffer(NgPipesSender sender) {
    this.buffer = new StringBuffer();
    this.sender = sender;
  }

  /**
   * Sends nothing when the buffer is empty.
   */
  public void flush() {
    synchronized (this) {
      if (buffer.length() > 0) {
        sender.send(flushBuffer());
      }
    }
  }
  /**
   * Copy and clear under one lock, so appended data is either sent now or kept for the next flush.
   */
  private String flushBuffer() {
    synchronized (this) {
      String data = buffer.toString();
      buffer.setLength(0);
      return data;
    }
  }
}
