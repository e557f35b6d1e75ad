package app.web;

import android.webkit.WebViewClient;

/**
 * Subclasses resolve a URL and report the outcome through the given callback.
 */
public abstract class ErrorHandlingWebViewClient extends WebViewClient {
  abstract public void handleUrl(String url, UrlCallback callback);
  public interface UrlCallback { }
}
