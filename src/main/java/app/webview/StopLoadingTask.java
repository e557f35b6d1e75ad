/*
 * Runnable that stops the current load of the client's WebView when run.
 */
package app.webview;

public class StopLoadingTask implements Runnable {
  public final JpWebViewClient client;

  public StopLoadingTask(JpWebViewClient client) {
    this.client = client;
  }

  @Override
  public void run() {
    client.webView.stopLoading();
  }
}
