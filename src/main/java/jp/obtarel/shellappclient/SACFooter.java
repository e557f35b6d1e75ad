/*
 * Footer element: SACHFBase's parsed attributes plus a public button list that the constructor
 * leaves empty.
 */
package jp.obtarel.shellappclient;

import java.util.ArrayList;
import java.util.Map;

public class SACFooter extends SACHFBase {
  public static final String FOOTER_TAG = "footer";
  public static final String TAG = SACFooter.class.getSimpleName();

  public ArrayList<SACButton> buttons;

  public SACFooter(Map<String, String> map, int wSize, int hSize) {
    super(map, wSize, hSize);
    buttons = new ArrayList<SACButton>();
  }
}
