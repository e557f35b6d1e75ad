package jp.obtarel.shellappclient;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

/**
 * Per-model settings, keyed on Build.MODEL. A model without its own entry gets the default entry.
 */
public class DeviceList {

	private static final String TAG = DeviceList.class.getSimpleName();

	public static class Entry {
		// The WebView game draws through the GPU unless the model is known to misbehave with it.
		public boolean hardwareAccelerationEnabled = true;
	}

	private static final Entry DEFAULT_ENTRY = new Entry();

	// Models that need other settings than the default are put here.
	private static final HashMap<String, Entry> sEntries = new HashMap<String, Entry>();

	private static Entry sEntry = DEFAULT_ENTRY;

	public static void initialize(Context context) {
		Entry entry = sEntries.get(Build.MODEL);
		sEntry = (entry != null) ? entry : DEFAULT_ENTRY;
		Log.v(TAG, "model " + Build.MODEL + ": hardwareAccelerationEnabled=" + sEntry.hardwareAccelerationEnabled);
	}

	public static Entry getEntry() {
		return sEntry;
	}
}
