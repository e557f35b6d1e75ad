/*
 * Builds a square button that opens the platform dashboard, with a notification badge image
 * stacked near its top right corner. A RelativeLayout holds both children. buttonSize sizes the
 * view itself through setGravity and sizes the badge through updateLayout. The constructor calls
 * setGravity while buttonSize is still 0, and setButtonSize only reruns updateLayout. So call
 * setButtonSize and then setGravity to give the view a real size.
 */
package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnevan.android.Platform;
import com.ralnevan.android.social.common.Service;

import app.jp.login.DashboardLauncher;

import sdk.LogUtils;

public class CommunityButton extends RelativeLayout {
  /**
   * Corner of the parent the view is pinned to; setGravity turns it into RelativeLayout alignment
   * rules.
   */
  public enum Gravity {
    TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT;
  }

  public final ImageButton button;
  public final ImageView badge;
  /**
   * Edge length in pixels, 0 until setButtonSize runs.
   */
  public int buttonSize;

  public CommunityButton(Context context) {
    super(context);
    button = new ImageButton(context);
    addView(button);
    badge = new ImageView(context);
    addView(badge);
    setGravity(Gravity.TOP_LEFT);
    hideBadge();

    try {
      Resources res = context.getResources();
      String pkgName = context.getPackageName();
      // If the lookup throws, the exception is logged and construction goes on without the badge
      // image.
      badge.setBackgroundResource(res.getIdentifier("ralnevan_notification_badge_n_community", "drawable", pkgName));
    } catch (Exception e) {
      LogUtils.logError("CommunityButton", "failed to find ralnevan_notification_badge_n_community.png");
    }

    button.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        ((DashboardLauncher) Platform.getInstance().controller).showDashboard(new Service.OnDialogComplete() {
          @Override
          public void onDismiss() {
          }
        }, true);
      }
    });
    updateLayout();
  }

  public void hideBadge() {
    badge.setVisibility(INVISIBLE);
  }

  public final void updateLayout() {
    button.setLayoutParams(new LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    // Example with buttonSize 100: the badge is 63 px square with a top offset of 5, and its left
    // margin is floor(100 - 63) - floor(5) = 32. Its right edge lands at 95, 5 px in from the
    // right, matching the top gap.
    int badgeSize = (int) Math.floor(this.buttonSize * 0.63);
    int badgeOffset = (int) Math.floor(this.buttonSize * 0.05);
    int badgeMargin = (int) (Math.floor(this.buttonSize - badgeSize) - Math.floor(buttonSize * 0.05));
    LayoutParams badgeLayoutParams = new LayoutParams(badgeSize, badgeSize);
    badgeLayoutParams.setMargins(badgeMargin, badgeOffset, 0, 0);
    badge.setLayoutParams(badgeLayoutParams);
  }

  public void setButtonSize(int buttonSize) {
    this.buttonSize = buttonSize;
    this.updateLayout();
  }

  public void setGravity(Gravity gravity) {
    // The view is sized from the current buttonSize, so this must follow setButtonSize; before
    // that the size is 0 by 0.
    LayoutParams layoutParams = new LayoutParams(this.buttonSize, this.buttonSize);
    switch (gravity) {
    case TOP_RIGHT:
      layoutParams.addRule(ALIGN_PARENT_RIGHT, TRUE);
      layoutParams.addRule(ALIGN_PARENT_TOP, TRUE);
      break;
    case BOTTOM_LEFT:
      layoutParams.addRule(ALIGN_PARENT_LEFT, TRUE);
      layoutParams.addRule(ALIGN_PARENT_BOTTOM, TRUE);
      break;
    case BOTTOM_RIGHT:
      layoutParams.addRule(ALIGN_PARENT_RIGHT, TRUE);
      layoutParams.addRule(ALIGN_PARENT_BOTTOM, TRUE);
      break;
    // TOP_LEFT is handled here.
    default:
      layoutParams.addRule(ALIGN_PARENT_LEFT, TRUE);
      layoutParams.addRule(ALIGN_PARENT_TOP, TRUE);
    }
    this.setLayoutParams(layoutParams);
  }
}
