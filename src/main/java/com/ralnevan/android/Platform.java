/*
 * Holds SDK-wide state reached through a static instance field: app and device identity, version
 * data, market code, login mode and per-activity listener sets. PlatformInitializer fills these in
 * and finally sets ready. The static helpers read assets through a context: loadConfigMap turns
 * the named string elements of an XML asset into a map, and getFcmSenderId uses that map and falls
 * back to the stored server mode. getPersistentUuid caches one device UUID in PersistentUuid and
 * reads or writes it through shared preferences. openDashboardUrl needs controller to be a
 * DashboardLauncher and ServerConfig to hold a JpServerConfig.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;

import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;

import app.jp.login.DashboardLauncher;
import app.jp.login.DialogResultListener;
import app.jp.login.JpServerConfig;
import sdk.PersistentUuid;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The interface between the application host and the platform in question.
 */
public class Platform {
	// Member variables
	public Activity activity;
	/**
	 * Set to a DashboardLauncher during initialization; openDashboardUrl casts it back to that
	 * type.
	 */
	public ControllerHandle controller;
	/**
	 * Keyed by activity. getListeners reads only the default activity's set, while
	 * notifySplashComplete walks every set. Null until initialization creates it.
	 */
	public HashMap<Activity, Set<Ralnevan.PlatformListener>> listenersByActivity;

	public String uuid;
	public String carrierName;
	public int versionCode;
	public String versionName;
	public String deviceId;
	public String telephonyId;
	public String appId;
	public String hashKey;
	/**
	 * 0 means online, 1 means playable without login; set from ralnevan_config.xml during
	 * initialization.
	 */
	public int loginMode = 0;// 0 : online 1 : playable without login
	public Ralnevan.MarketCode marketCode = Ralnevan.MarketCode.RALNEVAN;
	public Ralnevan.InAppBillingListener inAppBillingListener;
	/**
	 * Set true at the start of initialization and checked by getListeners; ready, by contrast,
	 * stays false until initialization ends.
	 */
	public boolean initStarted = false;
	public boolean ready;
	public static Platform instance;

	public static boolean isCreated() {
		return instance != null;
	}

	/**
	 * Returns null rather than throwing when no instance exists; the warning logs a new exception
	 * only to record the caller's stack.
	 */
	public static Platform getInstance() {
		if (instance == null) {
			Log.w("Platform", "Platform's instance is not created yet.",
					new IllegalStateException());
		}
		return instance;
	}

	/**
	 * Looks up the name and type in the default activity's package. The lookup yields 0 when
	 * nothing matches, and that 0 is returned after a warning.
	 */
	public final int getResourceId(final String name, final String type) {
		final int resId;
		final Activity defaultActivity = ActivityStorage.getInstance().defaultActivity;
		resId = defaultActivity.getResources().getIdentifier(name, type,
				defaultActivity.getPackageName());
		if (resId == 0) {
			Log.w("Platform", "Could not found resource id for " + name + ":" + type + ":"
					+ defaultActivity.getPackageName());
		}
		return resId;
	}

	public String getAppId() {
		return appId;
	}

	public Ralnevan.MarketCode getMarketCode() {
		return marketCode;
	}

	/**
	 * Static, so it reads the market code through getInstance and depends on instance being set.
	 */
	public static boolean isGoogleMarket() {
		return Platform.getInstance().marketCode == Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET;
	}

	public void notifySplashComplete() {
		for (Set<Ralnevan.PlatformListener> listenerSet : listenersByActivity.values()) {
			for (Ralnevan.PlatformListener listener : listenerSet) {
				listener.onSplashComplete();
			}
		}
	}

