/*
 * Builds a button from the attribute map on top of SACBase's position fields. The normal and over
 * image names lose their last dot-suffix, the sound effect name goes through
 * Utils.stripExtensionFromFileName, and both href values are kept as given, possibly null.
 */
package jp.obtarel.shellappclient;

import java.util.Map;

public class SACButton extends SACBase {
  private static final String NORMAL = "normal";
  private static final String OVER = "over";
  private static final String HREF = "href";
  private static final String HREF_SANDBOX = "hrefSandbox";
  private static final String SOUNDEFFECT = "soundeffect";

  public static final String BUTTON_TAG = "button";
  public static final String TAG = SACButton.class.getSimpleName();

  public String normal;
  public String over;
  public String href;
  public String hrefSandbox;
  public String soundeffect;

  public SACButton(Map<String, String> map, int wSize, int hSize) {
    super(map, wSize, hSize);

    // normalの確認
    normal = map.get(SACButton.NORMAL);
    if (normal != null) {
      String[] parts = normal.split("\\.");
      if (parts.length > 1) {
        // suffix is the final segment's length plus its dot: "btn.on.png" gives 4 and becomes
        // "btn.on". ".png" stays unchanged because suffix equals its length, and "btn" has no dot
        // to strip.
        int suffix = parts[parts.length -1].length() + 1;
        if (suffix < normal.length()) {
          normal = normal.substring(0, normal.length() - suffix);
        }
      }
    }

    // overの確認
    over = map.get(SACButton.OVER);
    if (over != null) {
      String[] parts = over.split("\\.");
      if (parts.length > 1) {
        int suffix = parts[parts.length -1].length() + 1;
        if (suffix < over.length()) {
          over = over.substring(0, over.length() - suffix);
        }
      }
    }

    // soundの確認
    soundeffect = map.get(SACButton.SOUNDEFFECT);
    if (soundeffect != null) {
      soundeffect = Utils.stripExtensionFromFileName(soundeffect);
    }

    // hrefの確認
    href = map.get(SACButton.HREF);
    // hrefSandboxの確認
    hrefSandbox = map.get(SACButton.HREF_SANDBOX);
  }
}
