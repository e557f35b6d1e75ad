/*
 * Builds the activity's content view as a white frame that detects the soft keyboard, then lays a
 * web view and at most one named header bar and one named footer bar over it, all inflated by
 * SACInflater from the "shellapp" XML resource. initWebView must run before setFullScreen or a
 * keyboard-hidden event, because both read the web view's layout params. showHeader and showFooter
 * swap bars by tag name, and hideHeader and hideFooter remove them; all four do nothing while
 * full-screen mode is on. Full-screen changes and keyboard events toggle bar visibility and reset
 * the web view margins, restoring them from the copy saved in initWebView.
 */
package jp.obtarel.shellappclient;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class LayoutController
         implements SoftKeyboardDetectingFrameLayout.OnSoftKeyShownListener {

  public static final String TAG = "LayoutController";

  private Context mContext;
  private final ViewGroup mBase;
  private final SACInflater mInflater;

  private ViewGroup mCurrentHeader = null;
  private ViewGroup mCurrentFooter = null;
  private RalnevanWebView mWebView;
  /**
   * Copy of the web view margins taken in initWebView; the live params get zeroed in full screen
   * and while the keyboard is up, and this copy is what gets written back.
   */
  private MarginLayoutParams mWebViewInitialMargin;
  /**
   * While true, the show and hide calls for header and footer return at once, and a
   * keyboard-hidden event reapplies this mode.
   */
  private boolean mIsFullScreen;
  /**
   * Attached only to bars inflated after it is set, so bars already on screen keep the listener
   * they were given.
   */
  private OnClickListener mOnClickListener = null;

  public LayoutController(Context context) {

    mContext = context;
    mInflater = new SACInflater(mContext);
    // getIdentifier returns 0 when the package has no XML resource named shellapp; a failure here
    // is only printed and construction goes on.
    try {
      mInflater.initialize(mContext.getResources().getIdentifier("shellapp",
              "xml",mContext.getPackageName()));
    } catch (Exception e){
      e.printStackTrace();
    }
    SoftKeyboardDetectingFrameLayout newBase = new SoftKeyboardDetectingFrameLayout(mContext);
    // The base reports keyboard show and hide to onSoftKeyboardShown.
    newBase.setListener(this);
    newBase.setLayoutParams(new FrameLayout.LayoutParams(
            LayoutParams.FILL_PARENT,
            LayoutParams.FILL_PARENT));
    newBase.setBackgroundColor(Color.WHITE);
    mBase = newBase;
  }

  public View getContentView() {
    return mBase;
  }

  public void initWebView(Activity activity) {
    mWebView = mInflater.inflateWebView(activity);
    // A separate object is built from the live params, so later zeroing of the web view's margins
    // leaves this copy unchanged.
    mWebViewInitialMargin = new MarginLayoutParams((MarginLayoutParams)mWebView.getLayoutParams());
    // The web view is added first, so bars added later draw above it.
    mBase.addView(mWebView);
  }

  public RalnevanWebView getWebView() {
    return mWebView;
  }

  public final SACLayout getSACLayout() {
    return mInflater.getLayout();
  }

  public final SACSound getSACSound() {
    return mInflater.getSound();
  }

  public synchronized void hideHeader() {
    if (mIsFullScreen) {
      return;
    }
    if (mCurrentHeader == null) {
      return;
    }
    // The upward slide is started, then the header is set GONE, removed from the base and
    // forgotten, so the next showHeader counts as a fresh show and slides in.
    hideHeaderAnimation(mCurrentHeader);
    mCurrentHeader.setVisibility(View.GONE);
    mBase.removeView(mCurrentHeader);
    mCurrentHeader = null;
  }

  public synchronized void hideFooter() {
    if (mIsFullScreen) {
      return;
    }
    if (mCurrentFooter == null) {
      return;
    }
    hideFooterAnimation(mCurrentFooter);
    mCurrentFooter.setVisibility(View.GONE);
    mBase.removeView(mCurrentFooter);
    mCurrentFooter = null;
  }

  public synchronized void showHeader(String name) {
    if (mIsFullScreen) {
      return;
    }
    // The slide plays only when no header is present; replacing one header with another swaps it
    // with no animation.
    boolean applyAnimation = false;
    if (mCurrentHeader != null) {
      String tagName = (String)mCurrentHeader.getTag();
      if (tagName != null) {
        // Asking for the name already shown keeps the current bar instead of inflating it again.
        if (tagName.equals(name)) {
          return;
        }
      }
    } else {
      applyAnimation = true;
    }
    ViewGroup header = mInflater.inflateHeader(name);
    // An unknown name removes the current header rather than leaving an unrelated one on screen.
    if (header == null) {
      hideHeader();
      return;
    }
    header.setTag(name);
    setButtonClickListener(header);

    // The new bar is added before the old one is removed, so the bar area is never empty between
    // the two steps.
    mBase.addView(header);
    if (mCurrentHeader != null) {
      mCurrentHeader.setVisibility(View.GONE);
      mBase.removeView(mCurrentHeader);
    }
    mCurrentHeader = header;
    if (applyAnimation) {
      showHeaderAnimation(header);
    }
  }

  /**
   * Mirrors showHeader for the footer, keyed by the same tag-name check.
   */
  public synchronized void showFooter(String name) {
    if (mIsFullScreen) {
      return;
    }
    boolean applyAnimation = false;
    if (mCurrentFooter != null) {
      String tagName = (String)mCurrentFooter.getTag();
      if (tagName != null) {
        if (tagName.equals(name)) {
          return;
        }
      }
    } else {
      applyAnimation = true;
    }
    ViewGroup footer = mInflater.inflateFooter(name);
    if (footer == null) {
      hideFooter();
      return;
    }
    footer.setTag(name);
    setButtonClickListener(footer);

    mBase.addView(footer);
    if (mCurrentFooter != null) {
      mCurrentFooter.setVisibility(View.GONE);
      mBase.removeView(mCurrentFooter);
    }
    mCurrentFooter = footer;
    if (applyAnimation) {
      showFooterAnimation(footer);
    }
  }

  private void showHeaderAnimation (final ViewGroup vg) {
    final FrameLayout.LayoutParams lp =
        (FrameLayout.LayoutParams)vg.getLayoutParams();
    // The header starts one height plus top margin above its place, e.g. height 120 and topMargin
    // 10 slide it from -130 to 0.
    slide(vg, (lp.height + lp.topMargin) *-1, 0, true);
  }

  private void hideHeaderAnimation (final ViewGroup vg) {
    final FrameLayout.LayoutParams lp =
        (FrameLayout.LayoutParams)vg.getLayoutParams();
    slide(vg, 0, (lp.height + lp.topMargin) *-1, false);
  }

  private void showFooterAnimation (final ViewGroup vg) {
    final FrameLayout.LayoutParams lp =
        (FrameLayout.LayoutParams)vg.getLayoutParams();
    // The footer starts below its place by its height plus bottom margin, e.g. height 100 and
    // bottomMargin 0 move it from 100 up to 0.
    slide(vg, lp.height + lp.bottomMargin, 0, true);
  }

  private void hideFooterAnimation (final ViewGroup vg) {
    final FrameLayout.LayoutParams lp =
        (FrameLayout.LayoutParams)vg.getLayoutParams();
    slide(vg, 0, lp.height + lp.bottomMargin, false);
  }

  /**
   * A bar being shown stays INVISIBLE until the 500 ms slide ends and is then made VISIBLE;
   * fill-before applies the start offset at once, and with fill-after off the view ends back at
   * its layout position.
   */
  private void slide(final ViewGroup vg, int fromY, int toY, final boolean show) {

    if (show) {
      vg.setVisibility(View.INVISIBLE);
    }

    vg.setPadding(0, 0, 0, 0);

    TranslateAnimation translateAnimation =
        new TranslateAnimation(0f, 0f, fromY, toY);
    translateAnimation.setDuration(500);
    translateAnimation.setFillAfter(false);
    translateAnimation.setFillBefore(true);
    translateAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        if (show) {
          vg.setVisibility(View.VISIBLE);
        }
      }
    });
    vg.startAnimation(translateAnimation);
  }
  /**
   * Shows the first header whose def flag is set; with no such header or no layout, the current
   * header is left as it is.
   */
  public synchronized void showDefaultHeader() {
    SACLayout layout = mInflater.getLayout();
    if (layout != null) {
      for (SACHeader header : layout.headers) {
        if (header.def) {
          showHeader(header.name);
          break;
        }
      }
    }
  }

  public synchronized void showDefaultFooter() {
    SACLayout layout = mInflater.getLayout();
    if (layout != null) {
      for (SACFooter footer : layout.footers) {
        if (footer.def) {
          showFooter(footer.name);
          break;
        }
      }
    }
  }

  /**
   * Only direct ImageView children get the listener; views nested deeper inside the bar do not.
   */
  private void setButtonClickListener(ViewGroup parent) {
    int num = parent.getChildCount();
    for (int i=0; i<num; i++) {
      View v = parent.getChildAt(i);
      if (v !=null && (v instanceof ImageView)) {
        v.setOnClickListener(mOnClickListener);
      }
    }
  }

  public void setLayoutButtonOnClickListener(OnClickListener listener) {
    mOnClickListener = listener;
  }

  /**
   * Full screen zeroes the web view margins and hides the bars without removing them; leaving it
   * shows the same bars again and copies back the saved margins.
   */
  public void setFullScreen(boolean fullScreen) {
    mIsFullScreen = fullScreen;
    if (mIsFullScreen) {
      MarginLayoutParams webViewLayoutParams = (MarginLayoutParams)mWebView.getLayoutParams();
      webViewLayoutParams.leftMargin = 0;
      webViewLayoutParams.topMargin = 0;
      webViewLayoutParams.rightMargin = 0;
      webViewLayoutParams.bottomMargin = 0;
      mWebView.setLayoutParams(webViewLayoutParams);
      if (mCurrentHeader != null) {
        mCurrentHeader.setVisibility(View.GONE);
      }
      if (mCurrentFooter != null) {
        mCurrentFooter.setVisibility(View.GONE);
      }
    } else {
      if (mCurrentHeader != null) {
        mCurrentHeader.setVisibility(View.VISIBLE);
      }
      if (mCurrentFooter != null) {
        mCurrentFooter.setVisibility(View.VISIBLE);
      }
      MarginLayoutParams webViewLayoutParams = (MarginLayoutParams)mWebView.getLayoutParams();
      webViewLayoutParams.leftMargin = mWebViewInitialMargin.leftMargin;
      webViewLayoutParams.topMargin = mWebViewInitialMargin.topMargin;
      webViewLayoutParams.rightMargin = mWebViewInitialMargin.rightMargin;
      webViewLayoutParams.bottomMargin = mWebViewInitialMargin.bottomMargin;
      mWebView.setLayoutParams(webViewLayoutParams);
    }
  }

  @Override
  public void onSoftKeyboardShown(boolean isShow) {
    // With the keyboard up, the footer is hidden and the web view's bottom margin is zeroed; the
    // header is left as it is.
    if (isShow) {
      if (mCurrentFooter != null) {
        mCurrentFooter.setVisibility(View.GONE);
      }
      if (mWebView != null) {
        MarginLayoutParams webViewLayoutParams = (MarginLayoutParams)mWebView.getLayoutParams();
        webViewLayoutParams.bottomMargin = 0;
        mWebView.setLayoutParams(webViewLayoutParams);
      }
    } else {
      // Reapplying the current mode restores the footer and saved margins outside full screen, or
      // keeps everything zeroed inside it.
      setFullScreen(mIsFullScreen);
    }
  }
}
