/*
 * Turns incoming push messages into either an in-app callback or a status bar notification, and
 * registers the device's push token with the server. A message enters through onMessageReceived,
 * which hops to the main thread. It is offered first to the static client hook, then to the static
 * listener when an activity is current, and otherwise goes to displayStatusBarNotification. That
 * method may download an icon on a background thread before calling showNotification, which builds
 * the notification and hands it to postNotification. The token path runs
 * updateDeviceRegistrationTokenAsync, then saveDeviceToken, then a JSON-RPC call answered by
 * TokenUpdateCallback. Both paths share the static hooks and the "com.google.android.c2dm"
 * preferences file.
 */
package com.ralnevan.android.fcm;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.utils.ErrorMap;

import app.log.ErrorLogger;
import app.log.ThrowableLogger;
import app.web.MessageBuilder;
import app.web.SessionState;

import network.ApiCallback;
import network.ApiRequester;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sdk.CryptoUtils;
import sdk.RalnevanRequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotificationController {

  /**
   * Compared against the "style" extra; only an exact match of STYLE_LARGEICON selects the large
   * layout, and any other value, including an empty string, gets the normal layout.
   */
  public static final String STYLE_LARGEICON = "largeIcon";
  public static final String STYLE_NORMAL = "normal";
  /**
   * Static hook that may be null; when set it can consume messages, alter each notification before
   * posting, and hear about token changes.
   */
  public static RemoteNotification.RemoteNotificationClient notificationClient;
  /**
   * Consulted only when a message arrives while Ralnevan reports a current activity; in that case
   * nothing is posted to the status bar.
   */
  public static RemoteNotification.RemoteNotificationListener notificationListener;

  /**
   * Notification ID for the receiver.
   */
  public static final int RECEIVER_NOTIFICATION_ID = 1;

  /**
   * Process incoming push notifications in the status bar if an activity is
   * not available.
   *
   * @param context - app context
   * @param intent  - data from the server
   */
  public static void displayStatusBarNotification(final Context context,
      final Intent intent) {

    Bundle extras = intent.getExtras();
    String imgUrl = extras.getString("iconUrl");
    // An empty URL is treated like a missing one, so both skip the download and build the
    // notification synchronously.
    if (imgUrl != null && imgUrl.length() <= 0) {
      imgUrl = null;
    }

    // Download the image and show the notification in a separate thread
    if (imgUrl != null) {
      // Effectively final copy so the anonymous Runnable can capture the URL.
      final String url = imgUrl;
      // Each call with an icon URL creates its own single-thread executor, shut down once its
      // task is done. The notification is then built and posted from that background thread.
      ExecutorService threadExecutor = Executors.newSingleThreadExecutor();
      // Each call with a URL gets its own executor, so several pushes can download icons in
      // parallel.
      threadExecutor.execute(new Runnable() {

        @Override
        public void run() {
          InputStream in = null;
          HttpURLConnection connection = null;
          Bitmap iconBitmap = null;
          try {
            // A URL whose scheme does not yield an HttpURLConnection throws on the cast, and the
            // broad catch below handles it like any download failure.
            connection = (HttpURLConnection) new URL(url)
                .openConnection();
            connection.setDoInput(true);
            connection.connect();
            in = connection.getInputStream();

            // decodeStream returns null for data it cannot decode, and a failed download leaves
            // it null too. showNotification then falls back to the resource icon.
            iconBitmap = BitmapFactory.decodeStream(in);

            in.close();
          } catch (Exception e) {
            // Any exception lands here, whether a bad URL, a network error or a cast failure, and
            // leaves iconBitmap null.
            Log.e("RemoteNotificationController", "Image URL is malformed: " + url);
            Log.e("RemoteNotificationController", e.toString());
          } finally {
            // Runs on both success and failure so the connection is released either way.
            if (connection != null) {
              connection.disconnect();
            }
          }
          // Reached after every outcome of the download, so a broken icon URL still produces a
          // notification, just without the bitmap.
          RemoteNotificationController.showNotification(context, intent, iconBitmap);
        }
      });
      // shutdown lets the queued download finish but accepts no new tasks, so the thread ends once
      // the notification is posted.
      threadExecutor.shutdown();

    } else {
      // Without a URL the notification is built on the caller's thread, the main thread when
      // called from onMessageReceived.
      showNotification(context, intent, null);
    }
  }

  /**
   * Construct the notification details from the Bundle sent via a push
   * notification.
   *
   * @param intent - data from the push notification
   * @return notification object
   */
  public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {

    Bundle extras = intent.getExtras();

    // Missing keys get defaults, e.g. a push without "style" yields "normal" and one without
    // "collapseKey" yields "".
    String message = getStringOrDefault(extras, "message", "");
    String style = getStringOrDefault(extras, "style", STYLE_NORMAL);
    String sound = getStringOrDefault(extras, "sound", "");
    String collapseKey = getStringOrDefault(extras, "collapseKey", "");
    String iconUrl = getStringOrDefault(extras, "iconUrl", "");

    // Filled from the "extras" JSON string below and left empty if that string is absent or
    // unparsable.
    HashMap<String, String> extrasMap = new HashMap<>();
    RemoteNotificationPayload notification = new RemoteNotificationPayload(message);
    notification.setStyle(style);
    notification.setCollapseKey(collapseKey);
    notification.setIconUrl(iconUrl);
    notification.setSound(sound);

    try {
      String extrasString = extras.getString("extras");
      // An absent "extras" key parses as an empty object, so the map comes out empty rather than
      // null.
      if (extrasString == null) {
        extrasString = "{}";
      }
      // Malformed JSON throws here before any key is copied, so the map stays empty.
      JSONObject extrasObj = new JSONObject(extrasString);

      Iterator<?> it = extrasObj.keys();
      while (it.hasNext()) {
        String key = (String) it.next();
        // Every value is flattened to a string; e.g. {"id":5,"tags":["a"]} becomes id="5" and
        // tags="[\"a\"]".
        extrasMap.put(key, extrasObj.optString(key));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    notification.setExtras(extrasMap);

    return notification;
  }

  /**
   * Only a null value is replaced; an empty string is returned as is, so "style" set to "" stays
   * "" and falls to the normal layout.
   */
  public static String getStringOrDefault(Bundle extras, String key,
      String defaultValue) {
    String value = extras.getString(key);
    if (value == null) {
      value = defaultValue;
    }
    return value;
  }


  /**
   * Reads the useNotification flag from SharedPreferences.
   *
   * @param context - context of the app
   * @return true if notifications are enabled, false otherwise
   */
  public static boolean isUseRemoteNotification(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.android.c2dm",
        Context.MODE_PRIVATE);
    // Defaults to false until useRemoteNotification has written true into the same preferences
    // file.
    return sharedPreferences.getBoolean("use_remotenotification", false);
  }

  /**
   * Show the notification in the status bar.
   *
   * @param context - context of the app
   * @param intent  - intent message to be shown.
   * @param image   - optional image to be shown
   */
  public static void showNotification(final Context context, final Intent intent,
      Bitmap image) {
    CharSequence appName = "";
    PackageManager pm = context.getPackageManager();
    try {
      ApplicationInfo appInfo = null;
      // The overload taking ApplicationInfoFlags exists from API 33 on; older platforms need the
      // int-flags form.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
      } else {
        appInfo = pm
            .getApplicationInfo(context.getPackageName(),
                PackageManager.ApplicationInfoFlags.of(0));
      }
      appName = (appInfo != null) ? pm.getApplicationLabel(appInfo) : "";
    } catch (Exception e) {
      // Any failure leaves appName as "", so the notification gets an empty title rather than
      // being dropped.
      e.printStackTrace();
    }

    RemoteNotificationPayload notification = extractPayloadFromIntent(intent);
    String message = notification.getMessage();
    String contentText = notification.getMessage();

    // Check and set the icon to be displayed. We use the following order:
    //
    // resource drawable - drawable/rn_icon
    // resource drawable - drawable/icon
    int contentIcon = context.getResources()
        .getIdentifier("rn_icon", "drawable", context.getPackageName());

    // getIdentifier returns 0 for a missing resource, which triggers the fallback to "icon".
    if (contentIcon == 0) {
      contentIcon = context.getResources()
          .getIdentifier("icon", "drawable", context.getPackageName());
    }

    // When neither drawable exists nothing is posted at all, because every postNotification call
    // sits inside this branch.
    if (contentIcon > 0) {
      Intent contentIntent = context.getPackageManager()
          .getLaunchIntentForPackage(context.getPackageName());

      // The launched activity receives "message" and "extras" in the same shape the push carried,
      // with extras re-serialised from the flattened map.
      contentIntent.putExtra("message", notification.getMessage());
      Map<String, String> extras = notification.getExtras();
      try {
        JSONObject extrasObj = new JSONObject();
        Set<String> keys = extras.keySet();
        for (String key : keys) {
          extrasObj.put(key, extras.get(key));
        }
        contentIntent.putExtra("extras", extrasObj.toString());
      } catch (JSONException e) {
        e.printStackTrace();
      }

      // Launch the app with the notification data when the notification is tapped
      PendingIntent pendingIntent;
      // From API 31 a mutability flag is mandatory. The truncated timestamp request code keeps
      // pending intents from different pushes apart, so one tap does not reuse another push's
      // extras.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        pendingIntent = PendingIntent.getActivity(
            context, (int) System.currentTimeMillis(),
            contentIntent, PendingIntent.FLAG_IMMUTABLE);
      } else {
        pendingIntent = PendingIntent.getActivity(
            context, (int) System.currentTimeMillis(),
            contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      }

      // Custom layouts require a layout and the image, title, text and time
      // views.
      int layoutResourceId = 0;
      // All four view ids and the chosen layout must resolve to non-zero values, or the custom
      // view is skipped at the check further down.
      int imgId = context.getResources()
          .getIdentifier("notification_image", "id", context.getPackageName());
      int titleTextId = context.getResources()
          .getIdentifier("notification_title", "id", context.getPackageName());
      int messageTextId = context.getResources()
          .getIdentifier("notification_text", "id", context.getPackageName());
      int statusTextId = context.getResources()
          .getIdentifier("notification_time", "id", context.getPackageName());

      // The time string depends on the layout. For the large icon layout it's
      // the default short date and time, otherwise it's h:mm AM/PM
      String statusString;

      // Try to use the large style layout
      if (STYLE_LARGEICON.equals(notification.getStyle())) {
        layoutResourceId = context.getResources().getIdentifier("notification_largeicon", "layout",
            context.getPackageName());

        // DateFormat.getInstance gives the SHORT date and time style of the default locale.
        DateFormat df = DateFormat.getInstance();
        statusString = df.format(new java.util.Date());
      } // Otherwise, fall back to normal style layout
      else {
        layoutResourceId = context.getResources()
            .getIdentifier("notification_normal", "layout", context.getPackageName());

        // Locale.US keeps the AM/PM marker in English, e.g. 14:05 renders as "2:05 PM".
        statusString = (new SimpleDateFormat("h:mm a", Locale.US)).format(
            new Date(System.currentTimeMillis()));
      }
      android.app.Notification status = null;
      // From API 26 a channel id is required; the package name used here matches the channel that
      // postNotification creates.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Notification.Builder builder = new
            Notification.Builder(context, context.getPackageName());
        builder.setContentTitle(appName)
            .setContentText(contentText)
            .setTicker(message)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setSmallIcon(contentIcon);
        status = builder.build();
      } else {
        // Below API 26 there are no channels, so the builder constructor that takes only a context
        // is enough.
        NotificationCompat.Builder builder = new
            NotificationCompat.Builder(context);
        builder.setSmallIcon(contentIcon)
            .setTicker(message)
            .setWhen(System.currentTimeMillis())
            .setContentTitle(appName)
            .setContentText(contentText)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true);
        status = builder.build();
      }

      // The custom view is used only when all layout resources exist and the push has an icon URL
      // or asks for largeIcon; every other case posts the plain builder notification.
      if (layoutResourceId > 0 && imgId > 0 && titleTextId > 0 && messageTextId > 0
          && statusTextId > 0) {
        if ((notification.getIconUrl() != null && notification.getIconUrl().length() > 0) || STYLE_LARGEICON
            .equals(notification.getStyle())) {
          // Set up the view to be used when we have a custom body.
          RemoteViews contentView = new RemoteViews(context.getPackageName(), layoutResourceId);

          contentView.setTextViewText(titleTextId, appName);
          contentView.setTextViewText(messageTextId, contentText);
          contentView.setTextViewText(statusTextId, statusString);

          // Clearing defaults drops the default sound, vibration and lights, and contentView
          // replaces the standard body with the custom layout.
          status.defaults = 0;
          status.contentView = contentView;
          status.flags |= Notification.FLAG_AUTO_CANCEL;

          // With a URL, the downloaded bitmap is used when present. When the download failed,
          // image is null and the app icon is shown in the image view instead.
          if (notification.getIconUrl() != null && notification.getIconUrl().length() != 0) {
            if (image != null) {
              contentView.setImageViewBitmap(imgId, image);
              postNotification(context, status, notification.getCollapseKey(), intent);
            } else {
              // Use the default icon
              contentView.setImageViewResource(imgId, contentIcon);
              postNotification(context, status, notification.getCollapseKey(), intent);
            }
          } else {
            // Reached for largeIcon style without a URL, so the layout still shows the app icon.
            contentView.setImageViewResource(imgId, contentIcon);
            postNotification(context, status, notification.getCollapseKey(), intent);
          }
        } else {
          postNotification(context, status, notification.getCollapseKey(), intent);
        }
      } else {
        postNotification(context, status, notification.getCollapseKey(), intent);
      }
    }
  }

  public static void postNotification(Context context, Notification status,
      String collapseKey, Intent intent) {
    if (notificationClient != null) {
      // The client can modify the built notification in place before it is posted; this runs on
      // whichever thread built it.
      notificationClient.tweakNotification(status, context, intent);
    }

    NotificationManager nm = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      PackageManager pm = context.getPackageManager();
      ApplicationInfo app = context.getApplicationInfo();
      String appName = app.loadLabel(pm).toString();
      // The channel id is the package name; creating an existing channel again leaves it in place
      // and only refreshes its name.
      NotificationChannel chan = new NotificationChannel(context.getPackageName(),
          appName, NotificationManager.IMPORTANCE_DEFAULT);
      nm.createNotificationChannel(chan);
    }
    // Tag plus the fixed id decides replacement: pushes sharing a collapseKey replace each other.
    // All pushes without one share the tag "" and also replace each other.
    nm.notify(collapseKey, RECEIVER_NOTIFICATION_ID, status);
  }

  public static void onMessageReceived(final Context ctx, final Bundle extras) {
    // Client and listener callbacks always run on the main thread, whatever thread delivered the
    // message.
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // The Bundle is wrapped in an Intent so the client, the listener and the status bar path
        // all receive the same Intent-based input.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        intent.putExtras(extras);

        // inform the client for a new notification
        boolean isHandled = false;
        if (notificationClient != null) {
          // A true return means the client consumed the message, and neither the listener nor the
          // status bar sees it.
          isHandled = notificationClient.handleMessage(ctx, intent);
        }
        // show remote notification if client does not handle the message
        if (!isHandled) {
          // Handle the case where the app is running.
          Activity activity = (Activity) Ralnevan.getCurrentActivity();
          // While an activity is current, the message goes only to the listener; if no listener is
          // set, it is dropped without a notification.
          if (activity != null) {
            if (notificationListener != null) {
              notificationListener.handleReceive(ctx, intent);
            }
          } else {
            RemoteNotificationController.displayStatusBarNotification(ctx, intent);
          }
        }
      }
    });
  }

  public static void saveDeviceToken(Context context, String deviceToken) {
    final SharedPreferences sharedPreferences = context
        .getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    // The token is stored before any session check, so the change detection in
    // updateDeviceRegistrationTokenAsync compares against it even when the server upload below is
    // skipped.
    editor.putString("dm_registration", deviceToken);
    editor.apply();

    // This callback only logs, so failures of the upload never reach the caller.
    final ErrorCallback errCb = new ErrorCallback();

    SessionState sessionState = SessionState.instance;
    if (sessionState == null) {
      Log.w("RemoteNotificationController",
          "RalnevanSDK is not initialized yet, skip update device token.");
      return;
    }
    // Without a session token there are no credentials to send, so only the local copy is updated.
    if (TextUtils.isEmpty(sessionState.sessionStore.token)) {
      Log.w("RemoteNotificationController", "The credentials is not valid.");
      return;
    }
    if (Platform.getInstance() == null) {
      Log.w("RemoteNotificationController",
          "RalnevanSDK is not initialized yet, skip update device token.");
      return;
    }

    // The raw platform device id is not sent; only its SHA-1 hex digest goes to the server.
    String deviceId = CryptoUtils.sha1Hex(Platform.getInstance().deviceId);
    String bundleIdentifier = ActivityStorage.getInstance().defaultActivity
        .getComponentName().getPackageName();

    try {
      // Build the request
      ApiRequester request = RalnevanRequestHelper.buildRequest();

      // Build the request body
      JSONObject params = new JSONObject();
      params.put("appId", "@app");
      params.put("userId", "@me");

      JSONObject tokenJSON = new JSONObject();
      try {
        tokenJSON.put("value", deviceToken);
        tokenJSON.put("deviceIdentifier", deviceId);
        tokenJSON.put("bundleIdentifier", bundleIdentifier);
        tokenJSON.put("type", "FCM");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      params.put("token", tokenJSON);

      final TokenUpdateCallback tokenCallback = new TokenUpdateCallback(errCb, context);
      // Asynchronous; the outcome arrives later through tokenCallback.
      request.callJsonRpc("remotenotification.updateToken", params, tokenCallback);

    } catch (JSONException e) {
      // JSON failures while building the outer body are reported as a bad request, and
      // SDKException from building the request as the SDK not being initialized.
      errCb.reportError(new Error(ErrorMap.BAD_REQUEST));
    } catch (SDKException e) {
      errCb.reportError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
    }
  }

  /**
   * Success is ignored; server errors are logged and forwarded unchanged, and transport failures
   * are reported as NETWORK_UNAVAILABLE.
   */
  public static class TokenUpdateCallback extends ApiCallback {

    public final ErrorCallback errCb;

    public TokenUpdateCallback(ErrorCallback errorCb, Context context) {
      super(errorCb);
      this.errCb = errorCb;
    }

    @Override
    public void onResult(JSONObject jsonData) {
      // Nothing to do when the token was updated
    }

    @Override
    public void onApiError(Error error, JSONObject jsonData) {
      ErrorLogger.logError(error, MessageBuilder.build(
              "updateRemoteNotificationToken - request failure")
          .append(error.getCode()), "RemoteNotificationController");
      errCb.reportError(error);
    }

    @Override
    public void onFailure(Throwable throwable, String response) {
      ThrowableLogger.logThrowable(throwable,
          MessageBuilder.build(
              "updateRemoteNotificationToken - request failure due to not connecting to the server: "),
          "RemoteNotificationController");
      errCb.reportError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
    }
  }

  /**
   * Reporting here only writes to the log; no error is rethrown or returned.
   */
  public static class ErrorCallback {

    public void reportError(Error error) {
      Log.e("RemoteNotificationController", error.toString());
    }
  }

  // Get the current device token and send it to the server.
  static public void updateDeviceRegistrationTokenAsync(final Context appContext) {
    // The token fetch blocks, so it runs off the calling thread on a new single-thread executor,
    // shut down once its task is done.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    // Fetching an FCM token blocks, so it must stay off the main thread.
    executor.execute(new Runnable() {

      @Override
      public void run() {
        try {
          String fcmSenderId = Platform.getFcmSenderId(appContext);
          String fcmToken = FirebaseInstanceId.getInstance()
              .getToken(fcmSenderId, "FCM");

          // A null or empty token is ignored, leaving both the stored token and the server
          // untouched.
          if (fcmToken != null && fcmToken.length() > 0) {
            String currentDeviceToken = "";
            if (appContext != null) {
              final SharedPreferences sharedPreferences = appContext
                  .getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
              currentDeviceToken = sharedPreferences.getString("dm_registration", "");
            }
            // Let the client know about a changed registration token
            if (!fcmToken.equals(currentDeviceToken) && notificationClient != null) {
              notificationClient.handleRegistration(appContext, fcmToken);
            }
            saveDeviceToken(appContext, fcmToken);
          }

        } catch (IOException e) {
          // On an IOException nothing is stored or sent, and the next call tries again.
          e.printStackTrace();
        }
      }
    });
    executor.shutdown();
  }

  /**
   * Request the POST_NOTIFICATIONS permission on platforms that require it
   * when it has not been granted yet.
   *
   * @param activity - activity used to request the permission
   */
  public static void checkPostNotificationPermission(Activity activity) {
    // The POST_NOTIFICATIONS runtime permission exists only from API 33; earlier platforms grant
    // posting implicitly.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return;
    }
    // The request is made only when the permission is missing and no rationale is due. The answer
    // arrives in the activity's permission result callback with request code 9999.
    if (ContextCompat.checkSelfPermission(activity.getApplicationContext(),
        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
        !ActivityCompat.shouldShowRequestPermissionRationale(activity,
            Manifest.permission.POST_NOTIFICATIONS)) {
      activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 9999);
    }
  }

  public static void setListener(RemoteNotification.RemoteNotificationListener notificationListener) {
    // Static and last-writer-wins; passing null removes the listener.
    RemoteNotificationController.notificationListener = notificationListener;
  }

  public static void setRemoteNotificationClient(RemoteNotification.RemoteNotificationClient client) {
    // Static and last-writer-wins; passing null disables all client hooks.
    notificationClient = client;
  }

  public static void useRemoteNotification(final Context context) {

    final SharedPreferences sharedPreferences = context
        .getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();

    editor.putBoolean("use_remotenotification", true);
    // apply writes asynchronously, but isUseRemoteNotification reads the in-memory value and sees
    // true at once.
    editor.apply();
  }
}
