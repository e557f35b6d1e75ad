/*
 * Appends the error's description to the caller's builder, then logs the text.
 */
package app.log;

import android.util.Log;

public final class ErrorLogger {
  public static final void logError(com.ralnevan.android.Error error, StringBuilder sb,
      String tag) {
    sb.append(error.getDescription());
    Log.e(tag, sb.toString());
  }
}
