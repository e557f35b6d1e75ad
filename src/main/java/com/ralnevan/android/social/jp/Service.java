/*
 * Static entry points that drive SDK screens and the community button. openDocument maps a
 * document type to a server path, builds a URL from the JP server config's base URL, and launches
 * the dashboard under a fresh random dialog id. A DocumentDismissReceiver for that id reports the
 * dismissal back. shareMessage registers its callback with CallbackRegistry before showing the
 * share partial view, so the view can find the callback later by id. The two community button
 * methods post their work to a UI thread and act on the button and container held by the shared
 * CommunityButtonController.
 */
package com.ralnevan.android.social.jp;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.widget.CommunityButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.ui.PartialViewController;
import com.ralnevan.android.utils.CallbackRegistry;

import app.jp.login.CommunityButtonController;
import app.jp.login.JpServerConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public final class Service {

    /**
     * Base completion callback for sharing; OnShareMessageComplete extends it.
     */
    public static interface DismissCallback { void onDismiss(); }

    public static interface StringListCallback { void onResult(ArrayList<String> ids); }

    /**
     * showCommunityButton maps each corner one-to-one onto CommunityButton.Gravity, so a new value
     * here needs a matching case there or it falls back to top-left.
     */
    public enum Gravity {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    public static interface OnShareMessageComplete extends DismissCallback {}
    /**
     * Called by DocumentDismissReceiver when the dashboard for openDocument is dismissed, or
     * directly by openDocument when launching fails.
     */
    public static interface OnDialogComplete { void onDismiss(); }

    /**
     * LEGAL, AGREEMENT, CONTACT and SMS_VERIFICATION are opened through the redirect endpoint; the
     * two LITE types are static pages appended straight to the base URL.
     */
    public enum DocumentType {
        LEGAL,
        AGREEMENT,
        CONTACT,
        TOS_LITE,
        AGREEMENT_LITE,
        SMS_VERIFICATION
    }

    /**
     * Posts to the stored default activity's UI thread because view visibility must change there;
     * INVISIBLE keeps the button's layout space and leaves the container attached.
     */
    public static void hideCommunityButton() {
        ActivityStorage.getInstance().defaultActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommunityButton button = CommunityButtonController.getInstance().button;
                button.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Resolves the path and launches the dashboard; if an SDK or encoding exception is thrown,
     * nothing is shown and onDialogComplete, if given, is called at once so the caller still gets
     * a completion.
     */
    public static void openDocument(DocumentType documentType, OnDialogComplete onDialogComplete) {
        String url = null;
        // Starts true; each in-app case clears it, so only TOS_LITE and AGREEMENT_LITE keep true.
        boolean isExternal = true;
        switch (documentType) {
            case LEGAL:
                url = "/thisgame/tokushoho";
                isExternal = false;
                break;

            case AGREEMENT:
                url = "/thisgame/agreement";
                isExternal = false;
                break;

            case CONTACT:
                url = "/thisgame/inquiry";
                isExternal = false;
                break;

            case SMS_VERIFICATION:
                url = "/thisgame/user_verification";
                isExternal = false;
                break;

            case TOS_LITE:
                url = "/kiyaku/index_light_fr.html";
                break;

            case AGREEMENT_LITE:
                url = "/kiyaku/agreement_fr.html";
                break;

            // Reached only if a DocumentType is added without a case here; the empty path still
            // goes through the redirect endpoint as an empty path value.
            default:
                Log.w("JP::Service", "unknown documemnt type: " + documentType);
                url = "";
                isExternal = false;
                break;
        }

        try {
            // A fresh random id ties this launch to its own receiver, so overlapping documents
            // each get their own dismiss event.
            String dialogId = UUID.randomUUID().toString();

            // register event to dialog dismissed action
            DocumentDismissReceiver receiver = new DocumentDismissReceiver(dialogId, onDialogComplete);
            String appId = Platform.getInstance().appId;

            // launch dashboard with url
            if (isExternal) {
                // Static page: the path is appended directly, e.g. baseUrl +
                // "/kiyaku/agreement_fr.html"; the cast throws ClassCastException unless the
                // active ServerConfig is a JpServerConfig.
                RalnevanDashboardActivity.launch(dialogId, ((JpServerConfig) ServerConfig.getInstance()).baseUrl + url,
                        null, receiver);
            } else {
                // In-app page: the path is URL-encoded into the redirect endpoint, e.g. LEGAL
                // gives baseUrl + "/_sdk_page_redirect?path=%2Fthisgame%2Ftokushoho&app_id=" +
                // appId.
                RalnevanDashboardActivity.launch(dialogId, ((JpServerConfig) ServerConfig.getInstance()).baseUrl +
                        "/_sdk_page_redirect?path=" + URLEncoder.encode(url, "UTF-8") + "&app_id=" + appId,
                        null, receiver);
            }
        } catch (SDKException | UnsupportedEncodingException e) {
            e.printStackTrace();
            if(onDialogComplete != null) {
                onDialogComplete.onDismiss();
            }
        }
    }

    /**
     * All work runs on the default activity's UI thread; the three strings, nulls included, travel
     * to the share view in the options map, and the callback is reached later through its registry
     * id.
     */
    public static void shareMessage(
            final String message,
            final String title,
            final String pictureUrl,
            final OnShareMessageComplete callback) {

        ActivityStorage.getInstance().defaultActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> options = new HashMap<String, Object>();
                options.put("message", message);
                options.put("title", title);
                options.put("pictureUrl", pictureUrl);

                // Registers the callback and gets the numeric id the partial view is given to look
                // it up when sharing finishes.
                int callbackId = CallbackRegistry.getInstance().push(callback);
                PartialViewController viewController = PartialViewController.getInstance();
                try {
                    viewController.show(PartialViewController.PartialViewType.ShareMessage, callbackId, options);
                } catch (SDKException e) {
                    e.printStackTrace();
                    // On a failed show, the callback fires here and its registry entry is popped
                    // by the string form of the id, so it does not stay registered.
                    if (callback != null) {
                        callback.onDismiss();
                        CallbackRegistry.getInstance().pop(String.valueOf(callbackId));
                    }
                }
            }
        });
    }

    /**
     * Attaches the shared button container to currentActivity and shows it at the chosen corner
     * with a themed background, all on that activity's UI thread.
     */
    public static void showCommunityButton(final Activity currentActivity,
                                           final Gravity gravity, final String theme) {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommunityButton.Gravity buttonGravity;
                switch (gravity) {
                    case TOP_LEFT:
                        buttonGravity = CommunityButton.Gravity.TOP_LEFT;
                        break;
                    case TOP_RIGHT:
                        buttonGravity = CommunityButton.Gravity.TOP_RIGHT;
                        break;
                    case BOTTOM_LEFT:
                        buttonGravity = CommunityButton.Gravity.BOTTOM_LEFT;
                        break;
                    case BOTTOM_RIGHT:
                        buttonGravity = CommunityButton.Gravity.BOTTOM_RIGHT;
                        break;
                    // Reached only for a Gravity value without a case above; a null gravity throws
                    // before the switch picks a branch.
                    default:
                        buttonGravity = CommunityButton.Gravity.TOP_LEFT;
                }

                CommunityButtonController communityButtonController = CommunityButtonController.getInstance();
                communityButtonController.button.setVisibility(View.VISIBLE);
                communityButtonController.button.setGravity(buttonGravity);
                CommunityButton button = communityButtonController.button;

                // The theme is matched case-insensitively, e.g. "Dark" selects
                // ralnevan_community_dark; a null or unknown theme keeps the basic drawable.
                String resource = "ralnevan_community_basic";

                if (theme != null) {
                    if (theme.equalsIgnoreCase("gray")) {
                        resource = "ralnevan_community_gray";
                    } else if (theme.equalsIgnoreCase("blue")) {
                        resource = "ralnevan_community_blue";
                    } else if (theme.equalsIgnoreCase("dark")) {
                        resource = "ralnevan_community_dark";
                    } else if (theme.equalsIgnoreCase("basic")) {
                        resource = "ralnevan_community_basic";
                    } else {
                        Log.i("CommunityButton", "Invalid theme. Automatically choose basic.");
                    }
                }
                try {
                    // getIdentifier looks the drawable up by name in the button's package at
                    // runtime and returns 0 when none exists; setBackgroundResource(0) then clears
                    // the background rather than throwing.
                    int id = button.getContext().getResources().getIdentifier(resource, "drawable",
                            button.getContext().getPackageName());
                    button.button.setBackgroundResource(id);
                } catch (Exception e) {
                    Log.e("CommunityButton", "failed to find " + resource + ".png");
                }

                // Remove from parent if it has one.
                ViewGroup parent = (ViewGroup) communityButtonController.container.getParent();
                if (parent != null) {
                    parent.removeView(communityButtonController.container);
                }

                // Added as a full-window layer over the activity's content, so the button can sit
                // in any corner of the window.
                currentActivity.addContentView(communityButtonController.container, new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
                // The badge is refreshed after each attach, so every fresh showing updates it.
                communityButtonController.refreshBadge();
            }
        });
    }
}
