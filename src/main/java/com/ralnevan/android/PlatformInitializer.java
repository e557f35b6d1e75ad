/*
 * Performs SDK setup when run. It fills the shared Platform with app, device, version, market and
 * login-mode data and installs the global singletons: server config, session state, billing,
 * login, confirm-dialog and web-dialog controllers. It then optionally shows a splash screen, sets
 * ready and counts down initLatch so that a waiting thread can go on. It reads ActivityStorage's
 * default activity and Platform.getInstance(), so both must be set before it runs. The server mode
 * is also saved to shared preferences, where Platform.getFcmSenderId reads it later.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnevan.android.iab.RalnevanBillingLifecycle;
import com.ralnevan.android.jp.JPLoginController;

import app.jp.login.BalanceController;
import app.jp.login.DashboardLauncher;
import app.jp.login.DialogController;
import app.jp.login.JPConfig;
import app.jp.login.JpServerConfig;
import app.web.MessageBuilder;
import app.web.SessionState;
import sdk.CryptoUtils;
import sdk.SdkConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlatformInitializer implements Runnable {
	/**
	 * Counted down only as the last step of run, after ready is set true.
	 */
	public final CountDownLatch initLatch;
	public final Activity activity;
	public final String appId;
	public final Ralnevan.Region region;
	public final Ralnevan.ServerMode serverMode;
	public final String clientKey;
	public final String secret;
	public final boolean showSplash;
	public final Platform platform;

	public PlatformInitializer(final Platform platform, final Activity activity, final String appId,
			final Ralnevan.Region region, final Ralnevan.ServerMode serverMode, final String clientKey,
			final String secret, final boolean showSplash, final CountDownLatch initLatch) {
		this.platform = platform;
		this.activity = activity;
		this.appId = appId;
		this.region = region;
		this.serverMode = serverMode;
		this.clientKey = clientKey;
		this.secret = secret;
		this.showSplash = showSplash;
		this.initLatch = initLatch;
	}

	@Override
	public void run() {
		// Setup Members. Set the initialization state.
		platform.activity = activity;
		platform.appId = appId;
		// Set first, so getListeners stops warning once setup is under way, even though ready
		// stays false until the end.
		platform.initStarted = true;

		// Only JP gets a JPConfig; other regions are logged, and setup then continues with
		// JpServerConfig regardless of region.
		if (region == Ralnevan.Region.JP) {
			JPConfig.instance = new JPConfig();
		} else {
			Log.e("Platform", "unknown region:" + region);
		}
		JpServerConfig serverConfig = new JpServerConfig();
		serverConfig.applyServerMode(serverMode);

		// Store Server Mode Setting
		SharedPreferences pref = activity.getApplicationContext()
				.getSharedPreferences("com.dena.servermode", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		// Saved under the same preferences file and key that Platform.getFcmSenderId reads.
		edit.putInt("RALNEVAN_SERVERMODE", serverMode.toInt());
		edit.apply();

		//
		// Setup DeviceID & TelephonyID & Carrier Name
		//
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From Android M on, the telephony id is always blank, so the device id below comes
			// from the persistent UUID; before M, only a null value is blanked.
			platform.telephonyId = "";
		} else if (platform.telephonyId == null) {
			platform.telephonyId = "";
		}

		if (platform.telephonyId == null || platform.telephonyId.length() <= 0) {
			Log.i("Platform", "device has no Telephony or Wifi id");
			// With no telephony id, deviceId and uuid both come from getPersistentUuid, which
			// caches its result, so they hold the same value.
			platform.deviceId = platform.getPersistentUuid(activity);
			if (platform.deviceId == null) {
				Log.e("Platform", "Unexpected error:UUID is null.");
				platform.deviceId = "DEAD-BEEF";
			}
		} else {
			platform.deviceId = platform.telephonyId;
		}
		platform.uuid = platform.getPersistentUuid(activity);
		if (platform.uuid == null) {
			Log.e("Platform", "Unexpected error:UUID is null.");
			platform.uuid = "";
		}

		TelephonyManager telephonyManager = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		// A null or empty operator name is stored as "unknown".
		String carrierName = telephonyManager.getNetworkOperatorName();
		if (carrierName != null && carrierName.length() > 0) {
			platform.carrierName = carrierName;
		} else {
			platform.carrierName = "unknown";
		}
		// /////////////////
		// Setup App Version Code & Version Name
		// /////////////////
		String packageName = activity.getPackageName();
		try {
			final PackageInfo packageInfo;
			// API 33 added the PackageInfoFlags overload, so the int-flag call is kept for earlier
			// versions.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
				packageInfo = activity.getPackageManager().getPackageInfo(packageName,
						PackageManager.GET_META_DATA);
			} else {
				packageInfo = activity.getPackageManager()
						.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA));
			}

			platform.versionCode = packageInfo.versionCode;
			platform.versionName = packageInfo.versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			// On failure, versionCode and versionName keep their previous values, which are 0 and
			// null on a fresh Platform.
			Log.e("Platform", "AppVersion error:" + packageName, e);
		}

		// /////////////////
		// Setup Market code
		// /////////////////
		// default value
		Ralnevan.MarketCode currentMarketCode = Ralnevan.MarketCode.RALNEVAN;

		XmlPullParser parser = Xml.newPullParser();
		final AssetManager assetManager = activity.getResources().getAssets();
		InputStream stream = null;

		try {
			// billing_config.xml is optional. Without it, or on a parse error, marketCode is set
			// to RALNEVAN, while a readable file without a marketCode element leaves the field as
			// it was.
			stream = assetManager.open("billing_config.xml");
		} catch (IOException e) {
			// set default code
			platform.marketCode = currentMarketCode;
		}
		if (stream != null) {
			InputStreamReader reader = new InputStreamReader(stream);
			boolean inputSet = true;
			try {

				parser.setInput(reader);
			} catch (XmlPullParserException e) {
				// set default code
				platform.marketCode = currentMarketCode;
				inputSet = false;
			}

			if (inputSet) {
				try {
					int eventType = parser.getEventType();
					String nodeName = "";

					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
							case XmlPullParser.START_TAG:
								// End tags are ignored, so nodeName keeps the latest start tag's
								// name until the next start tag.
								nodeName = parser.getName();
								break;
							case XmlPullParser.TEXT:
								String value = parser.getText();
								if (value.trim().length() != 0) {
									if (nodeName.equals("marketCode")) {
										platform.marketCode = Ralnevan.MarketCode.fromString(value);
									}
								}
								break;
							default:
								break;
						}
						eventType = parser.next();
					}
				} catch (Exception e) {
					// set default code
					Log.e("Platform", "Billing configuration file parse error.", e);
					platform.marketCode = currentMarketCode;
				}
			}

			try {
				reader.close();
			} catch (IOException e) {
				// Nothing more to release.
			}
		}
		//
		// Setup hash key
		//
		platform.hashKey = CryptoUtils.hmacSha1Base64(secret, "sdk_string_for_generate_hash:" + appId);
		if (TextUtils.isEmpty(platform.hashKey)) {
			platform.hashKey = "";
		}
		//
		// Setup Ralnevan Config
		//
		final Map<String, String> ralnevanConfigMap = Platform.loadConfigMap(
				ActivityStorage.getInstance().defaultActivity, "ralnevan_config.xml");
		// Only the exact text "true" sets login mode 1, playable without login. Any other value,
		// or a missing key, leaves the mode as it was, which is 0 by default.
		if (ralnevanConfigMap != null && ralnevanConfigMap.containsKey("isPlayableWithoutLogin")) {
			final String flag = ralnevanConfigMap.get("isPlayableWithoutLogin");
			if (flag != null && flag.equals("true")) {
				Platform.getInstance().loginMode = 1;
			}
		}

		BalanceController.instance = new BalanceController();

		RalnevanBillingLifecycle.createInstance();

		// Setup controllers & member variables.
		platform.listenersByActivity = new HashMap<>();
		// Both are replaced on every run, which drops any listeners registered earlier.
		platform.controller = new DashboardLauncher(activity);


		// Held false while the remaining singletons are built, and set true just before the latch
		// is released.
		platform.ready = false;
		SessionState.instance = new SessionState();
		SessionState.instance.sessionStore.consumerKey = clientKey;
		SessionState.instance.sessionStore.consumerSecret = secret;

		JpServerConfig serverConfigInternal = new JpServerConfig();
		serverConfigInternal.applyServerMode(serverMode);
		
		// Must be set before CookieSyncTask runs, because that task casts
		// ServerConfig.getInstance() to JpServerConfig.
		ServerConfig.instance = serverConfigInternal;
		//
		// Setup login controller
		//
		JPLoginController loginController = new JPLoginController();
                {
                    // runOnUiThread runs the task at once when called on the UI thread and
                    // otherwise posts it; either way the task reads the ServerConfig set above.
                    activity.runOnUiThread(new CookieSyncTask(platform, loginController));
                }
		SessionState.instance.sessionStore.consumerKey = clientKey;
		SessionState.instance.sessionStore.consumerSecret = secret;
                
		if (showSplash) {
			int layoutId = Platform.getInstance()
					.getResourceId("ralnevan_splash", "layout");
			Activity splashActivity;
			JPLoginController.SplashScreen splashScreen = loginController.new SplashScreen(
					splashActivity = ActivityStorage.getInstance().defaultActivity, layoutId);
			loginController.splashScreen = splashScreen;
			// Locks the splash screen so its fields are all set together before the timeout task can
			// observe them.
			synchronized (splashScreen) {
				ImageView imageView = splashScreen.view.findViewById(splashActivity.getResources()
						.getIdentifier("image_view", "id", splashActivity.getPackageName()));
				if (imageView != null) {
					Display display = splashActivity.getWindowManager().getDefaultDisplay();
					int width = display.getWidth();
					// Orientation comes from comparing display width and height, and each size
					// list is in ascending width.
					boolean landscape = width > display.getHeight();
					String[] sizes;
					if (landscape) {
						sizes = new String[]{"800x480", "960x540", "1280x720", "1920x1080"};
					} else {
						sizes = new String[]{"480x800", "540x960", "720x1280", "1080x1920"};
					}
					// Take the first available splash image that is at least as wide as the display
					int splashResId = 0;
					// Walks the sizes from smallest up and stops at the first existing drawable at
					// least as wide as the display; if none is, the widest existing one is used.
					// For example, a portrait display 1000 wide with 720x1280 and 1080x1920
					// present picks 1080x1920, and with only 540x960 present it picks that one.
					for (String size : sizes) {
						String drawableName = "ralnevan_splash_" + (landscape ? "landscape_" : "") + size;
						int identifier = splashActivity.getResources().getIdentifier(drawableName, "drawable",
								splashActivity.getPackageName());
						if (identifier != 0) {
							// The width is the text before 'x', such as 720 from "720x1280".
							int imageWidth = Integer.parseInt(size.substring(0, size.indexOf('x')));
							splashResId = identifier;
							if (imageWidth >= width) {
								break;
							}
						}
					}
					if (splashResId != 0) {
						imageView.setImageResource(splashResId);
					}
				}
				splashScreen.activity.addContentView(splashScreen.view, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				// The Handler binds to the looper of the thread running this code, and the
				// non-daemon Timer on the next line fires TimeoutTask after 2000 ms.
				splashScreen.handler = new Handler();
				(splashScreen.timer = new Timer(false)).schedule(splashScreen.new TimeoutTask(), 2000L);
				// Set last inside the lock, after the view, handler and timer are in place.
				splashScreen.state = 1;
			}
		}

		// Published only after the splash setup, so LoginController.instance is still null while
		// that setup runs.
		LoginController.instance = loginController;

		//
		// Setup Confirm Dialog Controller
		//
		ConfirmDialogController.instance = new DialogController();

		// Until these two assignments, ConfirmDialogController.getInstance and
		// WebDialogController.getInstance throw SDKException.
		WebDialogController.instance = new app.jp.login.WebDialogController();

		//
		// Output debug information
		//
		Log.i("Platform", MessageBuilder.build("Client Type:\t").append(SdkConfig.getTarget()).toString());
		Log.i("Platform", "SDK Version:\t" + SdkConfig.getSdkVersion());
		Log.i("Platform", "Build Hash:\t\t" + SdkConfig.getBuildHash());
		// Logs both the mode's name and its ordinal.
		Log.i("Platform", "Server Mode:\t" + serverMode + "(" + serverMode.ordinal() + ")");
		Log.i("Platform", "App ID:\t\t\t" + appId);
		Log.i("Platform", "OS Type:\t\tandroid");

		// Set before countDown, so a thread released from await on the latch sees ready as true.
		platform.ready = true;
		initLatch.countDown();
	}
}
