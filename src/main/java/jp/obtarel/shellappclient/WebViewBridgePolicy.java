package jp.obtarel.shellappclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.Service;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import jp.obtarel.shellappclient.local.NativeSDKWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewBridgePolicy {
    
    // Ralnevan App API bridge
    
    public static final String CUSTOM_COMMAND_PREFIX = "shellapp://";
    
    /**
     * First path segment a bridge URL must carry before its second segment is treated as a command
     * name.
     */
    private static final String COMMAND_SHELLAPP = "shellapp";

    /**
     * Text the page sends when a layout setter is called with no argument, because
     * 'name='+undefined becomes "name=undefined".
     */
    private static final String JAVASCRIPT_UNDEFINED = "undefined";

    private static final String TAG = "WebViewBridgePolicy";

    /**
     * Template with eight %s slots, filled in order by initJS: height, width, version name,
     * runtime version, version code, market code, unique id, payload. Height, width, version code
     * and payload go in unquoted and become JavaScript numbers or literals; the other four are
     * placed inside quotes. Each command URL embeds a Command constant by its enum name, so
     * renaming a constant changes the URL the page sends. The script rebuilds ralnevan from
     * scratch and then dispatches the onShellAppReady document event.
     */
    private static final String JS_FORMAT =
        "javascript: var ralnevan = {};" +
        "ralnevan.shellapp = {};" +
        "ralnevan.shellapp.invokeNative = function(com) {" +
        "  var iframe = document.createElement('IFRAME');" +
        "  iframe.setAttribute('src', com);" +
        "  document.documentElement.appendChild(iframe);" +
        "  iframe.parentNode.removeChild(iframe);" +
        "  iframe = null;" +
        "};" +
        "ralnevan.shellapp.Header = new function() { " + 
        "  this.setLayout = function(name) { " +
        "    ralnevan.shellapp.invokeNative('shellapp:///shellapp/" + Command.SET_HEADER_LAYOUT + "?name='+name); "+
        " };"+
        "};" +
        "ralnevan.shellapp.Footer = new function() { " + 
        "  this.setLayout = function(name) { " +
        "    ralnevan.shellapp.invokeNative('shellapp:///shellapp/" + Command.SET_FOOTER_LAYOUT + "?name='+name); "+
        " };"+
        "};" +
        "ralnevan.shellapp.Service = new function() { " + 
        "  this.showBankUI = function() { " +
        "    ralnevan.shellapp.invokeNative('shellapp:///shellapp/" + Command.SHOW_BANK_UI + "'); "+
        " };"+
        "  this.openDocument = function(pageType) { " +
        "    ralnevan.shellapp.invokeNative('shellapp:///shellapp/" + Command.OPEN_DOCUMENT + "?pageType='+pageType); "+
        " };"+        
        "  this.showLogoutDialog = function() { " +
        "    ralnevan.shellapp.invokeNative('shellapp:///shellapp/" + Command.SHOW_LOGOUT_DIALOG + "'); "+
        " };"+
        "  this.openUserProfile = function(userId) { " +
        "    ralnevan.shellapp.invokeNative('shellapp:///shellapp/" + Command.OPEN_USER_PROFILE + "?userId='+userId); "+
        " };"+
        "  this.showCommunityUI = function() { " +
        "    ralnevan.shellapp.invokeNative('shellapp:///shellapp/" + Command.SHOW_COMMUNITY_UI + "'); "+
        " };"+
        "  this.showCommunityButton = function() { " +
        "    ralnevan.shellapp.invokeNative('shellapp:///shellapp/" + Command.SHOW_COMMUNITY_BUTTON + "'); "+
        " };"+
        "  this.hideCommunityButton = function() { " +
        "    ralnevan.shellapp.invokeNative('shellapp:///shellapp/" + Command.HIDE_COMMUNITY_BUTTON + "'); "+
        " };"+
        "  this.DocType = new function() { " +
        "    this.CONTACT = 'contact';" +
        "    this.LEGAL = 'legal';" +
        "    this.AGREEMENT = 'agreement';" +
        "  };" +
        "};" +
        "ralnevan.shellapp.WebView = new function() { " + 
        "  this.getHeight = function() { " +
        "    return %s; "+
        " };"+
        "  this.getWidth = function() { " +
        "    return %s; "+
        " };"+
        "  this.setFullScreen = function(isFullScreen) { " +
        "    ralnevan.shellapp.invokeNative('shellapp:///shellapp/" + Command.SET_FULL_SCREEN + "?isFullScreen='+(!!isFullScreen)); "+
        " };"+
        "};" +
        "ralnevan.shellapp.App = new function() { " + 
        "  this.getVersionName = function() { " +
        "    return '%s'; "+
        " };"+
        "  this.getRuntimeVersion = function() { " +
        "    return '%s'; "+
        " };"+
        "  this.getVersionCode = function() { " +
        "    return %s; "+
        " };"+
        "  this.getMarketCode = function() { " +
        "    return '%s'; "+
        " };"+
        "};" +
        "ralnevan.shellapp.Device = new function() { " + 
        "  this.getUniqueId = function() { " +
        "    return '%s'; "+
        " };"+
        "  this.openURLWithBrowser = function(url) { "+
        "    ralnevan.shellapp.invokeNative('shellapp:///shellapp/" + Command.OPEN_URL_WITH_BROWSER + "?url='+encodeURIComponent(url)); "+
        " };"+
        "};" +
        "ralnevan.shellapp.RemoteNotification = new function() { " + 
        "  this.getPayload = function() { " +
        "      var object = "+
        "      %s "+
        "      return object; "+
        " };"+
        "};" +
        "ralnevan.shellapp.SoundEffect = new function() { " + 
        "  this.play = function(soundId) { "+
        "      ralnevan.shellapp.invokeNative('shellapp:///shellapp/" + Command.SOUNDEFFECT_PLAY + "?soundId='+soundId); "+
        " };"+
        "};" +
        "ralnevan.shellapp.Music = new function() { " + 
        "  this.play = function(musicId, duration, loop) { "+
        "      ralnevan.shellapp.invokeNative('shellapp:///shellapp/" + Command.MUSIC_PLAY + "?musicId='+musicId+'&duration='+duration+'&loop='+loop); "+
        " };"+
        "  this.stop = function(duration) { "+
        "      ralnevan.shellapp.invokeNative('shellapp:///shellapp/" + Command.MUSIC_STOP + "?duration='+duration); "+
        " };"+
        "  this.pause = function(duration) { "+
        "      ralnevan.shellapp.invokeNative('shellapp:///shellapp/" + Command.MUSIC_PAUSE + "?duration='+duration); "+
        " };"+
        "  this.resume = function(duration) { "+
        "      ralnevan.shellapp.invokeNative('shellapp:///shellapp/" + Command.MUSIC_RESUME + "?duration='+duration); "+
        " };"+
        "};" +
        "if (!ralnevan.shellapp.ready) {" +
        "  ralnevan.shellapp.ready = true; " +
        "  ralnevan.shellapp.event = document.createEvent('Event');" +
        "  ralnevan.shellapp.event.initEvent('onShellAppReady', true, true);" +
        "  document.dispatchEvent(ralnevan.shellapp.event);" +
        "}";
                
    /**
     * Names that handleCommand resolves with valueOf, so the second path segment must match a
     * constant exactly, case included.
     */
    private enum Command {
        SET_HEADER_LAYOUT,
        SET_FOOTER_LAYOUT,
        SHOW_BANK_UI,
        OPEN_DOCUMENT,
        SHOW_LOGOUT_DIALOG,
        OPEN_USER_PROFILE,
        OPEN_URL_WITH_BROWSER,
        SOUNDEFFECT_PLAY,
        MUSIC_PLAY,
        MUSIC_STOP,
        MUSIC_PAUSE,
        MUSIC_RESUME,
        SHOW_COMMUNITY_BUTTON,
        HIDE_COMMUNITY_BUTTON,
        SET_FULL_SCREEN,
        SHOW_COMMUNITY_UI
    };
    
    /**
     * Notification data that initJS exposes to the page as the return value of
     * RemoteNotification.getPayload.
     */
    private RemoteNotificationPayload payload = null;
    private LayoutController mLayoutController = null;

    private Context mContext = null;
    /**
     * Set by the constructor and only while the package lookup succeeds; if it fails, these remain
     * empty strings.
     */
    private String mVersionName = "";
    private String mRuntimeVersion = "";
    private String mVersionCode = "";
    private String mUniqueId = "";
    private String mMarketCode = "";
    /**
     * Last generated script; stays empty until initJS runs with a non-null layout.
     */
    private String mJS = "";

    // Singleton
    private WebViewBridgePolicy(Context context) {
        // Kept so OPEN_URL_WITH_BROWSER can start activities later; only the context of the first
        // getInstance call is ever stored.
        mContext = context;
        try {
            PackageInfo packageInfo = null;
            // Android 13 (TIRAMISU) added the PackageInfoFlags overload, so older releases take
            // the int-flag form.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                packageInfo = context.getPackageManager().getPackageInfo(mContext.getPackageName(),
                        PackageManager.GET_META_DATA);
            } else {
                packageInfo = context.getPackageManager().getPackageInfo(mContext.getPackageName(),
                        PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA));
            }
            // String.valueOf turns a null versionName into the text "null" rather than failing.
            mVersionName = String.valueOf(packageInfo.versionName);
            mRuntimeVersion = getRuntimeVersion(context);
            mVersionCode = String.valueOf(packageInfo.versionCode);
            mUniqueId = getUniqueId(context);
            mMarketCode = NativeSDKWrapper.getInstance().getMarketCode();
            
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The instance is created on first request and shared by every later caller, whatever context
     * they pass.
     */
    private static WebViewBridgePolicy webViewBridgePolicy = null;
    static WebViewBridgePolicy getInstance(Context context) {
        if (webViewBridgePolicy == null) {
            webViewBridgePolicy = new WebViewBridgePolicy(context);
        }
        return webViewBridgePolicy;
    }

    /**
     * Reads the bundled asset named VERSION as UTF-8 and trims surrounding whitespace, so a
     * trailing newline in the file is dropped. The buffer is sized from available(), and the
     * result stays empty if the asset can't be opened or read.
     */
    private String getRuntimeVersion(Context context) {
    	String runtimeVersion = "";
        try {
            AssetManager assetManager = context.getAssets();
            InputStream in = assetManager.open("VERSION");
            byte[] bytes = new byte[in.available()];
            in.read(bytes);
            in.close();
            runtimeVersion = new String(bytes, "UTF-8");
            runtimeVersion = runtimeVersion.trim();
        } catch (IOException e) {
            e.printStackTrace();
        }
    	return runtimeVersion;
    }
    
    /**
     * Logs that no hardware id is available and always returns the same fixed string, which the
     * page receives through Device.getUniqueId.
     */
    private String getUniqueId(Context context) {
        Log.d(TAG, "Device has no Telephony or Wifi ID");
        return new String("02:00:00:00:00:00");
    }

    /**
     * Rebuilds the script on every call, so the latest payload and layout size are used. A layout
     * controller must have been set first, because initJS reads its layout.
     */
    public String getPresetJS() {
        initJS();
        return mJS;
    }
    
    /**
     * Regenerates the script at once so the WebView size matches the new controller's layout.
     */
    public void setLayoutController(LayoutController layoutController) {
        mLayoutController = layoutController;
        initJS();
    }

    /**
     * With no payload the slot becomes "null;", so getPayload returns null. Otherwise the payload
     * becomes a JSON object literal followed by a semicolon, which completes the "var object ="
     * statement in the template. For example, message "hi" yields {"message":"hi",...};. If a
     * JSONException occurs, the slot stays "null;".
     */
    private void initJS() {
        String payloadJs = "null;";
        if (payload != null) {
            JSONObject payloadJsonObject = new JSONObject();
            try {
                payloadJsonObject.put("message", payload.getMessage());
                payloadJsonObject.put("collapseKey", payload.getCollapseKey());
                payloadJsonObject.put("style", payload.getStyle());
                payloadJsonObject.put("iconUrl", payload.getIconUrl());
                
                // An "extras" key is added only when there is at least one extra, so pages must
                // handle its absence.
                if (!payload.getExtras().isEmpty()) {
                    JSONObject jsonObjectInner = new JSONObject();
                    for (Map.Entry<String, String> entry : payload.getExtras().entrySet()) {
                        jsonObjectInner.put(entry.getKey(), entry.getValue());
                    }
                    payloadJsonObject.put("extras", jsonObjectInner);
                }
                payloadJs = payloadJsonObject.toString()+";";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        SACLayout sacLayout = mLayoutController.getSACLayout();
        // Without a layout the old mJS is kept, which may still be empty.
        if (sacLayout != null) {
            mJS = String.format(JS_FORMAT, sacLayout.webview.height, sacLayout.webview.width, mVersionName, mRuntimeVersion, mVersionCode, mMarketCode, mUniqueId, payloadJs); 
        }
    }
    
    public boolean handleUrl(Context context, WebView view, String url) {
        if (url.startsWith(CUSTOM_COMMAND_PREFIX)) {
            try {
                Uri uri = Uri.parse(url);
                List<String> segments = uri.getPathSegments();
                if (segments.size() < 2)
                {
                    return true;
                }

                String command = segments.get(0);
                
                // look for the inner command for shellapp:// scheme
                if (COMMAND_SHELLAPP.equals(command))
                {
                    // The boolean result of handleCommand is ignored here.
                    handleCommand(segments.get(1), uri);
                }

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }
    
    /**
     * Synchronized so commands on the shared instance run one at a time. Returns false for unknown
     * names and after normal handling, and true for the early exits in the layout case.
     */
    private synchronized boolean handleCommand(String segment, Uri uri)
    {
        //get enum value or do nothing
        Command command;
        try
        {
            command = Command.valueOf(segment);
        }
        catch (IllegalArgumentException e)
        {
            //ignore invalid commands
            return false;
        }
        
        switch (command)
        {
            case SET_HEADER_LAYOUT:
            case SET_FOOTER_LAYOUT:
                if (mLayoutController == null)
                {
                    Log.i(TAG, "No layout controller!!");
                    return true;
                }
                
                //get new layout to be set
                String layoutName = uri.getQueryParameter("name");
                
                // An empty name and the literal "undefined" both hide the bar. For example,
                // Header.setLayout() sends name=undefined and hides the header.
                if (TextUtils.isEmpty(layoutName))
                {
                    if (command == Command.SET_HEADER_LAYOUT)
                    {
                        mLayoutController.hideHeader();
                    }
                    else
                    {
                        mLayoutController.hideFooter();
                    }
                }
                else 
                {
                    // Errors from showHeader or showFooter are printed and end the command here,
                    // so they never reach handleUrl.
                    try
                    {
                        if (command == Command.SET_HEADER_LAYOUT)
                        {
                            if (layoutName.equals(JAVASCRIPT_UNDEFINED))
                            {
                                mLayoutController.hideHeader();
                            }
                            else
                            {
                                mLayoutController.showHeader(layoutName);
                            }
                        }
                        else
                        {
                            if (layoutName.equals(JAVASCRIPT_UNDEFINED))
                            {
                                mLayoutController.hideFooter();
                            }
                            else
                            {
                                mLayoutController.showFooter(layoutName);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return true;
                    }
                }
                break;
            case SHOW_BANK_UI:
                Service.showBankUi(new Service.OnDialogComplete() {

                    @Override
                    public void onDismiss() {
                        Log.i(TAG, "showBankUi onDismiss click");
                    }
                });
                break;
            case OPEN_DOCUMENT:
                String pageType;
                pageType = uri.getQueryParameter("pageType");
                NativeSDKWrapper.getInstance().openDocument(pageType);
                break;
            case SHOW_LOGOUT_DIALOG:
                Ralnevan.showLogoutDialog(new Ralnevan.OnLogoutComplete() {

                    @Override
                    public void onSuccess() {
                        
                    }

                    @Override
                    public void onCancel() {
                        
                    }
                });
                break;
            case OPEN_USER_PROFILE:
                String userId = uri.getQueryParameter("userId");
                // Keeps the text after the last colon: "abc:123" gives "123". With no colon,
                // lastIndexOf returns -1, so the whole id is kept.
                String finalUserId = userId.substring(userId.lastIndexOf(":")+1);
                if (!TextUtils.isEmpty(finalUserId))
                {
                    Service.openUserProfile(finalUserId, new Service.OnDialogComplete() {

                        @Override
                        public void onDismiss() {
                            Log.i(TAG, "openUserProfile onDismiss click");
                        }
                    });
                }
                break;
            case OPEN_URL_WITH_BROWSER:
                // The page encodes this value with encodeURIComponent, and getQueryParameter
                // decodes it back.
                String urlToOpen = uri.getQueryParameter("url");
                // URLs whose lowercase form starts with "javascript:" are not opened in a browser.
                if (!TextUtils.isEmpty(urlToOpen) && !urlToOpen.toLowerCase().startsWith("javascript:"))
                {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    // NEW_TASK is required to start an activity from a context that is not an
                    // Activity, such as the stored mContext.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(i);                    
                }
                break;
            case SOUNDEFFECT_PLAY:
                String soundId = uri.getQueryParameter("soundId");
                soundId = Utils.stripExtensionFromFileName(soundId); //get rid of extension
                // The stripped id is played only when it is non-null and non-empty.
                if ((soundId != null)&&(!TextUtils.isEmpty(soundId)))
                {
                    mLayoutController.getSACSound().playSE(soundId);
                }
                break;
            case MUSIC_PLAY:
                String musicId = uri.getQueryParameter("musicId"); 
                musicId = Utils.stripExtensionFromFileName(musicId); //get rid of extension
                if ((musicId != null)&&(!TextUtils.isEmpty(musicId)))
                {
                    // The page sends loop and duration as raw text. Values such as "undefined"
                    // make valueOf throw, and handleUrl catches it, so nothing plays.
                    int loop = Integer.valueOf(uri.getQueryParameter("loop"));
                    Float duration = Float.valueOf(uri.getQueryParameter("duration"));

                    mLayoutController.getSACSound().playMusic(musicId, duration, loop);
                }
                break;
            case MUSIC_STOP:
                // Only stop reads a duration. The pause and resume cases ignore the duration the
                // page sends.
                Float duration = Float.valueOf(uri.getQueryParameter("duration"));
                mLayoutController.getSACSound().stopMusic(duration);
                break;
            case MUSIC_PAUSE:
                mLayoutController.getSACSound().pauseMusic();
                break;
            case MUSIC_RESUME:
                mLayoutController.getSACSound().resumeMusic();
                break;
            case SET_FULL_SCREEN:
                // The page sends !!isFullScreen, so only the exact text "true" enables full
                // screen, and any other value or a missing parameter disables it.
                boolean isFullScreen = "true".equals(uri.getQueryParameter("isFullScreen")) ? true : false;
                mLayoutController.setFullScreen(isFullScreen);
                break ;
            case SHOW_COMMUNITY_BUTTON:
                // Uses the com.ralnevan.android.social.jp Service, not the imported common
                // Service, and passes the activity returned by Ralnevan.getCurrentActivity.
                com.ralnevan.android.social.jp.Service.showCommunityButton((Activity) Ralnevan.getCurrentActivity(),
                        com.ralnevan.android.social.jp.Service.Gravity.TOP_LEFT, "basic");
                break;
            case HIDE_COMMUNITY_BUTTON:
                com.ralnevan.android.social.jp.Service.hideCommunityButton();
                break;
            case SHOW_COMMUNITY_UI:
                Service.showCommunityUI(new Service.OnDialogComplete() {
                    @Override
                    public void onDismiss() {
                        Log.i(TAG, "showCommunityUI onDismiss click");
                    }
                });
                break;
        }
        return false;
    }
    
    /**
     * The payload reaches the page only after the script is regenerated by getPresetJS or
     * setLayoutController.
     */
    public void setRemoteNotificationPayload(RemoteNotificationPayload payload)
    {
        this.payload = payload;
    }

    /**
     * After the next regeneration, getPayload returns null again.
     */
    public void deleteRemoteNotificationPayload()
    {
        this.payload = null;
    }
}
