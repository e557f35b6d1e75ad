/*
 * Turns a string map of web view settings into pixel margins, a scaling flag, a back-key flag and
 * the view's width and height inside a parent of known size; the size is derived only after all
 * four margins are resolved.
 */
package jp.obtarel.shellappclient;

import android.text.TextUtils;

import java.util.Map;

public class SACWebView {

	public static final String TAG = "SACWebView";
	public static final String WEBVIEW_TAG = "webview";

    public boolean scalesToFit;
    public int width;
    public int height;
    public int top;
    public int left;
    public int bottom;
    public int right;
    public boolean backkeyToExit;
	
	final static private String SCALESTOFIT = "scalesToFit";
    final static private String TOP = "top";
    final static private String LEFT = "left";
    final static private String BOTTOM = "bottom";
    final static private String RIGHT = "right";
    final static private String BACKKEYTOEXIT = "backkeyToExit";

	public SACWebView(Map<String, String> map, int parentWidth,
			int parentHeight) {
		String top_ = map.get(TOP);
		String left_ = map.get(LEFT);
		String bottom_ = map.get(BOTTOM);
		String right_ = map.get(RIGHT);
		String scalesToFit_ = map.get(SCALESTOFIT);
        String backkeyToExit_ = map.get(BACKKEYTOEXIT);

		// A missing or empty key leaves the margin at 0; otherwise SACLayout.getPix converts it,
		// with all four margins, top and bottom included, scaled against parentWidth.
		top = TextUtils.isEmpty(top_) ? 0 : SACLayout.getPix(top_, parentWidth);
		left = TextUtils.isEmpty(left_) ? 0 : SACLayout.getPix(left_,
				parentWidth);
		bottom = TextUtils.isEmpty(bottom_) ? 0 : SACLayout.getPix(bottom_,
				parentWidth);
		right = TextUtils.isEmpty(right_) ? 0 : SACLayout.getPix(right_,
				parentWidth);
		// Boolean.valueOf yields true only for "true" in any letter case; any other text gives
		// false.
		scalesToFit = TextUtils.isEmpty(scalesToFit_) ? false : Boolean.valueOf(scalesToFit_);
        backkeyToExit = TextUtils.isEmpty(backkeyToExit_) ? false : Boolean.valueOf(backkeyToExit_);

		// For example, parent 1000x800 with left 10 and right 20 gives width 970; nothing clamps
		// the result at zero.
		width = parentWidth - right - left;
		height = parentHeight - top - bottom;
	}
}
