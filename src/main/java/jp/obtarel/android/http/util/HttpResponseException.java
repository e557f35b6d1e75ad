/*
 * IOException carrying the HTTP status code; 404 with "Not Found" gives the message "404 Not
 * Found", and the headers are not kept.
 */
package jp.obtarel.android.http.util;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * An HTTP reply whose status is 300 or above.
 */
public class HttpResponseException extends IOException {
  private final int statusCode;

  public HttpResponseException(int statusCode, String message, Map<String, List<String>> headers) {
    super(statusCode + " " + message);
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
