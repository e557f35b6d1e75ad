package jp.obtarel.shellappclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.Ralnevan;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.obtarel.shellappclient.local.Config;
import jp.obtarel.shellappclient.local.NativeSDKWrapper;

/**
 * setDomainList and setWebViewBridgePolicy should be called before the first load: with no domain
 * list, every URL the policy does not take is kept out of the WebView and no browser is opened.
 */
public class RalnevanWebView extends WebView {
  public static final String TAG = RalnevanWebView.class.getSimpleName();

  private class Preventer implements Runnable {
    @Override
    public void run() {
      lastUrlOnLoad = "";
      preventerRunnable = null;
      Log.v("Priventer", "Priventer End");
    }
  }

  // データベースの容量を100M(1024 * 1024 * 100)に.
  private static final long MAX_QUOTA = 1024 * 1024 * 100;

  private static final String SHELLAPP_COOKIE_KEY = "x-ralnevan-shellapp";

  private static final String HTTP_PREFIX = "http://";
  private static final String HTTPS_PREFIX = "https://";

  private WebViewBridgePolicy mPolicy = null;
  private Activity mActivity;
  private String lastUrlOnLoad = "";
  /**
   * Webview接続のドメインホワイトリスト
   */
  private ArrayList<String> domainList = null;

  /**
   * The handler is static and shared; each instance keeps its own pending Preventer, which resets
   * that instance's lastUrlOnLoad.
   */
  private static Handler handler = new Handler();
  /**
   * Non-null while a Preventer is pending on the handler; it is reused and rescheduled rather than
   * stacked.
   */
  private Runnable preventerRunnable = null;
  /**
   * Debounce window in milliseconds. With resources A at 0 ms, A at 500 ms and A at 1200 ms, only
   * the first is handled, because each arrival pushes the reset 1000 ms further out.
   */
  private static int PREVENTER_INTERVAL = 1 * 1000;

  /**
   * Progress dialog for the current page load; it is replaced on each onPageStarted and set to
   * null when dismissed.
   */
  private SACProgressDialog loadingDialog;
  /**
   * Source of the cookie nonce; init sets it to a SecureRandom.
   */
  private Random mRand;

  public RalnevanWebView(Activity activity) {
    super(activity);
    // init runs before mActivity is assigned; mActivity is read only from callbacks and methods
    // that run after construction.
    init(activity);
    mActivity = activity;
  }

  public RalnevanWebView(Activity activity, AttributeSet attrs) {
    super(activity, attrs);
    init(activity);
    mActivity = activity;
  }

  public RalnevanWebView(Activity activity, AttributeSet attrs, int defStyle) {
    super(activity, attrs, defStyle);
    init(activity);
    mActivity = activity;
  }

  public void dismissLoadingDialog() {
    // The controller does nothing when no dialog is showing; nulling the field lets onPageStarted
    // create a fresh one.
    SACDialogController.getInstance().dismissDialog(loadingDialog);
    loadingDialog = null;
  }

