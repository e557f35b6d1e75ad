/*
 * Shows a web page in a drawer docked to the right or bottom of a dimmed, screen-filling dialog,
 * with a close bar above it and a spinner while pages load. The constructor picks a theme from the
 * owner activity and has the subclass build the WebView and its client via createWebView. It then
 * builds the close bar and a container whose onMeasure sizes both views for orientation, tablet
 * layout and the soft keyboard, and finally configures the window. The nested web client turns
 * page commands into session resets, mail intents or closing the dialog, and logs the ones it does
 * not handle.
 */
package com.ralnevan.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.jp.login.JPConfig;
import app.web.SafeProgressDialog;
import app.webview.JpWebViewClient;
import sdk.DisplayUtils;
import sdk.UrlUtils;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.lang.SDKException;

public class PartialViewDialog extends Dialog {
    /**
     * Subclasses create this client in createWebView; it uses the enclosing dialog's
     * progressDialog and cancel.
     */
    public class PartialViewWebClient extends JpWebViewClient {
        public PartialViewWebClient(WebView webView) {
            super(webView);
        }

        @Override
        public void onSessionCallback(String url) throws SDKException {
            // Only a please_login parameter in the callback URL has an effect: the session is
            // reset and the dialog closed; other session callbacks do nothing.
            if (UrlUtils.parseUrlParams(url).containsKey("please_login")) {
                LoginController.getInstance().resetSession();
                PartialViewDialog.this.cancel();
            }
        }

        @Override
        public void onLoginSession(String url) {
            Log.w("PartialViewDialog", "Cannot handle SSO login command:");
        }

        @Override
        public void onPageLoadStarted() {
            // progressDialog is assigned at the end of the constructor, after createWebView, so
            // this assumes pages start loading only once construction is done, as the controller
            // arranges by loading after show.
            progressDialog.show();
        }

        @Override
        public void onLoginCancel(String url) {
            Log.w("PartialViewDialog", "Cannot handle login cancel command:");
        }

        @Override
        public void onIabPurchase(String url) {
            Log.w("PartialViewDialog", "Cannot handle in-app billing command:");
        }

        @Override
        public void onLogout(String url) {
            Log.w("PartialViewDialog", "Cannot handle logout command:");
        }

        @Override
        public void onOAuthCallback(String url) {
            Log.w("PartialViewDialog", "Cannot handle token update command:");
        }

        @Override
        public void onNotificationNumUpdate(int notificationNum, int gameNotificationNum) {}

        @Override
        public void onLoginSdkOut(String url) {
            Log.w("PartialViewDialog", "Cannnot handle login sdk out command:" + url);
        }

        @Override
        public void hideLoading() {
            // Pairs with onPageLoadStarted to take the spinner down.
            progressDialog.cancel();
        }

        @Override
        public void handleMailtoLink(String url) {
            // A mailto link opens an ACTION_SENDTO intent, started through the proxy activity from
            // the default activity instead of inside the WebView.
            Intent i = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(url));
            RalnevanProxyActivity.startActivityViaProxy(ActivityStorage.getInstance().defaultActivity, i);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void handleNgcoreUrl(WebView view, String url, Bundle frameworkBundle) throws SDKException {
            super.handleNgcoreUrl(view, url, frameworkBundle);
            // The parent handler runs first; after it, a dismiss_window command closes the dialog.
            if (url.startsWith("ngcore:///dismiss_window")) {
                PartialViewDialog.this.cancel();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any load error also raises a connection alert with a null argument.
            showConnectionAlert(null);
        }
    }

    public enum PresentationStyle {
        /**
         * Each value names a style resource that is looked up by name when the layout is chosen;
         * the two right-docked styles share one animation.
         */
        DrawerDockRightLowDef("switchBackDialogAnimationNoFade"),
        DrawerDockRightHighDef("switchBackDialogAnimationNoFade"),
        DrawerDockBottom80per("bottomDrawerDialogAnimationNoFade");

        public final String animations;

        PresentationStyle(String animations) {
            this.animations = animations;
        }

        public String getAnimations() {
            return animations;
        }
    }

    /**
     * Subclasses use its decimal string as the CallbackRegistry key.
     */
    public final int callbackId;

