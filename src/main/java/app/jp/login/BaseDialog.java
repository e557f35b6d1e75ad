package app.jp.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.webview.LoadingSpinner;

/**
 * Dialog that draws a dimmed translucent backdrop around a white content box hosting a WebView, a
 * centered loading spinner and a close button over the box's top-right corner. The box size comes
 * from a small or large dp preset. The theme follows the parent activity's fullscreen flag. While
 * started, the dialog clears its own window's fullscreen flag and restores it on stop.
 * setupContent builds the views; setCancelable and setLoadingVisible only have a visible effect
 * after it has run.
 */
public class BaseDialog extends Dialog {
  /**
   * Each pair is width then height in dp for portrait; setupContent swaps them in landscape.
   */
  public static final float[] dialogSizeSmall = { 280f, 440f };
  public static final float[] dialogSizeLarge = { 560f, 880f };
  /**
   * The backdrop click listener reads this flag, so setCancelable controls both the backdrop and
   * the close button.
   */
  public boolean cancelable = false;
  /**
   * Records whether onStart removed FLAG_FULLSCREEN, so onStop restores it only in that case and
   * then resets the record.
   */
  public boolean fullscreenFlag = false;
  public RelativeLayout contentLayout;
  public ImageButton closeButton;
  public RelativeLayout outerLayout;
  /**
   * Resolved by resource name; getIdentifier returns 0 when no drawable has that name.
   */
  public final int closeIconRes;
  public final LoadingSpinner loadingView;

  /**
   * A context that is not an Activity, or one without a window, falls back to the fullscreen
   * translucent theme.
   */
  public static int getThemeForContext(Context context) {
    Activity parentActivity;
    try {
      parentActivity = (Activity)context;
    } catch (ClassCastException e) {
      Log.e("JPBaseDialog", "Received context is not a activity.", e);
      return android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
    }

    if (parentActivity.getWindow() == null) {
      Log.w("JPBaseDialog", "Parent activity is not visible.");
      return android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
    }

    boolean fullscreen = (parentActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;

    return fullscreen ?
        android.R.style.Theme_Translucent_NoTitleBar_Fullscreen :
        android.R.style.Theme_Translucent_NoTitleBar;
  }

  public BaseDialog(Context context) {
    super(context, getThemeForContext(context));
    // The drawable is looked up by name at runtime, so the app package must contain
    // "ralnevan_close_circle".
    this.closeIconRes = context.getResources().getIdentifier("ralnevan_close_circle", "drawable", context.getPackageName());
    this.loadingView = new LoadingSpinner(context, true);
    // Starts hidden; setLoadingVisible toggles it once setupContent has added it to the content
    // box.
    this.loadingView.setVisibility(View.INVISIBLE);
  }

  @Override
  public void onStart() {
    super.onStart();
    Window window = getWindow();
    if (window != null) {
      fullscreenFlag = (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
      if (this.fullscreenFlag) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    Window window = getWindow();
    if (window != null) {
      if (this.fullscreenFlag) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.fullscreenFlag = false;
      }
    }
  }

  @Override
  public void setCancelable(boolean cancel) {
    cancelable = cancel;
    // closeButton is null until setupContent runs. It is created visible, so the button is hidden
    // only when setCancelable(false) is called after setupContent.
    if (closeButton != null) {
      if (cancel) {
        closeButton.setVisibility(View.VISIBLE);
      } else {
        closeButton.setVisibility(View.INVISIBLE);
      }
    }
    setCanceledOnTouchOutside(cancel);
    super.setCancelable(cancel);
  }

  @Override
  public void show()
  {
    // Unwraps one level of the dialog's context. The base context has to be an Activity, otherwise
    // show throws.
    ContextWrapper contextWrapper = (ContextWrapper) getContext();
    Context baseContext = contextWrapper.getBaseContext();
    if (baseContext instanceof Activity) {
      Activity activity = (Activity) baseContext;
      // A finishing activity gets cancel instead of show, so any cancel listener still runs.
      if (activity.isFinishing()) {
        // NG
        cancel();
      } else {
        // OK
        super.show();
      }
    } else {
      throw new IllegalStateException("Context type is not Activity");
    }
  }

  public void setupContent(WebView webView, float[] dialogSize) {
    float scaleFactor;
    int width;
    int height;
    // On API 30 and newer, size is the window bounds minus system-bar insets and scale is
    // densityDpi/160. Older versions use the display metrics.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowMetrics windowMetrics = getWindow().getWindowManager().getCurrentWindowMetrics();
      Insets insetsWM = windowMetrics.getWindowInsets()
          .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
      Configuration configuration = getContext().getResources().getConfiguration();
      int insetsHeight = insetsWM.top + insetsWM.bottom;
      int insetsWidth = insetsWM.right + insetsWM.left;
      // For example, 480 dpi gives 480/160 = 3.0.
      scaleFactor = (float)configuration.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
      width = windowMetrics.getBounds().width() - insetsWidth;
      height = windowMetrics.getBounds().height() - insetsHeight;
    } else {
      Display display = getWindow().getWindowManager().getDefaultDisplay();
      DisplayMetrics dm = new DisplayMetrics();
      display.getMetrics(dm);
      scaleFactor = dm.density;
      width = dm.widthPixels;
      height = dm.heightPixels;
    }

    float dialogWidth;
    float dialogHeight;
    // A taller-than-wide area uses the preset as given; otherwise width and height are swapped.
    if (width < height) {
      dialogWidth = dialogSize[0];
      dialogHeight = dialogSize[1];
    } else {
      dialogWidth = dialogSize[1];
      dialogHeight = dialogSize[0];
    }

    // Scales dp to pixels, rounds, and adds 4 px. For example, 280 dp at scale 3.0 gives
    // 280*3+0.5+4 = 844.5, and the int cast makes it 844. Values of 0 or less pass through
    // unscaled.
    if (dialogWidth > 0) {
      dialogWidth = (dialogWidth * scaleFactor + 0.5f) + 4f;
    }
    if (dialogHeight > 0) {
      dialogHeight = (dialogHeight * scaleFactor + 0.5f) + 4f;
    }

    contentLayout = new RelativeLayout(getContext());
    contentLayout.setLayoutParams(new RelativeLayout.LayoutParams((int)dialogWidth, (int)dialogHeight));
    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFFFFFFFF, 0xFFFFFFFF});
    int borderWidth = 2;
    int cornerRadius = 4;
    gradientDrawable.setCornerRadius(cornerRadius);
    gradientDrawable.setStroke(borderWidth, 0xFFFFFFFF);
    contentLayout.setBackground(gradientDrawable);
    contentLayout.setId(1); // layout id must not be zero.

