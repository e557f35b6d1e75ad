/*
 * Routes logging to android.util.Log behind per-level flags; verbose and debug are off, so those
 * calls return 0 without logging, while info, warning and error pass through and return Android's
 * result.
 */
package jp.obtarel.shellappclient;

public class Log {

  /**
   * The flags are constants, so turning a level on or off needs a rebuild.
   */
  public static final boolean LOG_V = false;
  public static final boolean LOG_D = false;
  public static final boolean LOG_I = true;
  public static final boolean LOG_W = true;
  public static final boolean LOG_E = true;

  public static int v(String tag, String msg) {
    if (Log.LOG_V) {
      return android.util.Log.v(tag, msg);
    } else {
      return 0;
    }
  }

  public static int d(String tag, String msg) {
    if (Log.LOG_D) {
      return android.util.Log.d(tag, msg);
    } else {
      return 0;
    }
  }

  public static int i(String tag, String msg) {
    if (Log.LOG_I) {
      return android.util.Log.i(tag, msg);
    } else {
      return 0;
    }
  }

  public static int w(String tag, String msg) {
    if (Log.LOG_W) {
      return android.util.Log.w(tag, msg);
    } else {
      return 0;
    }
  }

  public static int e(String tag, String msg) {
    if (Log.LOG_E) {
      return android.util.Log.e(tag, msg);
    } else {
      return 0;
    }
  }

}
