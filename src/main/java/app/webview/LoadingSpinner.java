/*
 * Large indeterminate spinner drawn on a rounded, vertically shaded, translucent background with
 * 2-pixel padding.
 */
package app.webview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.ProgressBar;

public class LoadingSpinner extends ProgressBar {
  public LoadingSpinner(Context context, boolean inverse) {
    // The third argument is a theme attribute, so inverse picks the theme's inverse large progress
    // style.
    super(context, null, inverse ? android.R.attr.progressBarStyleLargeInverse : android.R.attr.progressBarStyleLarge);
    GradientDrawable gradientDrawable =
        new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x66666666, 0x66999999});
    gradientDrawable.setCornerRadius(4.0f);
    setPadding(2, 2, 2, 2);
    applyBackground(gradientDrawable);
  }

  public final void applyBackground(Drawable drawable) {
    setBackground(drawable);
  }
}
