/*
 * Holds the parsed layout model: one optional webview plus ordered header and footer lists. Also
 * converts design coordinates to device pixels.
 */
package jp.obtarel.shellappclient;

import java.util.ArrayList;

/**
 * 端末画面にあわせたレイアウトを提供するクラス
 */
public class SACLayout {
	
	// コンソールログ用のTag
	public final static String TAG = "SACLayout";

	// layout.xml 関連
	public final static String LAYOUT_TAG = "layout";	// layout.xml の layoutタグ
	/**
	 * getPix scales by screenWidth / 640 and rounds up: for example, 101 at width 480 gives
	 * ceil(75.75) = 76.
	 */
	public final static double BASE_WIDTH = 640;		// xml上の基準の幅

	public SACWebView               webview = null;
	public ArrayList<SACHeader>     headers = new ArrayList<SACHeader>();
	public ArrayList<SACFooter>     footers = new ArrayList<SACFooter>();

	private static int getPix(double pixel, double rate) {
		return (int) Math.ceil(pixel * rate);
	}
	/**
	 * A non-numeric string throws NumberFormatException.
	 */
	public static int getPix(String pixel, int screenWidth) {
		return SACLayout.getPix(Double.valueOf(pixel).doubleValue(),
				 				screenWidth / BASE_WIDTH);
	}
	public static int getPix(int pixel, int screenWidth) {
		return SACLayout.getPix(pixel,
	 							screenWidth / BASE_WIDTH);
	}
}
