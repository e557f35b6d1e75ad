/*
 * Adds the name, default flag and background image shared by SACHeader and SACFooter. The default
 * value is parsed with Boolean.valueOf, so only a case-insensitive "true" sets def.
 */
package jp.obtarel.shellappclient;

import android.text.TextUtils;

import java.util.Map;

public abstract class SACHFBase extends SACBase {
  private static final String NAME = "name";
  private static final String DEFAULT = "default";
  private static final String BACKGROUND = "background";

  public String name;
  public boolean def;
  public String background;

  public SACHFBase(Map<String, String> map, int wSize, int hSize) {
    super(map, wSize, hSize);

    // name確認
    name = map.get(SACHFBase.NAME);

    // default確認
    String sDefault = map.get(SACHFBase.DEFAULT);
    def = TextUtils.isEmpty(sDefault) ? false : Boolean.valueOf(sDefault);

    // background確認
    background = map.get(SACHFBase.BACKGROUND);
    // The background loses its last dot-suffix in the same way as button images, so "bar.png"
    // becomes "bar".
    if (background != null) {
      String[] parts = background.split("\\.");
      if (parts.length > 1) {
        int suffix = parts[parts.length -1].length() + 1;
        if (suffix < background.length()) {
          background = background.substring(0, background.length() - suffix);
        }
      }
    }

  }

}
