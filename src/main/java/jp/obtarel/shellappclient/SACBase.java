/*
 * Reads the top, left, width, height and bottom attributes of a layout element from a string map
 * into pixel fields, converting each through SACLayout.getPix with wSize; a missing or empty
 * attribute becomes 0. It then moves top or left back one pixel when the element would run past
 * hSize or wSize.
 */
package jp.obtarel.shellappclient;

import android.text.TextUtils;

import java.util.Map;

public abstract class SACBase {
  private static final String TOP = "top";
  private static final String LEFT = "left";
  private static final String WIDTH = "width";
  private static final String HEIGHT = "height";
  private static final String BOTTOM = "bottom";

  public int top;
  public int left;
  public int width;
  public int height;
  public int bottom;

  public SACBase(Map<String, String> map, int wSize, int hSize) {
    String sTop = map.get(SACBase.TOP);
    String sLeft = map.get(SACBase.LEFT);
    String sWidth = map.get(SACBase.WIDTH);
    String sHeight = map.get(SACBase.HEIGHT);
    String sBottom = map.get(SACBase.BOTTOM);

    // topの確認
    top = (TextUtils.isEmpty(sTop)) ? 0 : SACLayout.getPix(sTop, wSize);
    // leftの確認
    left = (TextUtils.isEmpty(sLeft)) ? 0 : SACLayout.getPix(sLeft, wSize);
    // widthの確認
    width = (TextUtils.isEmpty(sWidth)) ? 0 : SACLayout.getPix(sWidth, wSize);
    // heightの確認
    height = (TextUtils.isEmpty(sHeight)) ? 0 : SACLayout.getPix(sHeight, wSize);
    // bottomの確認
    bottom = (TextUtils.isEmpty(sBottom)) ? 0 : SACLayout.getPix(sBottom, wSize);

    // top + heightが画面に収まるように調整
    if (top + height > hSize) {
      // The shift is one pixel whatever the overflow: with hSize 100, top 50 and height 51, top
      // becomes 49.
      top -= 1;
    }

    // left + widthが画面に収まるように調整
    if (left + width > wSize) {
      left -= 1;
    }
  }

}
