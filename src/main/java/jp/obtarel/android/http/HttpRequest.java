/*
 * Holds one request's method, path, headers, query and body, filled through setters with GET and
 * an empty path as defaults. getURLConnection joins base URL, path and encoded query and opens an
 * HttpURLConnection with the method and headers set. It returns that connection with the body for
 * the caller to write and send.
 */
package jp.obtarel.android.http;

import android.util.Log;

import cookies.Pair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request: method, path below the client's base URL, query parameters, headers and body.
 */
public class HttpRequest {
  private String method = "GET";
  private String path = "";
  private String body;
  /**
   * Insertion order is kept, and setting a header name again replaces its value.
   */
  private final Map<String, String> headers = new LinkedHashMap<>();
  /**
   * A list keeps order and duplicates, so the same name may be sent more than once.
   */
  private final List<Pair<String, String>> queryParams = new ArrayList<>();

  public void setMethod(String method) {
    this.method = method;
  }

  public String getMethod() {
    return method;
  }

  public void setPath(String path) {
    this.path = path == null ? "" : path;
  }

  public String getPath() {
    return path;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public String getBody() {
    // A missing body reads as "", but getURLConnection still puts the raw null into its map.
    return body == null ? "" : body;
  }

  public void setHeader(String name, String value) {
    headers.put(name, value);
  }

  public void addQueryParam(String name, String value) {
    queryParams.add(new Pair<>(name, value));
  }

  public List<Pair<String, String>> getQueryParams() {
    return queryParams;
  }

  /**
   * Opens a connection to baseUrl + path + query with the method and headers applied. Returns
   * {"connection": HttpURLConnection, "body": String}, or null when no connection can be made.
   */
  public Map<String, Object> getURLConnection(String baseUrl, Object extra) {
    try {
      StringBuilder url = new StringBuilder(baseUrl == null ? "" : baseUrl).append(path);
      char separator = url.indexOf("?") < 0 ? '?' : '&';
      for (Pair<String, String> param : queryParams) {
        url.append(separator).append(encode(param.first)).append('=').append(encode(param.second));
        separator = '&';
      }
      // openConnection does not connect yet. An unknown method makes setRequestMethod throw
      // ProtocolException, an IOException, so it ends in the null return.
      HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
      connection.setRequestMethod(method);
      for (Map.Entry<String, String> header : headers.entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }
      // Only doOutput is set here, and writing the body is left to the caller.
      if (body != null) {
        connection.setDoOutput(true);
      }
      Map<String, Object> result = new HashMap<>();
      result.put("connection", connection);
      result.put("body", body);
      return result;
    } catch (IOException e) {
      Log.e("HttpRequest", "Could not open a connection for " + path, e);
      return null;
    }
  }

  private static String encode(String text) throws UnsupportedEncodingException {
    // Null becomes "". URLEncoder writes a space as '+', which is changed to %20, so "a b" gives
    // "a%20b"; a literal '+' is already %2B and is left as it is.
    return text == null ? "" : URLEncoder.encode(text, "UTF-8").replace("+", "%20");
  }
}
