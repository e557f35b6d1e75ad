/*
 * Trampoline activity that works in two modes. Callers wrap an intent as the OriginalIntent extra
 * through startActivityViaProxy or startActivityForResultViaProxy; dispatch strips URI-grant
 * flags, refuses the intent if any resolving activity belongs to this app, and otherwise starts
 * it. An intent without that extra is an incoming URL: a notification is cleared if asked, and
 * certain command paths go out on the EventBus, or the launcher activity is booted when the proxy
 * is the task root. onResume finishes the proxy whenever nothing was launched.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.jp.widget.JPUIWebView.JPUIWebChromeClient.FileChooserCallback;

import app.jp.login.JPConfig;
import app.web.MessageBuilder;

import sdk.EventBus;
import sdk.EventMessage;

import java.util.ArrayList;
import java.util.List;

public class RalnevanProxyActivity extends Activity {
    /**
     * Request code shared with the dashboard's file chooser; in dispatch, code 0 means a plain
     * start with no result.
     */
    public static final int REQUEST_CODE_FILE_UPLOADING = 1;
    public static final String KEY_FROM_NOTIFICATION = "FromNotification";
    public static final String EXTRA_URL_COMMAND = "url_command";
    public static final String URL_COMMAND_SSO_RESPONSE = "/sso_response";
    public static final String URL_COMMAND_LOGIN_COMPLETE = "/login_complete";
    public static final String URL_BACK_FROM_AFF_APP_LAUNCH = "/from_aff_app_launch";
    public static final String SDK_OUT_COMMAND = "sdk_out";

    /**
     * Static handoff slot set by the start methods; dispatch copies it into resultCallback only
     * for result requests, so only the most recent request's callback is kept.
     */
    public static ProxyResultCallback pendingCallback;
    public ProxyResultCallback resultCallback;
    /**
     * Keeps the proxy alive through the onResume that follows a launch; onPause clears it, so the
     * next onResume, on return, finishes the proxy.
     */
    public boolean launched = false;

    /**
     * Opens url with ACTION_VIEW through the proxy, so the same self-package check applies.
     */
    public static void out(String url, Context context) {
        Intent in = new Intent("android.intent.action.VIEW", Uri.parse(url));
        startActivityViaProxy(context, in);
    }

    public static interface ProxyResultCallback {
    }

    public static void startActivityForResultViaProxy(Context activity, Intent origIntent, int requestCode,
            ProxyResultCallback callback) {
        // Overwrites any earlier pending callback, so a second request before dispatch replaces
        // the first.
        pendingCallback = callback;

        Context sourceActivity = activity;
        // A null context falls back to ActivityStorage's default activity.
        if (sourceActivity == null) {
            sourceActivity = ActivityStorage.getInstance().defaultActivity;
        }

        Intent intent = new Intent();

        intent.putExtra("OriginalIntent", origIntent);
        intent.putExtra("RequestCodeForResult", requestCode);

        intent.setClassName(sourceActivity.getPackageName(), RalnevanProxyActivity.class.getName());
        // SINGLE_TOP lets a proxy already on top receive the request in onNewIntent instead of
        // creating a second instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        sourceActivity.startActivity(intent);
    }

    public static void startActivityViaProxy(Context activity, Intent origIntent) {
        // No result is expected here, so any pending callback is dropped.
        pendingCallback = null;

        Context sourceActivity = activity;
        if (sourceActivity == null) {
            sourceActivity = ActivityStorage.getInstance().defaultActivity;
        }

        Intent intent = new Intent();
        intent.putExtra("OriginalIntent", origIntent);

        intent.setClassName(sourceActivity.getPackageName(), RalnevanProxyActivity.class.getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        sourceActivity.startActivity(intent);
    }

    public void dispatch(Intent intent) {
        Intent origIntent = intent.getParcelableExtra("OriginalIntent");
        if (origIntent != null) {
            // The embedded intent may come from another app, so it is launched without URI grants.
            origIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

            List<ActivityInfo> candidates = null;
            List<ResolveInfo> resolveList = null;
            // API 33 added the ResolveInfoFlags overload; both branches pass no flags.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                resolveList = getPackageManager().queryIntentActivities(origIntent, 0);
            } else {
                resolveList = getPackageManager().queryIntentActivities(origIntent,
                        PackageManager.ResolveInfoFlags.of(0));
            }
            // Entries without activityInfo are skipped. A null list leaves candidates null, and
            // the launch is then allowed.
            if (resolveList != null) {
                ArrayList<ActivityInfo> list = new ArrayList<ActivityInfo>();
                for (final ResolveInfo info : resolveList) {
                    if (info.activityInfo != null) {
                        list.add(info.activityInfo);
                    }
                }
                candidates = list;
            }

            // Activities of this app itself must not be launched through the proxy
            final String selfPkgName = RalnevanProxyActivity.this.getPackageName();
            boolean isSafe = true;
            if (candidates != null) {
                for (final ActivityInfo info : candidates) {
                    // One match in this app's package is enough to refuse the whole launch, even
                    // if other apps also resolve the intent.
                    if (info.packageName.equals(selfPkgName)) {
                        isSafe = false;
                        Log.e("RalnevanProxyActivity",
                                MessageBuilder.build("Cannot launch internal Activity:").append(info.packageName).append(
                                        "/").append(info.name).toString());
                        break;
                    }
                }
            }

            launched = false;
            if (isSafe) {
                launched = true;
                // A missing RequestCodeForResult extra reads as 0, the plain-start case.
                int requestCode = intent.getIntExtra("RequestCodeForResult", 0);
                try {
                    if (requestCode == 0) {
                        // Plain starts tag the intent with this app's package as the browser
                        // application id, so a browser can reuse one window for this app's links,
                        // and add NEW_TASK.
                        origIntent.putExtra("com.android.browser.application_id", getPackageName());
                        origIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(origIntent);
                    } else {
                        // For results, the pending callback moves to this instance so
                        // onActivityResult can deliver the result to it.
                        resultCallback = pendingCallback;
                        startActivityForResult(origIntent, requestCode);
                    }
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(RalnevanProxyActivity.this,
                            JPConfig.localize("\u7aef\u672b\u306b\u8a72\u5f53\u30a2\u30d7\u30ea\u304c\u8a2d\u7f6e\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002"),
                            Toast.LENGTH_SHORT).show();
                    launched = false;
                }
            }
        } else {
            // Firstly, notification clearing
            String url = intent.getDataString();
            Uri parsed = Uri.parse(url);
            String command = parsed.getPath();

            if (intent.hasExtra(KEY_FROM_NOTIFICATION)) {
                // The extra holds the id of the notification to cancel.
                int notificationId = intent.getIntExtra(KEY_FROM_NOTIFICATION, 0);
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(notificationId);
            }

            // When other activities sit below the proxy in its task, only the three command paths
            // are forwarded as an EventMessage carrying the full URL; other paths are ignored.
            if (!isTaskRoot()) {
                if (command.equals(URL_COMMAND_SSO_RESPONSE) || command.equals(URL_COMMAND_LOGIN_COMPLETE)
                        || command.equals(URL_BACK_FROM_AFF_APP_LAUNCH)) {
                    EventMessage me = new EventMessage("fromRalnevanProxyActivityOnNewIntent");
                    me.params.putString(EXTRA_URL_COMMAND, url);
                    EventBus.getInstance().dispatch(me);
                }
            } else {
                // This means that the app is not running now
                // recover it by launching an Intent for main Activity...
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                // Data, type and all extras are copied onto the launcher intent, so the main
                // activity sees the same request.
                if (intent.getData() != null) {
                    if (intent.getType() != null) {
                        launchIntent.setDataAndType(intent.getData(), intent.getType());
                    } else {
                        launchIntent.setData(intent.getData());
                    }
                }
                launchIntent.putExtras(intent);
                // The login controller reads an SSO response from the "uri" extra of the launch.
                if (command.equals(URL_COMMAND_SSO_RESPONSE)) {
                    launchIntent.putExtra("uri", url);
                }
                Log.i("RalnevanProxyActivity", "booting main app: " + launchIntent);
                startActivity(launchIntent);
            }

            // Nothing stays launched from this branch, so onResume finishes the proxy.
            launched = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Results arrive only after startActivityForResultViaProxy. The stored callback must be a
        // FileChooserCallback because it is cast to one.
        if (resultCallback != null) {
            FileChooserCallback fileChooserCallback = (FileChooserCallback) resultCallback;
            fileChooserCallback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The first request is handled here; later ones reach onNewIntent while the proxy is on
        // top.
        dispatch(this.getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent is dispatched directly; getIntent still returns the first one.
        dispatch(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen after a launch clears the flag, so returning to the proxy finishes
        // it.
        if (launched) {
            launched = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Finishes after an incoming URL, a refused launch or a return from a launched activity.
        if (!launched && !this.isFinishing()) {
            this.finish();
        }
    }
}