	/**
	 * Resolves once per process. A UUID already cached in PersistentUuid is returned as is.
	 * Otherwise the stored JSON's "uuid" value is parsed, and if that value is missing, empty or
	 * malformed, a random UUID is made and written back. The result is cached even when writing
	 * fails, so later calls in the process agree.
	 */
	public String getPersistentUuid(Context context) {
		PersistentUuid persistentUuid = PersistentUuid.instance;
		if (persistentUuid.uuid == null) {
			UUID storedUuid = null;
			try {
				JSONObject stored = persistentUuid.readStoredData(context);
				if (stored != null) {
					String value = stored.optString("uuid", "");
					if (!value.isEmpty()) {
						storedUuid = UUID.fromString(value);
					}
				}
			} catch (JSONException e) {
				Log.w("PersistentUUID", "Could not read valid data.");
			} catch (Exception e) {
				// a new UUID is generated below
			}
			// Reached when nothing was stored or parsing failed, for example on a value that
			// UUID.fromString rejects.
			if (storedUuid == null) {
				storedUuid = UUID.randomUUID();
				JSONObject data = new JSONObject();
				try {
					data.put("uuid", storedUuid.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// With a null context the new UUID lives only in memory, and a later process may
				// generate a different one.
				if (context != null) {
					try {
						SharedPreferences.Editor editor = context.getSharedPreferences(
								"com.ralnevan.android.utils.persistentuuid", Context.MODE_PRIVATE).edit();
						editor.putString("com.ralnevan.android.utils.persistentuuid.uuid", data.toString());
						editor.apply();
					} catch (Exception e) {
						Log.w("PersistentUUID", "Could not write UUID to the shared preference.", e);
					}
				}
			}
			persistentUuid.uuid = storedUuid;
		}
		return persistentUuid.uuid.toString();
	}

	public static String getCpuAbi() {
		return Build.CPU_ABI;
	}

	/**
	 * Returns a fresh copy, so callers can iterate while the stored set changes. The copy is empty
	 * when initialization has not started or the default activity has no set.
	 */
	public synchronized Set<Ralnevan.PlatformListener> getListeners() {

		Set<Ralnevan.PlatformListener> listeners = null;
		if (initStarted) {
			listeners = listenersByActivity.get(ActivityStorage.getInstance().defaultActivity);

			if (listeners == null) {
				Log.w("Platform", "Please setup login listener.");
			}
		} else {
			Log.w("Platform", "Please initialize Ralnevan.");
		}
		Set<Ralnevan.PlatformListener> copy = new HashSet<>();
		if (listeners != null) {
			copy.addAll(listeners);
		}
		return copy;
	}

	/**
	 * Show the Ralnevan dashboard at the specified url.
	 *
	 * @see RalnevanDashboardActivity
	 */
	public void openDashboardUrl(final String url, final Service.OnDialogComplete complete)
			throws SDKException {

		final DashboardLauncher launcher = (DashboardLauncher) controller;
		// A random request id pairs this launch with the DialogResultListener built from it.
		String requestId = UUID.randomUUID().toString();
		DialogResultListener listener = new DialogResultListener(launcher, requestId, complete);
		
		final String dashboardUrl = ((JpServerConfig) ServerConfig.getInstance()).baseUrl
				+ "/_u?" + "u=" + url;
		
		RalnevanDashboardActivity.launch(requestId, dashboardUrl, null, listener);		
	}

	/**
	 * Loads the given asset file and returns a HashMap containing key/value
	 * pairs in the string nodes.
	 */
	public static Map<String, String> loadConfigMap(final Context context, final String fileName) {
		final XmlPullParser parser = Xml.newPullParser();
		// Returns null, not an empty map, when the context, resources or assets are absent, the
		// file can't be opened or the parser rejects the input, so callers must check for null.
		if (null == context || null == context.getResources()
				|| null == context.getResources().getAssets()) {
			return null;
		}
		final AssetManager am = context.getResources().getAssets();
		InputStream stream = null;
		try {
			stream = am.open(fileName);
		} catch (IOException e) {
			return null;
		}

		InputStreamReader reader = new InputStreamReader(stream);
		try {
			parser.setInput(reader);
		} catch (XmlPullParserException e) {
			return null;
		}

		try {
			final HashMap<String, String> output = new HashMap<>();
			int eventType = parser.getEventType();
			String nodeName = "";
			String valName = "";
			boolean firstOutputDepthSet = false;
			int firstOutputDepth = 0;
			// Only text directly inside a string element with a name attribute is stored, keyed by
			// that name: for <string name="k">v</string> the text event has the start tag's depth,
			// so k maps to v. A later duplicate name overwrites an earlier one, and a blank name
			// is skipped.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					nodeName = parser.getName();
					if (nodeName.equals("string")) {
						// Reassigned even when the attribute is absent, so the text of an unnamed
						// string element is never stored under an earlier name.
						valName = parser.getAttributeValue(null, "name");
						if (valName != null) {
							firstOutputDepth = parser.getDepth();
							firstOutputDepthSet = true;
						}
					}
					break;
				case XmlPullParser.TEXT:
					String value = parser.getText();
					if (firstOutputDepthSet && parser.getDepth() == firstOutputDepth) {
						if (valName != null && valName.trim().length() != 0) {
							output.put(valName, value);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// Once the named string element ends, later text is not its own.
					if (parser.getDepth() == firstOutputDepth) {
						firstOutputDepthSet = false;
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
			return output;
		} catch (Exception e) {
			// An error partway through discards everything read so far, and the method falls
			// through to return null.
			Log.e("Platform", "File parse error:" + fileName, e);
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				// Nothing more to release.
			}
		}
		return null;
	}

	/**
	 * Checks for the SC-03D quirk: a menu key event with the
	 * FLAG_LONG_PRESS flag set.
	 *
	 * @return true if this is the quirk.
	 */
	public static boolean isMenuKeyQuirk(KeyEvent event) {
		// Applies only to that exact model string; on every other model it returns false.
		return (Build.MODEL.equals("SC-03D") && event.getKeyCode() == KeyEvent.KEYCODE_MENU && ((event
				.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0));
	}

	/**
	 * Retrieves the FCM sender ID from ralnevan_config.xml if it's provided, or
	 * retrieves it from the server mode.
	 */
	public static String getFcmSenderId(Context context) {
		final String FCM_SENDER_ID_PRODUCTION = "YOUR_FCM_SENDER_ID_PRODUCTION";
		final String FCM_SENDER_ID_SANDBOX = "YOUR_FCM_SENDER_ID_SANDBOX";
		final String FCM_SENDER_ID_RESERVED_0 = "YOUR_FCM_SENDER_ID_RESERVED_0";
		final String FCM_SENDER_ID_RESERVED_4 = "YOUR_FCM_SENDER_ID_RESERVED_4";
		String fcmSenderId;

		// Try to obtain the FCM sender ID from ralnevan_config.xml.
		final Map<String, String> ralnevanConfigMap = Platform.loadConfigMap(context,
				"ralnevan_config.xml");
		// A value in ralnevan_config.xml takes precedence even when empty, because only the key's
		// presence is checked.
		if (ralnevanConfigMap != null && ralnevanConfigMap.containsKey("fcm_sender_id")) {
			fcmSenderId = ralnevanConfigMap.get("fcm_sender_id");
		} else {
			// Last resort, obtain it from the server mode.
			final Ralnevan.ServerMode serverMode = Ralnevan.ServerMode
					.fromInt(context
							.getSharedPreferences("com.dena.servermode", Context.MODE_PRIVATE)
							.getInt("RALNEVAN_SERVERMODE",
									Ralnevan.ServerMode.PRODUCTION.toInt()));
			// The mode is the value PlatformInitializer saves under RALNEVAN_SERVERMODE, with
			// PRODUCTION when nothing was saved; a mode without a case here gives an empty string.
			switch (serverMode) {
			case RESERVED0:
				fcmSenderId = FCM_SENDER_ID_RESERVED_0;
				break;
			case RESERVED4:
				fcmSenderId = FCM_SENDER_ID_RESERVED_4;
				break;
			case PRODUCTION:
				fcmSenderId = FCM_SENDER_ID_PRODUCTION;
				break;
			case SANDBOX:
				fcmSenderId = FCM_SENDER_ID_SANDBOX;
				break;
			default:
				fcmSenderId = "";
				break;
			}
		}

		return fcmSenderId;
	}

	/**
	 * Has no members; users cast it to the concrete controller, as openDashboardUrl does.
	 */
	public interface ControllerHandle {
	}
}
