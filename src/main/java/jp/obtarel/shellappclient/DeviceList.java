package jp.obtarel.shellappclient;

import android.content.Context;
import android.os.Build;

/**
 * Per-model settings; every model gets the default entry.
 */
public class DeviceList {

	private static final String TAG = DeviceList.class.getSimpleName();

	public static class Entry {
		// The WebView game draws through the GPU unless the model is known to misbehave with it.
		public boolean hardwareAccelerationEnabled = true;
	}

	/**
	 * One entry is shared by every caller, so a change made through getEntry affects them all.
	 */
	private static final Entry DEFAULT_ENTRY = new Entry();

	public static void initialize(Context context) {
		// Only logs; no per-model entry is chosen.
		Log.v(TAG, "model " + Build.MODEL + ": hardwareAccelerationEnabled=" + DEFAULT_ENTRY.hardwareAccelerationEnabled);
	}

	public static Entry getEntry() {
		return DEFAULT_ENTRY;
	}
}
