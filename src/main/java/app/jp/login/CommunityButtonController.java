/*
 * Builds a square community button inside its own RelativeLayout and keeps the latest controller
 * in a static field. The button's side is 11.875% of the shorter usable screen side. refreshBadge
 * asks the server asynchronously for a badge count for the current session and this package, then
 * shows the badge for a positive count and hides it otherwise. create must run before getInstance.
 * Errors from config lookup, encoding, JSON parsing and the request are only printed or logged.
 */
package app.jp.login;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.RelativeLayout;

import app.web.MessageBuilder;
import app.web.SessionState;

import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.jp.widget.CommunityButton;
import com.ralnevan.android.lang.SDKException;

import http.HttpClient;
import http.ResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.obtarel.android.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.SdkConfig;

public class CommunityButtonController {
  /**
   * Throws until create has been called at least once.
   */
  public static CommunityButtonController getInstance() {
    if (instance != null) {
      return instance;
    }
    throw new RuntimeException();
  }

  public final String packageName;
  public final CommunityButton button;
  public final RelativeLayout container;
  public static CommunityButtonController instance = null;

  public CommunityButtonController(Activity baseActivity) {
    this.packageName = baseActivity.getPackageName();
    int buttonSize = computeButtonSize(baseActivity);
    this.button = new CommunityButton(baseActivity);
    this.button.setButtonSize(buttonSize);
    RelativeLayout.LayoutParams buttonParam = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
    this.button.setLayoutParams(buttonParam);
    this.container = new RelativeLayout(baseActivity);
    this.container.addView(this.button);
  }
  /**
   * Each call replaces the stored instance with a new button and container; the old ones are not
   * reused.
   */
  public static CommunityButtonController create(Activity baseActivity) {
    instance = new CommunityButtonController(baseActivity);
    return instance;
  }

  /**
   * For example, a 1080x2280 usable area gives min 1080 * 0.11875 = 128.25, and the cast makes it
   * 128 px.
   */
  public final int computeButtonSize(Activity baseActivity) {
      int deviceHeight;
      int deviceWidth;

      // On API 30 and newer, system-bar insets are subtracted from the window bounds. Older
      // versions use raw display metrics.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          WindowMetrics windowMetrics = baseActivity.getWindowManager().getCurrentWindowMetrics();
          Insets insetsWM = windowMetrics.getWindowInsets()
                  .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
          int insetsHeight = insetsWM.top + insetsWM.bottom;
          int insetsWidth = insetsWM.right + insetsWM.left;
          deviceHeight = windowMetrics.getBounds().height() - insetsHeight;
          deviceWidth = windowMetrics.getBounds().width() - insetsWidth;
      } else {
          DisplayMetrics dm = new DisplayMetrics();
          baseActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
          deviceHeight = dm.heightPixels;
          deviceWidth = dm.widthPixels;
      }
      return (int) (Math.min(deviceWidth, deviceHeight) * 0.11875);
  }

  public void refreshBadge() {
    try {
      // No request is made while the button is off screen.
      if (this.button == null || !this.button.isShown()) {
          return;
      }
      HttpClient client = new HttpClient();
      String hostname = ((JpServerConfig)ServerConfig.getInstance()).host;
      String uid = SessionState.instance.sessionId;
      // With no session id the badge is hidden at once and no request is made.
      if (uid == null || uid.length() == 0) {
        this.button.hideBadge();
        return;
      }
      // Uses the config's host field with an https scheme added. Only the package name is
      // URL-encoded.
      String uri = "https://" + hostname + "/" + "_get_community_button_badge" + "?uid=" + uid + "&pkg=" + URLEncoder.encode(this.packageName, "UTF-8");
      client.setBaseUrl(uri);
      HttpRequest request = new HttpRequest();
      client.userAgent = "NativeSDK-" + SdkConfig.getSdkVersion() + " Android HttpClient";
      ResponseHandler responseHandler = new ResponseHandler() {
        @Override
        public void onSuccess(String content) {
          try {
            JSONObject json = new JSONObject(content);
            // Expects a body shaped like {"result":{"badge":n}}. A missing key throws
            // JSONException, which is printed and leaves the badge as it was.
            int badge = json.getJSONObject("result").getInt("badge");
            if (badge > 0) {
              // Shows the badge view directly; hiding goes through the button's hideBadge.
              CommunityButtonController.this.button.badge.setVisibility(View.VISIBLE);
            } else {
              CommunityButtonController.this.button.hideBadge();
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
  
        @Override
        public void onFailure(Throwable error, String errorMessage) {
          // A failed request only logs a warning; the badge keeps its previous state.
          Log.w("CommunityButtonController", 
            MessageBuilder.build("error")
            .append(error.toString())
            .toString());
        }
      };
      client.executeAsync(request, responseHandler);
    } catch (SDKException | UnsupportedEncodingException e) {
      e.printStackTrace();
    }
  }
}