    /**
     * Null until the first measure pass; after that it is chosen again on each pass while the
     * keyboard is hidden.
     */
    public PresentationStyle presentationStyle = null;
    public PartialViewWebClient webClient = null;
    public WebView webView = null;
    /**
     * When false, the back key goes to the default Dialog handling, which does not cancel because
     * the dialog is not cancelable.
     */
    public boolean backEnabled = true;
    /**
     * The dialog's root view: the controller adds webView and closeBar to it, and its onMeasure
     * sizes both.
     */
    public final RelativeLayout container;
    public LinearLayout closeBar = null;
    public final SafeProgressDialog progressDialog;

    /**
     * Static because it runs inside the super() argument, before the dialog exists. A non-Activity
     * context or an activity without a window gets Theme_Panel; otherwise the translucent WebView
     * style is looked up by name, using the Fullscreen variant when the activity window has
     * FLAG_FULLSCREEN.
     */
    public static int resolveTheme(Context context) {
        Activity activity = null;
        try {
            activity = (Activity)context;
        } catch (ClassCastException e) {
            Log.e("PartialViewDialog", "Received context is not a activity.", e);
            return android.R.style.Theme_Panel;
        }

        if (activity.getWindow() == null) {
            Log.w("PartialViewDialog", "Parent activity is not visible.");
            return android.R.style.Theme_Panel;
        }

        boolean fullscreen = 0 != (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return fullscreen ? activity.getResources().getIdentifier("WebView.Translucent.Fullscreen", "style", activity.getPackageName()) :
                             activity.getResources().getIdentifier("WebView.Translucent", "style", activity.getPackageName());
    }

    public PartialViewDialog(Context context, int callbackId) {
        // This ctor sets the dialog with sensible defaults.
        super(context, resolveTheme(context));
        // The owner activity must be set before createWebView, because subclass overrides build
        // the WebView from getOwnerActivity; the cast requires the context to be an Activity.
        this.setOwnerActivity((Activity)context);
        // Because the dialog is not cancelable, back does not close it on its own;
        // dispatchKeyEvent, the close button and container clicks call cancel explicitly.
        this.setCancelable(false);
        this.setBackEnabled(true);
        // callbackId is assigned only after this call returns, so createWebView overrides read it
        // as 0.
        this.createWebView();
        this.callbackId = callbackId;

        this.createCloseButton();
        getWindow().setGravity(Gravity.END | Gravity.BOTTOM);

        // This must come before setContentView below, because Android rejects window features
        // requested after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        float displayDensity = 1.f;
        // Density is dpi divided by 160, so 480 dpi gives 3.0; before Android R it comes from the
        // owner activity's display metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            displayDensity = getContext().getResources().getConfiguration().densityDpi / 160.0f;
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getOwnerActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            displayDensity = displayMetrics.density;
        }
        final float density = displayDensity;

        this.container = new RelativeLayout(context) {
            private boolean keyboardVisible = false;

            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
                int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

                Log.i("PartialViewDialog", "onMeasure(" + widthMeasureSpec + "," + heightMeasureSpec + ")");
                Log.i("PartialViewDialog", "widthMeasureSpec:" + Integer.toHexString(MeasureSpec.getMode(widthMeasureSpec)) + ":" + parentWidth);
                Log.i("PartialViewDialog", "heightMeasureSpec:" + Integer.toHexString(MeasureSpec.getMode(heightMeasureSpec)) + ":" + parentHeight);

                View contentView = getOwnerActivity().getWindow().getDecorView().findViewById(android.R.id.content);
                // Example: at density 3.0 the threshold is 375 px; a 2400 px root over a 1500 px
                // content view differs by 900, so the keyboard counts as shown.
                int heightDiff = contentView.getRootView().getHeight() - contentView.getHeight();
                // This second gap compares the root view with the height offered to this
                // container, which catches resizing that reaches only the dialog.
                int heightDiff2 = contentView.getRootView().getHeight() - parentHeight;
                int threshold = (int) (density * 125.0f);

                // A large gap between the root view and the activity content or this view means the soft keyboard is up.
                boolean isSoftKeyActive = heightDiff > threshold || heightDiff2 > threshold;

                // keyboardVisible follows the test; while it is true the layout below is skipped,
                // so the drawer keeps its previous size instead of shrinking around the keyboard.
                if (isSoftKeyActive) {
                    keyboardVisible = true;
                } else if (keyboardVisible) {
                    keyboardVisible = false;
                }

                if (!keyboardVisible) {
                    // Tablets always get the high-definition right drawer; phones get the
                    // low-definition right drawer in landscape and the 80 percent bottom drawer in
                    // portrait.
                    if (DisplayUtils.isLandscape()) {
                        if (DisplayUtils.isTabletLayout()) {
                            presentationStyle = PresentationStyle.DrawerDockRightHighDef;
                        } else {
                            presentationStyle = PresentationStyle.DrawerDockRightLowDef;
                        }
                    } else { // portrait
                        if (DisplayUtils.isTabletLayout()) {
                            presentationStyle = PresentationStyle.DrawerDockRightHighDef;
                        } else {
                            presentationStyle = PresentationStyle.DrawerDockBottom80per;
                        }
                    }

                    // Lay out the WebView and the close bar for the chosen style
                    if (presentationStyle != null && webView != null) {
                        // Try to get sizes from onMeasure
                        int parentW = parentWidth;
                        int parentH = parentHeight;
                        // If a measured size is zero or less, the size of the dialog window's
                        // visible display frame is used instead.
                        if (parentW <= 0 || parentH <= 0) {
                            // Fall back to the visible display frame of the dialog window
                            Rect frame = new Rect();
                            PartialViewDialog.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

                            parentW = frame.width();
                            parentH = frame.height();
                        }

                        int w, h, rule;
                        switch (presentationStyle) {
                            case DrawerDockRightHighDef: {
                                float calculateDensity = 1;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    calculateDensity = PartialViewDialog.this.getContext().getResources().getConfiguration().densityDpi / 160.0f;
                                } else {
                                    calculateDensity = PartialViewDialog.this.getContext().getResources().getDisplayMetrics().density;
                                }

                                // Example: at density 2.0, a parentW of 1200 gives w = min(800,
                                // 1200) = 800 px, while a 600 px parent gives 600.
                                w = (int)Math.min(calculateDensity * 400, parentW);
                                h = parentH - (null == closeBar ? 0 : closeButtonSize);

                                rule = RelativeLayout.ALIGN_PARENT_RIGHT;

                                break;
                            }
                            case DrawerDockRightLowDef: {
                                // The width equals the parent height, which makes a square drawer;
                                // for example, parentH 720 with an 80 px close bar gives a 720 by
                                // 640 WebView.
                                w = parentH;
                                h = parentH - (null == closeBar ? 0 : closeButtonSize);

                                rule = RelativeLayout.ALIGN_PARENT_RIGHT;

                                break;
                            }
                            case DrawerDockBottom80per:
                                w = RelativeLayout.LayoutParams.MATCH_PARENT;
                                // Example: parentH 2000 with closeButtonSize 120 gives h = 1600 -
                                // 120 = 1480.
                                h = (int)(0.80f * parentH - (null == closeBar ? 0 : closeButtonSize));
                                rule = RelativeLayout.ALIGN_PARENT_BOTTOM;

                                break;
                            default:
                                w = RelativeLayout.LayoutParams.MATCH_PARENT;
                                h = RelativeLayout.LayoutParams.MATCH_PARENT;
                                rule = RelativeLayout.CENTER_IN_PARENT;
                        }

                        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(w, h);
                        rp.addRule(rule, RelativeLayout.TRUE);
                        // Every style also aligns to the bottom, so the right drawers sit in the
                        // bottom-right corner with the close bar above them.
                        rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        rp.alignWithParent = true;
                        // The window animation is resolved from the style's resource name in the
                        // owner activity's package.
                        PartialViewDialog.this.getWindow().setWindowAnimations(getOwnerActivity().getResources().getIdentifier(presentationStyle.getAnimations(), "style",
                            getOwnerActivity().getPackageName()));
                        webView.setLayoutParams(rp);
                        // A fixed id lets the close bar's ABOVE and ALIGN_RIGHT rules refer to the
                        // WebView.
                        webView.setId(1);
                        // The close bar takes the WebView's width, so it spans the top edge of the
                        // drawer.
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, RelativeLayout.LayoutParams.WRAP_CONTENT);

                        // Align close bar with top of WebView
                        lp.addRule(RelativeLayout.ABOVE, webView.getId());

                        // Align close bar with right of WebView
                        lp.addRule(RelativeLayout.ALIGN_RIGHT, webView.getId());

                        if(null != closeBar) {
                            closeBar.setLayoutParams(lp);
                            // The close bar is at least one button tall, matching the
                            // closeButtonSize that was subtracted from h above.
                            closeBar.setMinimumHeight(closeButtonSize);
                        }
                    }
                } // !keyboardVisible

