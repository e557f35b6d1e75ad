/*
 * Header element: SACHFBase's parsed attributes plus a public button list that the constructor
 * leaves empty.
 */
package jp.obtarel.shellappclient;

import java.util.ArrayList;
import java.util.Map;

public class SACHeader extends SACHFBase {
  public static final String HEADER_TAG = "header";
  public static final String TAG = SACHeader.class.getSimpleName();

  public ArrayList<SACButton> buttons;

  public SACHeader(Map<String, String> map, int wSize, int hSize) {
    super(map, wSize, hSize);
    buttons = new ArrayList<SACButton>();
  }
}
