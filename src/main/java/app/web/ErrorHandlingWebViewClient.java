package app.web;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Subclasses resolve a URL and report the outcome through the given callback.
 */
public abstract class ErrorHandlingWebViewClient extends WebViewClient {
  abstract public void handleUrl(String url, UrlCallback callback);
  public interface UrlCallback {
    /** Told when the URL could not be loaded: the web view, the error code, its description and the URL. */
    void onLoadFailed(WebView view, int code, String description, String url);
  }
}