                // The new layout params are set before the parent measures, so they take effect in
                // this same pass.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };

        this.setContentView(this.container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.configureWindow();

        // Created last, after createWebView has already built the client that uses it.
        this.progressDialog = new SafeProgressDialog(context);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setMessage(JPConfig.localize("読み込み中\nしばらくお待ちください"));
        this.progressDialog.setCancelable(false);
        this.container.setGravity(Gravity.END | Gravity.BOTTOM);
        this.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hitting empty area of the dialog should close it
                PartialViewDialog.this.cancel();
            }
        });
    }

    public int closeButtonSize;

    /**
     * Builds closeBar, a dark strip holding a right-aligned image button that cancels the dialog.
     * closeButtonSize is 40 dp in pixels (80 at density 2.0), and onMeasure subtracts it from the
     * WebView height.
     */
    public final void createCloseButton() {
        int resId = this.getContext().getResources().getIdentifier("ralnevan_partialview_close", "drawable", this.getContext().getPackageName());
        ImageButton closeButton = new ImageButton(this.getContext());

        closeButtonSize = (int)(40 * this.getContext().getResources().getDisplayMetrics().density);

        closeButton.setImageResource(resId);

        closeButton.setClickable(true);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PartialViewDialog.this.cancel();
            }
        });
        closeButton.setPadding(0, 0, 0, 0);
        closeButton.setAdjustViewBounds(true);
        closeButton.setMaxHeight(closeButtonSize);
        closeButton.setMaxWidth(closeButtonSize);
        // Resource 0 removes the default button background, so only the image shows.
        closeButton.setBackgroundResource(0);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        this.closeBar = new LinearLayout(this.getContext());
        this.closeBar.setOnClickListener(new View.OnClickListener() {
            // Swallow clicks so they don't reach the container's click handler, which closes the dialog
            @Override
            public void onClick(View v) {}
        });

        this.closeBar.setGravity(Gravity.END);
        this.closeBar.addView(closeButton, lp);
        // Opaque dark gray, ARGB ff242424.
        this.closeBar.setBackgroundColor(0xff242424);
        this.closeBar.setPadding(0, 0, 0, 0);
    }

    public final void configureWindow() {
        // Keep the activity's fullscreen flag and dim what lies behind the dialog
        int flags = 0;
        if (null != getWindow() && null != getWindow().getAttributes()) {
        	// Keeps only the FLAG_FULLSCREEN bit from this dialog window's current flags.
        	flags = getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Passing the same value as flags and as mask turns those bits on and leaves every other
        // bit as it is.
        getWindow().setFlags(flags, flags);
        getWindow().getAttributes().dimAmount = 0.6f;
        // MATCH_PARENT makes the dialog window cover the screen; the visible drawer size comes
        // from the container's layout rules.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // Menu key events that Platform.isMenuKeyQuirk matches are consumed and go nowhere.
        if (Platform.isMenuKeyQuirk(event)) {
            return true;
        }

        if (key == KeyEvent.KEYCODE_BACK) {
            // Back acts on key release: it steps back in the WebView history if it can, and
            // otherwise cancels. The key press, and back when it is disabled or there is no
            // WebView, go to the default handling.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (backEnabled && null != this.webView) {
                    if (this.webView.canGoBack()) {
                        this.webView.goBack();
                    } else {
                        cancel();
                    }
                    return true;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void show() {
        // Dialog wraps the context it is given, so the base context is expected to be the
        // Activity; any other kind of context throws IllegalStateException.
        ContextWrapper contextWrapper = (ContextWrapper)getContext();
        Context ctx = contextWrapper.getBaseContext();
        if (ctx instanceof Activity) {
            Activity activity = (Activity)ctx;
            // A finishing activity gets cancel instead of a shown window.
            if (activity.isFinishing()) {
                cancel();
            } else {
                super.show();
            }
        } else {
            throw new IllegalStateException("Context type is not Activity");
        }
    }

    public void setBackEnabled(boolean enabled) {
        this.backEnabled = enabled;
    }

    // Subclasses create the WebView and its client.
    public void createWebView() {
        // The base version throws, so a PartialViewDialog built without an override fails inside
        // its own constructor.
        throw new NullPointerException();
    }

}