  private void init(Context context) {
    mRand = new SecureRandom();
    CookieSyncManager.createInstance(context);

    this.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
          long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        Log.i(TAG, "onExceededDatabaseQuota: " + "url=" + url + ", databaseIdentifier=" + databaseIdentifier + ", currentQuota="
            + currentQuota + ", estimatedSize=" + estimatedSize + ",totalUsedQuota=" + totalUsedQuota);
        // Grants every quota request the fixed limit of 104,857,600 bytes, whatever the estimated
        // size.
        quotaUpdater.updateQuota(MAX_QUOTA);
      }
    });
    this.getSettings().setJavaScriptEnabled(true);
    this.getSettings().setPluginState(WebSettings.PluginState.ON);
    this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

    // DOM用ストレージの許可.
    this.getSettings().setDomStorageEnabled(true);
    // Databaseアクセス許可.
    this.getSettings().setDatabaseEnabled(true);
    // The database path comes from the app's private "database" directory, taken from the
    // application context.
    String databasePath = context.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
    this.getSettings().setDatabasePath(databasePath);
    this.setHorizontalScrollBarEnabled(false);
    this.setVerticalScrollBarEnabled(true);
    this.setHorizontalScrollbarOverlay(true);
    this.setVerticalScrollbarOverlay(true);

    // リンクタップでの挙動をカスタム
    this.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.v(TAG, "shouldOverrideUrlLoading "+url);
        boolean isOverride = true;
        Uri uri = Uri.parse(url);
        // file:で始まるURLはロケーションを空にする
        if (uri.getScheme().equalsIgnoreCase("file")) {
          showIllegalPage(view);
        } else {
          setCookie();
          if(mPolicy != null
              && mPolicy.handleUrl(getContext(), view, url)){
            return true;
          }
          if(handleExternalDomainUrl(url)){
            return true;
          }
          isOverride = false;
        }

        return isOverride;
      }

      @Override
      public void onLoadResource(WebView view, String url) {
        Log.v(TAG, "onLoadResource "+url);
        // shellapp:// で始まる場合
        if(url.startsWith("shellapp://")){
          if(preventerRunnable == null){
            preventerRunnable = new Preventer();
          } else {
            handler.removeCallbacks(preventerRunnable);
          }
          handler.postDelayed(preventerRunnable, PREVENTER_INTERVAL);

          // url履歴確認
          // (同じURLが続けて呼ばれた場合は処理しない)
          // "shellapp://"以外は判定しない
          if(!lastUrlOnLoad.equals(url)) {
            Uri uri = Uri.parse(url);
            // file:で始まるURLはロケーションを空にする
            if (uri.getScheme().equalsIgnoreCase("file")) {
              showIllegalPage(view);
            } else {
              // The policy's result is ignored because a resource callback cannot stop the load;
              // off-list hosts only get a warning instead of a browser launch.
              if(mPolicy != null){
                mPolicy.handleUrl(getContext(), view, url);
              }  
              warnExternalDomainUrl(url);
            }
          }
          // The URL is recorded even when it was skipped, so a run of identical shellapp URLs is
          // handled once until the Preventer fires.
          lastUrlOnLoad = url;
          return;
        } else {
          // Other resources get no repeat check; each goes to the policy and the whitelist
          // warning.
          Uri uri = Uri.parse(url);
          // file:で始まるURLはロケーションを空にする
          if (uri.getScheme().equalsIgnoreCase("file")) {
            showIllegalPage(view);
            return;
          } else {
            if(mPolicy != null){
              mPolicy.handleUrl(getContext(), view, url);
            }  
            warnExternalDomainUrl(url);
          }
        }
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon){
          Log.v(TAG, "onPageStarted "+url);
          // Any dialog left from an earlier start is dismissed first, so only one progress dialog
          // is open at a time.
          dismissLoadingDialog();
          loadingDialog = new SACProgressDialog(getContext());
          SACDialogController.getInstance().showDialog(loadingDialog, mActivity);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        Log.v(TAG, "onPageFinished "+url);
        if(mPolicy != null){
          // The preset script goes through the overridden loadUrl, which passes javascript: URLs
          // straight to the engine without the policy or whitelist check.
          String js = mPolicy.getPresetJS();
          if(!TextUtils.isEmpty(js)){
            view.loadUrl(js);
          }
        }
        // JSのロード状況に関わらずremoteステータスとnotificationPayloadを削除
        if(mPolicy != null){
          mPolicy.deleteRemoteNotificationPayload();
        }
        dismissLoadingDialog();
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
        Log.v(TAG, "onReceivedError "+failingUrl);
        // For a failing file URL the page is replaced with the illegal-page message; other
        // failures only clean up the payload and the dialog.
        Uri uri = Uri.parse(failingUrl);
        // file:で始まるURLはロケーションを空にする
        if (uri.getScheme().equalsIgnoreCase("file")) {
          showIllegalPage(view);
        }
        // JSのロード状況に関わらずremoteステータスとnotificationPayloadを削除
        if(mPolicy != null){
          mPolicy.deleteRemoteNotificationPayload();
        }
        dismissLoadingDialog();
      }

      @Override
      public void onFormResubmission(WebView view, final Message dontResend, final Message resend) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(view.getContext());
        Context context = getContext();
        Resources resources = context.getResources();
        // These strings are looked up by name at runtime, so all four resources must exist in the
        // app package; a zero id from getIdentifier makes getString throw.
        int titleId = resources.getIdentifier("resubmission_warning_title", "string", context.getPackageName());
        int messageId = resources.getIdentifier("resubmission_warning_message", "string", context.getPackageName());
        int submitLabelId = resources.getIdentifier("submit", "string", context.getPackageName());
        int cancelLabelId = resources.getIdentifier("cancel", "string", context.getPackageName());
        String txtTitle = context.getString(titleId);
        String txtMessage = context.getString(messageId);
        String txtSubmit = context.getString(submitLabelId);
        String txtCancel = context.getString(cancelLabelId);
        // Submit sends resend, while the Cancel button and back-press cancellation send
        // dontResend, so one of the two messages reaches the WebView.
        alertBuilder
          .setTitle(txtTitle)
          .setMessage(txtMessage)
          .setPositiveButton(txtSubmit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              resend.sendToTarget();
            }
          })
          .setNegativeButton(txtCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dontResend.sendToTarget();
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              dontResend.sendToTarget();
            }
          })
          .create()
          .show();
      }
    });
  }

  @Override
  public void loadUrl(String url) {
    // javascript: URLs skip the policy and whitelist so scripts run on the current page; any other
    // URL must pass both. The policy gets a null view because this call does not come from a
    // WebView callback.
    if (!url.toLowerCase().startsWith("javascript:")) {
      if (mPolicy != null && mPolicy.handleUrl(getContext(), null, url)) {
        return;
      }
      if (handleExternalDomainUrl(url)) {
        return;
      }
    }

    setCookie();
    super.loadUrl(url);
  }

  public void setWebViewBridgePolicy(WebViewBridgePolicy policy) {
    mPolicy = policy;
  }

  private void setCookie() {
    CookieManager cookieManager = CookieManager.getInstance();
    // The cookie value is timestamp:nonce:signature:appId:market, and the signature is the HMAC of
    // appId:timestamp:nonce:secret:market. For example, appId a, timestamp 1000, nonce 5 and
    // market m sign "a:1000:5:<secret>:m" and store "1000:5:<sig>:a:m". The fresh timestamp and
    // nonce change the value on every call.
    long timestamp = System.currentTimeMillis();
    long nonce = mRand.nextLong();

    String appId = Config.getAppId();
    String market = NativeSDKWrapper.getInstance().getMarketCode();
    String signature = hash(appId + ":" + timestamp + ":" + nonce + ":" + Config.getCookieSecret() + ":" + market);
    String cookieValue = timestamp + ":" + nonce + ":" + signature + ":" + appId + ":" + market;

    cookieManager.setCookie(Config.getEndpointURL(), SHELLAPP_COOKIE_KEY + "=" + cookieValue);
    cookieManager.setCookie(Config.getSameOriginDomainForGadgetServer(), SHELLAPP_COOKIE_KEY + "=" + cookieValue);
  }

  private String hash(String message) {

    try {
      // The key is the cookie secret's bytes in the platform default charset, and the result is
      // one-line Base64, so a 20-byte SHA-1 digest gives 28 characters. Any exception, including
      // SecretKeySpec rejecting a null key, is printed and yields null.
      Mac mac = Mac.getInstance("HmacSHA1");
      byte[] secretKey = null;
      if (Config.getCookieSecret() != null) {
        secretKey = Config.getCookieSecret().getBytes();
      }
      mac.init(new SecretKeySpec(secretKey, "HmacSHA1"));
      byte[] digest = mac.doFinal(message.getBytes());
      return new String(Base64.encode(digest, Base64.NO_WRAP));
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  public void setScalesToFit(boolean b) {
    // Only true changes settings; false leaves earlier zoom settings as they were.
    if (b == true) {
      WebSettings settings = getSettings();
      settings.setBuiltInZoomControls(true);
      settings.setLoadWithOverviewMode(true);
      settings.setDisplayZoomControls(false);
    }
  }

  private void showIllegalPage(WebView view) {
    String mesgTitle = mActivity.getString(
        getResources().getIdentifier("illegal_dialog_title", "string", mActivity.getPackageName()));
    String message = mesgTitle + "<BR/>" + mActivity.getString(
        getResources().getIdentifier("illegal_dialog_message", "string", mActivity.getPackageName()));
    // Using about:blank as the base URL replaces the page with the title and message joined by a
    // line break, so the file URL is no longer the location.
    view.loadDataWithBaseURL("about:blank", message, "text/html", "UTF-8", null);
  }

  @Override
  public void addView(View child, int index) {
    // Flash's paint surface is placed below the window so it does not draw over sibling views; it
    // is matched by class name only.
    if (child.getClass().getName().equals("com.adobe.flashplayer.FlashPaintSurface")) {
      ((SurfaceView)child).setZOrderOnTop(false);
    }
    super.addView(child, index);
  }

  /**
   * 外部ドメインのURLを開く
   * @param url
   * @return WebView内で読み込まない場合にはtrueを返す
   */
  private boolean handleExternalDomainUrl(String url){
    // 外部URLホワイトリストが設定されていない
    //   -> WebView内では読み込まない
    if(domainList == null) {
      return true;
    }

    // ホスト名を取得する
    Uri uri = Uri.parse(url);
    String host = uri.getHost();
    // ホスト名が取得ができなかった
    //   -> WebView内では読み込まない
    if(host == null) {
      return true;
    }

    // ドメインリストに一致するものが含まれているかチェック
    if(domainListContainsHost(host)){
      return false;
    } else {
      // http* もしくは https* 以外の場合は無視する
      if ((url.toLowerCase().startsWith(HTTP_PREFIX))
        || (url.toLowerCase().startsWith(HTTPS_PREFIX))) {
        // ブラウザアプリを起動する
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
      }
      return true;
    }
  }

  /**
   * Uses the same whitelist test as handleExternalDomainUrl, but for subresources. An off-list
   * http(s) host is only logged, and outside production and sandbox it is also shown in a debug
   * alert instead of opening a browser.
   */
  private void warnExternalDomainUrl(String url){
    // 外部URLホワイトリストが設定されていない
    //   -> 何もしない
    if(domainList == null) {
      return;
    }
    // ホスト名を取得する
    Uri uri = Uri.parse(url);
    String host = uri.getHost();
    // ホスト名が取得ができなかった
    //   -> 何もしない
    if(host == null) {
      return;
    }

    if(domainListContainsHost(host)) {
      return;
    } else {
      // http* もしくは https* 以外の場合は無視する
      if ((url.toLowerCase().startsWith(HTTP_PREFIX))
        || (url.toLowerCase().startsWith(HTTPS_PREFIX))) {
        Ralnevan.ServerMode serverMode = Config.getServerMode();
        // PRODUCTION・SANDBOXでは警告しない
        if (serverMode == Ralnevan.ServerMode.PRODUCTION ||
            serverMode == Ralnevan.ServerMode.SANDBOX) {
          return;
        }
        String alertMessage = "Requested subresource " + url + "\nShellAppClient Android"
            + " <= 1.0.5 launches browser for external domain subresource. See SHELLAPP-143.";
        Log.w(TAG, alertMessage);
        // This one debugging host is still logged but gets no alert.
        if ("remote-debug.example".equalsIgnoreCase(host)) {
          return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Debug Warning");
        builder.setMessage(alertMessage);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton("OK", null);
        SACDialogController.getInstance().showDialog(builder.create(), mActivity);
      }
    }
  }

  /**
   * ホスト名がドメインリストに含まれているかを判定する.
   * ※ホワイトリストの先頭に.(ドット)を付けたものに対しては
   * サブドメインとの比較を行う
   * [入力値]
   * 　　ホスト名 　　ドメイン
   * 　　www.example.jp      example.jp
   * [return]
   *   true
   *
   * [入力値]
   * 　　ホスト名 　　ドメイン
   *   www.example.jp     .example.jp
   * [return]
   *   true
   *
   *
   * @param host ホスト名
   * @return boolean 一致しているものが含まれていればtrue
   */
  private boolean domainListContainsHost(String host){
    // ホスト名とドメインリストを順番にチェックしていき
    //  一致するものがある場合は、ブラウザで開きません
    for(String domain : domainList.toArray(new String[]{})) {
      if(domain.startsWith(".")){
        // 条件: hostがドメインの条件を満たすかを判定する
        if(host.endsWith(domain)) {
          return true;
        }
      } else {
        // 条件: hostがドメインと一致するか
        if(host.equals(domain)){
          return true;
        }
        // 条件: hostがサブドメイン(.domain)を含んでいるか
        if(host.endsWith("." + domain)){
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Webview接続のURLドメインホワイトリストを設定する.
   * @param list ドメインリスト
   */
  public void setDomainList(ArrayList<String> list){
    // The caller's list is kept by reference, so later changes to it affect later checks. An empty
    // list sends every http(s) URL to the browser, while null keeps all URLs the policy does not
    // take out of the WebView.
    domainList = list;
  }
}
