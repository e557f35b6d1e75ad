/*
 * Keeps one shared controller that opens partial-view dialogs by type. show closes a dialog it
 * opened earlier if that dialog is still showing, then builds the dialog for the requested type.
 * It assembles that type's page URL from the server config and the extra parameters, and attaches
 * the WebView and close bar to the dialog's container. Finally it shows the dialog and has the web
 * client load the URL. currentDialog holds the latest dialog for isShowing and dismiss.
 */
package com.ralnevan.android.ui;

import android.text.TextUtils;
import android.util.Log;
import android.widget.RelativeLayout;

import app.core.StringUtils;
import app.jp.login.JpServerConfig;
import web.dialog.TimeoutListener;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PartialViewController {
    public static PartialViewController instance;
    public PartialViewDialog currentDialog = null;

    public enum PartialViewType {
        FriendRequestSender,
        ShareMessage,
        UpgradeUser,
        PlayerInviter
    }

    public static PartialViewController getInstance() {
        if (instance == null) {
            instance = new PartialViewController();
        }

        return instance;
    }

    /**
     * extraParameters must not be null, because every type's branch reads from it; the keys that
     * are read depend on the type.
     */
    public void show(PartialViewType type, int callbackId, HashMap<String, Object> extraParameters) throws SDKException {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }

        PartialViewDialog dialog = null;
        switch (type) {
            case PlayerInviter:
                dialog = new PlayerInviterDialog(ActivityStorage.getInstance().defaultActivity, callbackId);
                break;
            case FriendRequestSender:
                dialog = new FriendRequestSenderDialog(ActivityStorage.getInstance().defaultActivity, callbackId);
                break;
            case ShareMessage:
                dialog = new ShareMessageDialog(ActivityStorage.getInstance().defaultActivity, callbackId);
                break;
            case UpgradeUser:
                dialog = new UpgradeUserDialog(ActivityStorage.getInstance().defaultActivity, callbackId);
                break;
        }

        // This is set before the null check, so a type with no matching case leaves currentDialog
        // null.
        currentDialog = dialog;

        if (dialog == null) {
            return;
        }

        String url = null;
        switch (type) {
            case PlayerInviter:
                // Builds baseUrl + /_player_inviter?app_id=<appId>, then adds content and
                // image_url only when they are non-empty, each one UTF-8 form-encoded.
                url = StringUtils.concat
                    (((JpServerConfig)ServerConfig.getInstance()).baseUrl, "/_player_inviter?app_id=") +
                    com.ralnevan.android.Platform.getInstance().appId;
                String defaultMessage = ((String)extraParameters.get("defaultMessage"));
                if(!TextUtils.isEmpty(defaultMessage)) {
                    url += "&content=" + urlEncode(defaultMessage);
                }
                String invitationPictureUrl = ((String)extraParameters.get("invitationPictureUrl"));
                if(!TextUtils.isEmpty(invitationPictureUrl)) {
                    url += "&image_url=" + urlEncode(invitationPictureUrl);
                }
                // The _CODE and emoji parameters are appended to every player inviter request.
                url += "&_CODE=" +  urlEncode("あ");
                url += "&emoji=1";
                break;
            case FriendRequestSender:
                url = StringUtils.concat
                		(((JpServerConfig)ServerConfig.getInstance()).baseUrl, "/_pf_friend_request_sender?user_ids=");

                // Example: ["a, b", " ", null, "c"] splits "a, b" into "a" and " b", which are
                // trimmed to "a" and "b"; the blank entry and the null are skipped; the result is
                // a, b, c.
                List<String> userIds = (List<String>) extraParameters.get("userIds");
                ArrayList<String> parsedUserIds = new ArrayList<String>();
                if (userIds != null) {
                    for (String userId : userIds) {
                        if (userId != null) {
                            for (String userIdPiece : userId.split(",")) {
                                // A piece is dropped only when it holds nothing but spaces; the
                                // pieces that are kept are trimmed.
                                if (!userIdPiece.replaceAll(" ", "").equals("")) {
                                    parsedUserIds.add(userIdPiece.trim());
                                }
                            }
                        }
                    }
                }
                if (parsedUserIds.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    // Appends every ID but the last followed by a comma, then the last, so there
                    // is no trailing comma; the joined list is encoded as one value, so "a,b,c"
                    // becomes a%2Cb%2Cc.
                    for (int i = 0; i < parsedUserIds.size() - 1; ++i) {
                        sb.append(parsedUserIds.get(i));
                        sb.append(",");
                    }
                    sb.append(parsedUserIds.get(parsedUserIds.size() - 1));
                    try {
						url += URLEncoder.encode(sb.toString(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
                } else {
                    // With no IDs, the request goes out with an empty user_ids value.
                    Log.w("PartialViewController", "No user IDs set");
                }

                break;

            case ShareMessage:
                url = StringUtils.concat
                		(((JpServerConfig)(ServerConfig.getInstance())).baseUrl, "/_pf_share_message");
                String pictureUrl = ((String)extraParameters.get("pictureUrl"));
                String message = ((String)extraParameters.get("message"));
                String title = ((String)extraParameters.get("title"));
                try {
                	// Missing values become empty parameters; for example, a null title gives
                	// ...&title=&message=...
                	url += "?img_path=" + (pictureUrl == null ? "" : URLEncoder.encode(pictureUrl, "UTF-8")) +
                		"&title=" + (title == null ? "" : URLEncoder.encode(title, "UTF-8")) +
                		"&message=" + (message == null ? "" : URLEncoder.encode(message, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
                break;

            case UpgradeUser:
                // This type starts from sslUrl rather than baseUrl.
                url = ((JpServerConfig)(com.ralnevan.android.ServerConfig.getInstance())).sslUrl;
                url += "/_quick_upgrade_sdk_pf?grade=";
                Ralnevan.TargetUserGrade targetGrade = (Ralnevan.TargetUserGrade) extraParameters.get("targetGrade");
                String specifiedGrade = "";
                if (targetGrade != null) {
                    // DEFAULT maps to "none", GRADE2 to "2" and GRADE3 to "3".
                    switch (targetGrade) {
                    case DEFAULT:
                        specifiedGrade = "none";
                        break;
                    case GRADE2:
                        specifiedGrade = "2";
                        break;
                    case GRADE3:
					specifiedGrade = "3";
					break;
                }
                // grade gets the enum constant's name, so GRADE2 yields
                // grade=GRADE2&specified_grade=2.
                url += (targetGrade + "&specified_grade=" + specifiedGrade);
            } else {
                // With no target grade, the URL ends at grade= with nothing after it.
                Log.e("PartialViewController", "Target user grade is empty");
            }
                break;
        }

        // The subclass's createWebView sets webClient while the dialog is being constructed.
        PartialViewDialog.PartialViewWebClient webClient = dialog.webClient;
        if (webClient != null) {
            // Sets a load timeout of 10000 ms, with a TimeoutListener for this dialog as the
            // timeout callback.
            webClient.loadTimeoutMillis = 10000;
            webClient.timeoutCallback = new TimeoutListener(dialog);
            // The close bar is added after the WebView, so it is drawn above it; the container's
            // onMeasure replaces both views' layout params.
            dialog.container.addView(dialog.webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            if (null != dialog.closeBar) {
                dialog.container.addView(dialog.closeBar, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            }
        } else {
        	Log.w("PartialViewDialog", "No WebView client is set!");
        	// Returns without showing, although currentDialog already points at the new dialog.
        	return;
        }

        // The dialog is shown before the URL is handed to the client; if the owning activity is
        // finishing, show cancels the dialog instead.
        dialog.show();
        webClient.handleUrl(url, null);
    }

    public boolean isShowing() {
        if (currentDialog != null) {
            return currentDialog.isShowing();
        } else {
            return false;
        }
    }

    public void dismiss() {
        // currentDialog is cleared only when the dialog was showing; a dialog that is not showing
        // stays referenced.
        if (isShowing()) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Returns the UTF-8 form encoding, in which a space becomes +, or null if encoding throws.
     */
    public String urlEncode(String value){
    	String result = null;
    	try {
			result = URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	return result;
    }
}
