package com.ralnevan.android.jp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralnevan.android.activity.RalnevanProxyActivity;

/**
 * Web view of the SDK's dialogs and dashboard: JavaScript and DOM storage are on, and a file
 * input picks an image through the proxy activity.
 */
public class JPUIWebView extends WebView {

  public JPUIWebView(Context context) {
    super(context);
    // The dialog and dashboard pages need JavaScript and DOM storage.
    getSettings().setJavaScriptEnabled(true);
    getSettings().setDomStorageEnabled(true);
    setWebChromeClient(new JPUIWebChromeClient(context));
  }

  /**
   * Opens the image chooser for a file input; the chosen image goes back to the page.
   */
  public static class JPUIWebChromeClient extends WebChromeClient {
    public final Context context;

    public JPUIWebChromeClient(Context context) {
      this.context = context;
    }

    /**
     * acceptType and capture are ignored; the chooser always asks for an image.
     */
    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("image/*");
      // The chooser runs from the proxy activity, which hands its result to the callback.
      RalnevanProxyActivity.startActivityForResultViaProxy(context, intent,
          RalnevanProxyActivity.REQUEST_CODE_FILE_UPLOADING, new FileChooserCallback(valueCallback));
    }

    /**
     * Receives the proxy activity's result and passes the chosen image, or null when nothing was
     * chosen, to the page's callback.
     */
    public static class FileChooserCallback implements RalnevanProxyActivity.ProxyResultCallback {
      public final ValueCallback<Uri> uploadCallback;

      public FileChooserCallback(ValueCallback<Uri> uploadCallback) {
        this.uploadCallback = uploadCallback;
      }

      public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for other request codes are ignored, and the page's callback is not called for
        // them.
        if (requestCode != RalnevanProxyActivity.REQUEST_CODE_FILE_UPLOADING) {
          return;
        }
        Uri result = null;
        // A cancelled chooser or a missing intent gives null. Either way the callback runs once,
        // so the file input gets an answer.
        if (intent != null && resultCode == Activity.RESULT_OK) {
          result = intent.getData();
        }
        uploadCallback.onReceiveValue(result);
      }
    }
  }
}
