/*
 * Draws a currency balance button into an offscreen bitmap and shows that bitmap as the view's
 * background. initialize fixes the bounds, paints a "---" placeholder and calls update, which
 * fetches the balance through BalanceFactory and redraws on success. drawBalance lays out a design
 * grid 148 units wide, scaled into a centred 3:1 box, and carves it into coin and text areas with
 * splitHorizontally and splitVertically. While its window is visible, the button keeps itself in
 * BalanceController's button list. A click opens the bank UI and refreshes the balance when the UI
 * closes.
 */
package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.BalanceFactory;
import com.ralnevan.android.jp.BalanceFactory.BalanceLoader;
import com.ralnevan.android.jp.BalanceFactory.BalanceProvider;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service;

import app.jp.login.BalanceController;

public final class JPBalanceButton extends BalanceButton {

  /**
   * Decoded on the first draw and reused by later draws, together with coinSourceRect, which
   * covers the whole icon.
   */
  public Bitmap coinIcon = null;
  public Rect coinSourceRect = null;
  /**
   * Offscreen ARGB bitmap the size of bounds; drawBalance paints into it, so initialize must run
   * before any draw.
   */
  public Bitmap bitmap;
  public Rect bounds;
  /**
   * Cached once getCurrencyName reads a non-null value.
   */
  public String currencyName;

  public JPBalanceButton(Context context) {
    super(context);
  }

