// Stand-in for the page loading of android.webkit.WebView, which Robolectric does not do. It is
// not the product's code: it loads http(s) pages as a browser engine would for the SDK's clients,
// and renders nothing.
package standin;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * loadUrl of an http(s) URL fetches it with CookieManager's cookies and the view's user agent,
 * calls onPageStarted, offers every redirect to shouldOverrideUrlLoading first, and ends in
 * onPageFinished or onReceivedError. Client callbacks run on the main looper. javascript: URLs are
 * only recorded; any other URL (about:blank too) replaces the load in progress.
 */
@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {
  private static final ExecutorService LOADER = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable, "webview-loader");
    thread.setDaemon(true);
    return thread;
  });

  @RealObject WebView view;
  private final Handler main = new Handler(Looper.getMainLooper());
  /** Each load or stopLoading makes the loads before it stale. */
  private volatile int generation;

  @Implementation
  protected void loadUrl(String url) {
    super.loadUrl(url);
    if (url != null && !url.startsWith("javascript:")) {
      generation++;
    }
    if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
      int current = generation;
      WebViewClient client = getWebViewClient();
      String userAgent = view.getSettings().getUserAgentString();
      main.post(() -> {
        if (current == generation && client != null) {
          client.onPageStarted(view, url, null);
        }
      });
      fetch(current, url, client, userAgent);
    }
  }

  @Implementation
  protected void stopLoading() {
    generation++;
  }

  private void fetch(int current, String url, WebViewClient client, String userAgent) {
    // Robolectric's CookieManager is not thread-safe: it is read and written on the main looper only.
    String cookies = CookieManager.getInstance().getCookie(url);
    LOADER.execute(() -> {
      String location = null;
      IOException failure = null;
      List<String> setCookies = new ArrayList<>();
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", userAgent);
        if (cookies != null) {
          connection.setRequestProperty("Cookie", cookies);
        }
        int status = connection.getResponseCode();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
          if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
            setCookies.addAll(header.getValue());
          }
        }
        if (status >= 300 && status < 400 && connection.getHeaderField("Location") != null) {
          location = URI.create(url).resolve(connection.getHeaderField("Location")).toString();
        } else {
          // A 4xx or 5xx response still ends in onPageFinished and never calls
          // onReceivedHttpError, which the real WebView calls for such responses from API 23.
          InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
          if (body != null) {
            body.readAllBytes();
            body.close();
          }
        }
        connection.disconnect();
      } catch (IOException e) {
        failure = e;
      }
      String next = location;
      IOException error = failure;
      main.post(() -> {
        for (String setCookie : setCookies) {
          CookieManager.getInstance().setCookie(url, setCookie);
        }
        arrived(current, url, next, error, client, userAgent);
      });
    });
  }

  private void arrived(int current, String url, String next, IOException error, WebViewClient client,
      String userAgent) {
    if (current != generation || client == null) {
      return;
    }
    if (error != null) {
      // Every fetch failure is reported as ERROR_CONNECT in this stub, unlike the real WebView,
      // which gives more specific codes such as ERROR_HOST_LOOKUP or ERROR_TIMEOUT.
      client.onReceivedError(view, WebViewClient.ERROR_CONNECT, error.toString(), url);
    } else if (next == null) {
      client.onPageFinished(view, url);
    } else if (!client.shouldOverrideUrlLoading(view, redirect(next))) {
      if (next.startsWith("http://") || next.startsWith("https://")) {
        fetch(current, next, client, userAgent);
      } else {
        client.onReceivedError(view, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "Unsupported scheme", next);
      }
    }
  }

  private static WebResourceRequest redirect(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() {
        return Uri.parse(url);
      }

      public boolean isForMainFrame() {
        return true;
      }

      public boolean isRedirect() {
        return true;
      }

      public boolean hasGesture() {
        return false;
      }

      public String getMethod() {
        return "GET";
      }

      public Map<String, String> getRequestHeaders() {
        return Collections.emptyMap();
      }
    };
  }
}
