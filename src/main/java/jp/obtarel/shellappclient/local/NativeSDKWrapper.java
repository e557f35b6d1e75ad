package jp.obtarel.shellappclient.local;

import android.app.Activity;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ad.RalnevanAdEventReporter;
import com.ralnevan.android.social.jp.Service;

import jp.obtarel.shellappclient.Log;

/**
 * Holds the shell activity and passes its lifecycle and requests on to the platform SDK.
 * initialize must be called before getInstance.
 */
public class NativeSDKWrapper {

	private static final String TAG = NativeSDKWrapper.class.getSimpleName();

	// Custom event reported once per launch, for ad-network install/launch conversion.
	private static final String APP_LAUNCH_EVENT_ID = "app_launch";

	/**
	 * Each initialize replaces the instance; getInstance returns null before the first call.
	 */
	private static NativeSDKWrapper sInstance = null;

	/**
	 * Lifecycle calls are forwarded with this activity, not with whichever activity is current.
	 */
	private final Activity mActivity;

	private NativeSDKWrapper(Activity activity) {
		mActivity = activity;
	}

	public static void initialize(Activity activity) {
		sInstance = new NativeSDKWrapper(activity);
	}

	public static NativeSDKWrapper getInstance() {
		return sInstance;
	}

	public void onCreate() {
		Ralnevan.onCreate(mActivity);
	}

	public void onStart() {
		Ralnevan.onStart(mActivity);
	}

	public void onResume() {
		Ralnevan.onResume(mActivity);
	}

	public void onPause() {
		Ralnevan.onPause(mActivity);
	}

	public void onStop() {
		Ralnevan.onStop(mActivity);
	}

	public void onRestart() {
		Ralnevan.onRestart(mActivity);
	}

	public void onDestroy() {
		Ralnevan.onDestroy(mActivity);
	}

	public void setPlatformListener(Ralnevan.PlatformListener listener) {
		Ralnevan.addPlatformListener(mActivity, listener);
	}

	/**
	 * The market code as the SDK writes it ("mbga" or "amkt"); "null" before Ralnevan.initialize.
	 */
	public String getMarketCode() {
		// String.valueOf turns a null code into the text "null".
		return String.valueOf(Ralnevan.getMarketCode());
	}

	/**
	 * Opens the document page named by the bridge's DocType ("contact", "legal" or "agreement").
	 * Any other page type is logged and ignored.
	 */
	public void openDocument(String pageType) {
		Service.DocumentType documentType;
		// A null page type fails every check and is logged as unknown.
		if ("contact".equals(pageType)) {
			documentType = Service.DocumentType.CONTACT;
		} else if ("legal".equals(pageType)) {
			documentType = Service.DocumentType.LEGAL;
		} else if ("agreement".equals(pageType)) {
			documentType = Service.DocumentType.AGREEMENT;
		} else {
			Log.w(TAG, "openDocument: unknown page type " + pageType);
			return;
		}
		Service.openDocument(documentType, new Service.OnDialogComplete() {
			public void onDismiss() {
				Log.i(TAG, "openDocument onDismiss");
			}
		});
	}

	/**
	 * Reports this app launch to the platform as a custom event; the result is only logged.
	 */
	public void notifyAppLaunchForAdnetCPI() {
		// There is no retry; a failure is only logged.
		RalnevanAdEventReporter.sendCustomEvent(APP_LAUNCH_EVENT_ID, new RalnevanAdEventReporter.OnSendCustomEventComplete() {
			public void onSuccess() {
				Log.i(TAG, "notifyAppLaunchForAdnetCPI onSuccess");
			}

			public void onError(com.ralnevan.android.Error error) {
				Log.w(TAG, "notifyAppLaunchForAdnetCPI onError: " + error);
			}
		});
	}
}