  public JPBalanceButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public JPBalanceButton(Context context, AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);
  }

  public static final int DEFAULT_VALUE = 0;

  @Override
  public Bitmap getImage() {
    return bitmap;
  }

  @Override
  public void initialize(Rect frame) {
    // The frame is copied, so later changes to the caller's Rect do not move the drawing.
    bounds = new Rect(frame);
    setFrame(bounds.left, bounds.top, bounds.right, bounds.bottom);
    this.setAlpha(229);
    bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Config.ARGB_8888);
    // The placeholder stays until update delivers a balance, and it remains if the fetch fails.
    drawBalance("---");
    update();
    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        // The balance may change in the bank UI, so it is fetched and redrawn when the UI is
        // dismissed.
        Service.showBankUi(new Service.OnDialogComplete() {
          public void onDismiss() {
            update();
          }
        });
      }
    });
  }

  @Override
  public void initialize(int width, int height) {
    bounds = new Rect(0, 0, width, height);
    setFrame(bounds.left, bounds.top, bounds.right, bounds.bottom);
    this.setAlpha(229);
    bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Config.ARGB_8888);
    drawBalance("---");
    update();
    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        Service.showBankUi(new Service.OnDialogComplete() {
          public void onDismiss() {
            update();
          }
        });
      }
    });
  }

  @Override
  public void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);

    // The contains check keeps the list free of duplicates when VISIBLE arrives more than once;
    // any other visibility value unregisters the button.
    if (visibility == VISIBLE) {
      BalanceController controller = BalanceController.getInstance();
      if (!controller.buttons.contains(this)) {
        controller.buttons.add(this);
      }
    } else {
      BalanceController.getInstance().buttons.remove(this);
    }
  }

  @Override
  public void update() {
    // The provider is cast to BalanceLoader to reach getBalance. On error only a log line is
    // written, so the last drawn text stays on screen.
    BalanceProvider provider = BalanceFactory.createBalanceProvider(this);
    ((BalanceLoader) provider).getBalance(new BalanceFactory.OnGetBalanceComplete() {
      @Override
      public void onError(com.ralnevan.android.Error error) {
        Log.e("JPBalanceButton", "getBalance error:" + error.toString());
      }

      @Override
      public void onSuccess(BalanceFactory.Balance balance) {
        drawBalance(Integer.toString(balance.balance));
      }
    });
  }

  public final void drawBalance(String balanceText) {
    // The background is dropped while the bitmap is redrawn, then set again at the end as a new
    // BitmapDrawable over it.
    setBackgroundDrawable(null);

    Canvas canvas = new Canvas(bitmap);
    // Width of the design grid; every size below is given in these units and scaled by
    // pathTransform.
    final int w = 148;
    RectF buttonPadding = new RectF();
    RectF labelPadding = new RectF();
    RectF coinPadding = new RectF();
    RectF numberPadding = new RectF();
    buttonPadding.left = 5;
    buttonPadding.right = 3;
    buttonPadding.top = 3;
    buttonPadding.bottom = 2;

    labelPadding.top = 3;
    labelPadding.right = 5;
    labelPadding.bottom = 1;

    coinPadding.bottom = 3;

    // The bitmap is reused between draws, so old pixels are cleared to fully transparent first.
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

    Rect pathRect = bounds;
    int rectHeight = pathRect.height();
    int rectWidth = pathRect.width();
    int height = rectHeight;
    // keep a 3:1 aspect ratio inside the available bounds
    int width = rectHeight * 3;
    // Example: bounds of 300x60 give width 180 and height 60, centred at left 60. Bounds of
    // 150x100 are too narrow for width 300, so the box becomes 150 by 50, centred at top 25.
    if (width > rectWidth) {
      width = rectWidth;
      height = width / 3;
    }
    Rect newRect = new Rect();
    newRect.top = (rectHeight - height) / 2;
    newRect.left = (rectWidth - width) / 2;
    newRect.bottom = newRect.top + height;
    newRect.right = newRect.left + width;

    pathRect = newRect;

    // For the 180-wide box above, pathTransform is 180 / 148, about 1.22, so the 85-unit container
    // becomes about 103 px.
    final float pathTransform = pathRect.width() / (float) w;

    buttonPadding.top *= pathTransform;
    buttonPadding.left *= pathTransform;
    buttonPadding.bottom *= pathTransform;
    buttonPadding.right *= pathTransform;

    final float containerWidth = 85.f * pathTransform;
    final float containerHeight = 40.f * pathTransform;
    final float coinSize = 42.f * pathTransform;
    final float labelSize = 11.f * pathTransform;
    final float labelToNumberSpace = 15.f * pathTransform;

    labelPadding.top *= pathTransform;
    labelPadding.left *= pathTransform;
    labelPadding.bottom *= pathTransform;
    labelPadding.right *= pathTransform;

    coinPadding.top *= pathTransform;
    coinPadding.left *= pathTransform;
    coinPadding.bottom *= pathTransform;
    coinPadding.right *= pathTransform;

    final float numberSize = 18.f * pathTransform;

    numberPadding.top *= pathTransform;
    numberPadding.left *= pathTransform;
    numberPadding.bottom *= pathTransform;
    numberPadding.right *= pathTransform;

    final float cornerRadius = 6.f * pathTransform;
    final int strokeWidth = (int) (2.f * pathTransform);

    {
      Rect r = pathRect;

      // split[0] is the leading text column (left padding, container width, right padding);
      // split[1], the rest to its right, holds the coin.
      Rect[] split = splitHorizontally
                      (r, (int) Math.floor(buttonPadding.left
                                           + containerWidth + buttonPadding.right));
      Rect container = split[1];

      // This split and the three below trim the text column's right padding, its height, its left
      // padding and its top padding, in that order, leaving containerHead.
      split = splitHorizontally(split[0], (int) Math.floor(buttonPadding.left + containerWidth));

      split = splitVertically(split[0], (int) Math.floor(buttonPadding.top + containerHeight));

      split = splitHorizontally(split[0], (int) Math.floor(buttonPadding.left));

      split = splitVertically(split[1], (int) Math.floor(buttonPadding.top));

      Rect containerHead = split[1];

      // Within the coin area this takes coinSize columns, then coinSize rows below the label's top
      // padding, giving the icon's target rect.
      split = splitHorizontally(container, (int) Math.floor(coinSize));

      split = splitVertically(split[0], (int) Math.floor(labelPadding.top + coinSize));

      split = splitVertically(split[0], (int) Math.floor(labelPadding.top));

      Rect coinImage = split[1];

      // The top part, labelToNumberSpace plus the coin's bottom padding, holds the label;
      // everything below it holds the number.
      split = splitVertically(containerHead, (int) Math.floor(labelToNumberSpace
                               + coinPadding.bottom));

      Rect number = split[1];
      Rect labelContainer = split[0];

      split = splitVertically(labelContainer, (int) Math.floor(labelToNumberSpace));
      labelContainer = split[0];

      applyPaintColor(Color.BLACK);
      applyPaintColor(Color.RED);
      applyPaintColor(Color.BLUE);
      applyPaintColor(0xFFFF6600);
      applyPaintColor(0xFFFFCC00);

      r = bounds;
      canvas.drawARGB(0, 0, 0, 0);

      // 背景
      GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{0xFF2359AF, 0xFF1D3760});
      bg.setCornerRadius(cornerRadius);
      bg.setStroke(strokeWidth, 0xFF000A15);
      // The background fills all of bounds, not only the 3:1 box.
      bg.setBounds(r);
      bg.setAlpha(229);
      bg.draw(canvas);

      // COINマーク
      if (coinIcon == null) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Google Market builds use a different icon drawable; both are looked up by name at
        // runtime.
        if (Platform.isGoogleMarket()) {
          Resources res = ActivityStorage.getInstance().defaultActivity.getResources();
          int resourceId = Platform.getInstance().getResourceId("ralnevan_gc_icon", "drawable");
          coinIcon = BitmapFactory.decodeResource(res, resourceId, options);
        } else {
          Resources res = ActivityStorage.getInstance().defaultActivity.getResources();
          int resourceId = Platform.getInstance().getResourceId("ralnevan_coin_white", "drawable");
          coinIcon = BitmapFactory.decodeResource(res, resourceId, options);
        }
        coinSourceRect = new Rect(0, 0, coinIcon.getWidth(), coinIcon.getHeight());
      }
      Paint coinPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
      // The whole icon is scaled into coinImage, with filtering for smoother scaling.
      canvas.drawBitmap(coinIcon, coinSourceRect, coinImage, coinPaint);

      // ラベル
      String currencyName = getCurrencyName();
      Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
      labelPaint.setColor(Color.WHITE);
      labelPaint.setTextSize((int) labelSize);
      Typeface labelTypeface = Typeface.create("DroidSansJapanese", Typeface.NORMAL);
      labelPaint.setTypeface(labelTypeface);
      Paint.FontMetricsInt labelFmi = labelPaint.getFontMetricsInt();

      // Subtracting the font bottom places the descenders on the container's bottom edge. Without
      // a name yet, the label is left out until a later draw.
      if (currencyName != null) {
        canvas.drawText(currencyName, labelContainer.left, labelContainer.bottom
                        - labelFmi.bottom, labelPaint);
      }

      // 値
      Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
      numberPaint.setColor(0xFFF7DA10);
      numberPaint.setTextSize((int) numberSize);
      Typeface typefaceBold = Typeface.create("DroidSans-Bold", Typeface.BOLD);
      numberPaint.setTypeface(typefaceBold);
      Paint.FontMetricsInt numberFmi = numberPaint.getFontMetricsInt();

      // FontMetricsInt.top is negative, so subtracting it moves the baseline down until the
      // tallest glyphs start at number.top.
      canvas.drawText(balanceText, number.left, number.top - numberFmi.top, numberPaint);
    }

    BitmapDrawable d = new BitmapDrawable(ActivityStorage.getInstance().defaultActivity
                                    .getResources(), bitmap);
    setBackgroundDrawable(d);
  }

  /**
   * Returns the cached name if there is one, otherwise reads vcName from LoginController. An
   * SDKException is logged and null is returned, so the next draw tries again.
   */
  private String getCurrencyName() {
    if (currencyName != null) {
      return currencyName;
    }
    try {
      currencyName = (LoginController.getInstance()).vcName;
    } catch (SDKException e) {
      Log.e("JPBalanceButton", "Ralnevan is not initialized.");
    }
    return currencyName;
  }

  public final void applyPaintColor(int color) {
    Paint paint = new Paint();
    paint.setColor(color);
    paint.setAlpha(0x33);
  }

  /**
   * Returns two copies of rect stacked vertically. For height >= 0, element 0 is the top height
   * rows and element 1 the rows below. For a negative height, element 0 is the bottom -height rows
   * and element 1 the rows above. Example with top 0 and bottom 100: 30 gives {0-30, 30-100}, and
   * -30 gives {70-100, 0-70}.
   */
  public final Rect[] splitVertically(Rect rect, int height) {
    Rect head = new Rect(rect);
    Rect foot = new Rect(rect);
    if (height < 0) {
      foot.bottom = foot.top + -height;
      head.bottom += height;
      foot.offset(0, head.height());
    } else {
      foot.bottom = foot.top + height;
      head.offset(0, height);
      head.bottom += -height;
    }
    return new Rect[]{foot, head};
  }

  /**
   * Same as splitVertically along the x axis. With left 0 and right 100, 30 gives {0-30, 30-100},
   * and -30 gives {70-100, 0-70}, so element 0 is always the strip of the requested width.
   */
  public final Rect[] splitHorizontally(Rect rect, int width) {
    Rect left = new Rect(rect);
    Rect right = new Rect(rect);
    if (width < 0) {
      right.right = right.left + -width;
      left.right += width;
      right.offset(left.width(), 0);
    } else {
      right.right = right.left + width;
      left.offset(width, 0);
      left.right += -width;
    }
    return new Rect[]{right, left};
  }
}