    outerLayout = new RelativeLayout(getContext());
    outerLayout.setGravity(Gravity.CENTER);
    outerLayout.setBackgroundColor(0x99000000); // Set Transparent only outer layout.
    outerLayout.addView(contentLayout);
    // Taps on the dim area close the dialog only when cancelable; otherwise they are swallowed.
    outerLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (cancelable) {
          cancel();
        }
        return;
      }
    });
    addContentView(outerLayout, new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.FILL_PARENT,
        RelativeLayout.LayoutParams.FILL_PARENT
        ));

    final ImageButton closeButton = new ImageButton(getContext());
    // Kept in the field so setCancelable can change its visibility later.
    this.closeButton = closeButton;
    closeButton.setImageResource(this.closeIconRes);
    closeButton.setAdjustViewBounds(true);
    // Caps the icon at 70 units of dpToPx, for example 140 px at density 3.0.
    closeButton.setMaxHeight(dpToPx(70));
    closeButton.setMaxWidth(dpToPx(70));
    closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    closeButton.setBackgroundResource(0);
    closeButton.setOnClickListener(new CloseClickListener(this));

    final RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    int offsetX = dpToPx(30);
    int offsetY = dpToPx(30);
    // These alignment rules refer to the content box's id, which is why that id is set to a
    // non-zero value.
    closeButtonParams.addRule(RelativeLayout.ALIGN_RIGHT, contentLayout.getId());
    closeButtonParams.addRule(RelativeLayout.ALIGN_TOP, contentLayout.getId());
    // Negative top and right margins push the button past the box's top-right corner, so it
    // overlaps the edge.
    closeButtonParams.setMargins(0, -offsetY, -offsetX, 0);
    outerLayout.addView(closeButton, closeButtonParams);

    final RelativeLayout.LayoutParams webviewLparam =
        new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.FILL_PARENT,
            RelativeLayout.LayoutParams.FILL_PARENT);
    int margin = 2;
    // The 2 px inset keeps the box's 2 px white stroke from being covered by the WebView.
    webviewLparam.setMargins(margin, margin, margin, margin);
    webView.setLayoutParams(webviewLparam);
    contentLayout.addView(webView);

    // For example, 40 at scale 3.0 gives a 120 px spinner.
    int loadingIconSize = (int)(40 * scaleFactor);
    final RelativeLayout.LayoutParams loadingParams = 
      new RelativeLayout.LayoutParams(loadingIconSize, loadingIconSize);
    loadingParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    loadingParams.addRule(RelativeLayout.CENTER_VERTICAL);
    loadingView.setLayoutParams(loadingParams);
    contentLayout.addView(loadingView);
  }

  /**
   * Uses density/1.5 rather than plain density. For example, density 3.0 turns 30 into 60 px, and
   * density 1.5 leaves 30 as 30.
   */
  public final int dpToPx(float dp) {
    float density;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        density = (float)getContext().getResources().getConfiguration().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    } else {
        density = getContext().getResources().getDisplayMetrics().density;
    }
    return (int) ((double) dp * (density / 1.5f));
  }
  /**
   * Has no visible effect until setupContent has added the spinner to the content box.
   */
  public void setLoadingVisible(boolean visible) {
    if (visible) {
      this.loadingView.setVisibility(View.VISIBLE);
    } else {
      this.loadingView.setVisibility(View.INVISIBLE);
    }
  }
}
