package app.log;

import android.util.Log;

/**
 * Appends the throwable's message to the caller's builder, then logs the text.
 */
public final class ThrowableLogger {
  public static final void logThrowable(Throwable throwable,
      StringBuilder sb, String tag) {
    sb.append(throwable.getMessage());
    Log.e(tag, sb.toString());
  }
}
