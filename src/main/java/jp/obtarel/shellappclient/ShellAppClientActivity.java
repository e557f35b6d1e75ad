/*
 * Hosts a WebView app shell that loads its endpoint page only after two separate events have
 * happened: the splash timer has ended and the platform has reported a completed login. onCreate
 * builds the layout, sets the container cookie, starts the splash, initializes the platform SDK
 * and the bridge policy, and registers a notification listener. The login callbacks and
 * onSplashComplete each record their part of the state and then call checkProgress. checkProgress
 * either shows the login dialog or hides the splash and loads the page. The started flag and the
 * previous and current user ids decide whether a repeated login reloads the page. Closing the
 * activity through finish or the back key goes through a confirmation dialog, and only
 * applicationFinish really ends it.
 */
package jp.obtarel.shellappclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.Service;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import jp.obtarel.shellappclient.local.Config;
import jp.obtarel.shellappclient.local.NativeSDKWrapper;

/**
 * This activity is representation of Ralnevan SPApp.
 * 
 */
public class ShellAppClientActivity extends Activity implements Ralnevan.PlatformListener { 
	private static final String TAG = ShellAppClientActivity.class.getSimpleName();
	/**
	 * Dialog id that finish and onLoginCancel pass to showDialog and that onCreateDialog matches
	 * to build the exit confirmation.
	 */
	private static final int FINISH_DIALOG = 255;
	/**
	 * Together with the value below, this forms the cookie "SP_SDK_SHELLAPP_VERSION=1.0", which
	 * onCreate sets on the container domain before any page is loaded.
	 */
	private static final String CONTAINER_COOKIE_KEY = "SP_SDK_SHELLAPP_VERSION";
	private static final String CONTAINER_COOKIE_VALUE = "1.0";
	/**
	 * Becomes true once the endpoint page has been handled for the current login. Cancel, error
	 * and login-required reset it, so the next completed login goes through the loading branch of
	 * checkProgress again.
	 */
	private boolean started = false;
	/**
	 * Set in onPause and cleared in onResume. It decides whether an incoming notification is also
	 * put in the status bar, and whether gaining window focus resumes the sound.
	 */
	private boolean isPaused = false;
	private WebViewBridgePolicy policy = null;
    // Login status
    private enum LOGIN_STAT {
    	IDLE, 		// initialized
    	REQUIRED,	// Login Required
    	COMPLETE,	// Logged in
    	ERROR		// error
    }
    private SplashScreenController mSplashScreenController;		// Splash Screen Controller
	/**
	 * Moves to REQUIRED or COMPLETE through the login callbacks. checkProgress acts only on those
	 * two values, and only once the splash has finished.
	 */
	private LOGIN_STAT mLoginStat = LOGIN_STAT.IDLE;
	/**
	 * Set when the splash timer fires. It is the second condition checkProgress needs, alongside
	 * mLoginStat.
	 */
	private boolean mSplashCompleted = false;
	/**
	 * Stays false until the very end of onCreate. Until then, onKeyUp always goes to the exit
	 * dialog and never to WebView history.
	 */
	private boolean isInitializeCompleted = false;
	/**
	 * Id of the user the current page was loaded for. checkProgress copies mLoggedinUserId into it
	 * after handling a completed login.
	 */
	private String mPreviousUserId = null;
	private String mLoggedinUserId = null;
	// View
	private RalnevanWebView mWebView;
	private LayoutController mLayoutController;

    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate called");
        super.onCreate(savedInstanceState);
        
        // initialize device prefence
        DeviceList.initialize(ShellAppClientActivity.this);
        if (DeviceList.getEntry().hardwareAccelerationEnabled) {
        	enableHardwareAcceleration();
        } 
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        NativeSDKWrapper.initialize(this);
        
        //set a view
        requestWindowFeature(Window.FEATURE_NO_TITLE);	// NO title bar
        mLayoutController = new LayoutController(this);
        // This must run after requestWindowFeature above, because Android rejects feature requests
        // once content has been set.
        setContentView(mLayoutController.getContentView()); // set view

        //set a cookie
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeExpiredCookie();
        CookieSyncManager.getInstance().startSync();
        // The cookie is set here, before checkProgress can load any page, so the first request to
        // the container domain already carries it.
        CookieManager.getInstance().setCookie(Config.getDomainContainer(), CONTAINER_COOKIE_KEY + "=" + CONTAINER_COOKIE_VALUE);
        
        // show splash screen
        mSplashScreenController = new SplashScreenController();
        // The splash posts onSplashComplete to run 2 seconds later on this thread, so it always
        // runs after onCreate has returned.
        mSplashScreenController.showSplashScreen(this);
        
        //初始化
        Ralnevan.initialize(Config.getRegion(), Config.getServerMode(), Config.getConsumerKey(), Config.getConsumerSecret(), Config.getAppId(), this, false);
        Ralnevan.registerForRemoteNotification();
        NativeSDKWrapper.getInstance().onCreate();
        setPlatformListener();
        // The login outcome is handled by onLoginComplete, onLoginRequired and onLoginError below,
        // and each of them feeds checkProgress.
        Ralnevan.checkLoginStatus(); // Login check
        
        // Button Listener
        mLayoutController.setLayoutButtonOnClickListener(new ButtonOnClickListener());
        
        // initialize ChromeClient
        mLayoutController.initWebView(this);
      	// The WebView exists only after initWebView, so it must be fetched here before the domain
      	// list, the policy and checkProgress use it.
      	mWebView = mLayoutController.getWebView();
   		// header footer init
   		initializeHeaderFooter();
   		
        // initialize Native Bridge policy
        policy = WebViewBridgePolicy.getInstance(getApplicationContext());
   		policy.setLayoutController(mLayoutController); // layout controller
        // Copies the whitelist array into a new ArrayList and hands that list to the WebView as
        // its domain list.
        ArrayList<String> domainList = new ArrayList<String>(Arrays.asList(AbstractConfig.getWhiteList()));
        mWebView.setDomainList(domainList);
        mWebView.setWebViewBridgePolicy(policy); // policy
        
        // Both branches of checkProgress need mSplashCompleted, and it is still false here because
        // the splash callback has not run yet, so this call only logs the state.
        checkProgress();
        
        // handle RemoteNotification
        RemoteNotification.setListener(new RemoteNotification.RemoteNotificationListener() {
    		// Stores the notification payload in the bridge policy and re-attaches the policy to
    		// the WebView. When the activity is paused, the notification is also shown in the
    		// status bar.
    		public void handleReceive(Context context, Intent intent) {
    			Log.v(TAG, "handleReceive called:"+ context + ":" + intent);
    			RemoteNotificationPayload payload = RemoteNotification.extractPayloadFromIntent(intent);
    			policy.setRemoteNotificationPayload(payload); // remote notification payload
    			policy.setLayoutController(mLayoutController); // Update layout controller object
                mWebView.setWebViewBridgePolicy(policy); // set bridge
                
                // statusbar
                if(isPaused) {
                	RemoteNotification.displayStatusBarNotification(context, intent);
                }
    		}
    	});
        
        // notify app launch for ad network CPI
        NativeSDKWrapper.getInstance().notifyAppLaunchForAdnetCPI();
        
        // From here on, the back key may navigate WebView history instead of always asking to
        // exit.
        isInitializeCompleted = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
		Log.v(TAG, "onNewIntent called");
    	// Runs when the activity is already alive and receives a new intent, for example one
    	// forwarded by the proxy activity.
    	handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
		Log.v(TAG, "handleIntent called:" + intent);
    	if(intent != null) {
			// Calling setIntent makes getIntent return this intent later. checkProgress relies on
			// that when it passes getIntent to handleIntent before loading the page.
			setIntent(intent);
			Bundle bundle = intent.getExtras();
			Log.v(TAG, "handleIntent extras:" + bundle);
			// Only intents that carry extras update the notification payload. A null intent or an
			// intent with no extras leaves the policy unchanged.
			if(bundle != null) {
				RemoteNotificationPayload payload = RemoteNotification.extractPayloadFromIntent(intent);
				policy.setRemoteNotificationPayload(payload); // remote notification payload
				policy.setLayoutController(mLayoutController); // Update layout controller object
				mWebView.setWebViewBridgePolicy(policy); // set bridge
			}
		}
    }
    
    private void initializeHeaderFooter() {
    	mLayoutController.showDefaultHeader();
    	mLayoutController.showDefaultFooter();
    }
    
    @Override
    protected void onStart() {
        Log.v(TAG, "onStart called");
        super.onStart();
        NativeSDKWrapper.getInstance().onStart();
    }
    
    @Override
    public void onPause() {
        Log.v(TAG, "onPause called");
        super.onPause();
        // Dismisses any loading dialog the WebView is showing, so none is left open while the
        // activity is in the background.
        mWebView.dismissLoadingDialog();
        NativeSDKWrapper.getInstance().onPause();
        
        SACSound.getInstance(this).onPause();
        isPaused = true;
    }
    @Override
    public void onResume() {
        Log.v(TAG, "onResume called");
		super.onResume();
		NativeSDKWrapper.getInstance().onResume();
		isPaused = false;
		// Sound resumes here only if the window already has focus. Otherwise onWindowFocusChanged
		// resumes it when focus arrives, and both paths need isPaused to be false.
		if (hasWindowFocus()) {
			SACSound.getInstance(this).onResume();
		}
    }
    @Override
    public void onStop() {
        Log.v(TAG, "onStop called");
        super.onStop();
        NativeSDKWrapper.getInstance().onStop();
    }
    @Override
    public void onRestart() {
        Log.v(TAG, "onRestart called");
        super.onRestart();
		NativeSDKWrapper.getInstance().onRestart();
		// The SDK listener is registered again whenever the activity comes back from being
		// stopped.
		setPlatformListener();
    }
    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy called");
        super.onDestroy();
        NativeSDKWrapper.getInstance().onDestroy();
        // The wrapper's onDestroy runs first, and then the shared sound instance is released.
        SACSound.release();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
    	Log.v(TAG, "onWindowFocusChanged called:" + hasFocus);
    	// Focus alone is not enough to resume sound: an activity that is still paused stays silent
    	// until onResume.
    	if (hasFocus && !isPaused) SACSound.getInstance(this).onResume();
    	super.onWindowFocusChanged(hasFocus);
    }
    
    
    public void setPlatformListener() {
        NativeSDKWrapper.getInstance().setPlatformListener(this);
    }
    
    // Dialog & Back Key
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                if (!isInitializeCompleted) {
                	finish();
                } else if (!mLayoutController.getSACLayout().webview.backkeyToExit && mWebView != null && mWebView.canGoBack()) {
                	mWebView.goBack();  
                } else {
                	finish();
                }
                // Every back-key branch reports the event as handled, so the system does not also
                // act on it.
                return true;
            }
        }
        return false;
    }
    public void finish() {
    	// finish is overridden so that it only shows the exit confirmation. The activity really
    	// closes through applicationFinish calling super.finish. No dialog is shown while the
    	// activity is already finishing.
    	if (!isFinishing()) showDialog(FINISH_DIALOG);
	}
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
    		case FINISH_DIALOG:
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			// Strings and button labels are looked up by resource name with getIdentifier at
    			// runtime, not through generated R ids.
    			builder.setTitle(getString(getResources().getIdentifier("finish_dialog_title","string",getPackageName())));
    			builder.setMessage(getString(getResources().getIdentifier("finish_dialog_message", "string", getPackageName())));
    			builder.setPositiveButton(getResources().getIdentifier("finish_dialog_ok","string",getPackageName()), new  DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					applicationFinish();
    				}
    			});
    			// Cancelling the exit runs the login check again. So when the dialog came from
    			// onLoginCancel, the login flow can start over.
    			builder.setNegativeButton(getResources().getIdentifier("finish_dialog_cancel","string",getPackageName()),new  DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					// cancel: check login status again
    					Ralnevan.checkLoginStatus();
    				}
    			});
    			dialog = builder.create();
    			break;
    		default:
    			break;
		}
		// Any id other than FINISH_DIALOG yields null.
		return dialog;
	}
    
    public void applicationFinish(){
    	// Stops the music with the argument 0.0f before the activity closes.
    	SACSound.getInstance(this).stopMusic(0.0f);
    	super.finish();
    }
    
    /***********************
     * Ralnevan Login Process
     ***********************/
    /**
     * Login Canceled
     */
    public void onLoginCancel() {
    	Log.v(TAG, "onLoginCancel called");
    	// Clearing both user ids makes the next completed login count as a different user, so the
    	// page will be loaded again.
    	started = false;
    	mLoggedinUserId = null;
    	mPreviousUserId = null;
    	if (!isFinishing()) showDialog(FINISH_DIALOG);
    }
    /**
     * Login Completed
     */
    public void onLoginComplete(String userId) {
        Log.v(TAG, "onLoginComplete called");
        mLoginStat = LOGIN_STAT.COMPLETE;
        mLoggedinUserId = userId;
        checkProgress();
    }

    /**
     * Login Error
     */
    public void onLoginError(com.ralnevan.android.Error error) {
    	Log.e(TAG, "Login error!!" + error);
    	started = false;
    	mLoggedinUserId = null;
    	// The dialog cannot be cancelled, so its only button, OK, is the only way out, and OK
    	// closes the app.
    	mPreviousUserId = null;
    	
        String title = getString(getResources().getIdentifier("unable_connect_title", "string", getPackageName()));
        String messageNetworkError = getString(getResources().getIdentifier("unable_connect", "string", getPackageName()));
        Dialog errorDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(messageNetworkError)
                .setCancelable(false)
                .setPositiveButton(
                		getString(getResources().getIdentifier("network_dialog_ok", "string", getPackageName()))
                		,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        applicationFinish();
                    }
                }).create();
        // The dialog is shown through SACDialogController and not through showDialog.
        SACDialogController.getInstance().showDialog(errorDialog, this);
    }
    /**
     * Login Required
     */
    public void onLoginRequired() {
		Log.v(TAG, "onLoginRequired called");
    	// mPreviousUserId is kept here. If the same user logs in again, checkProgress clears the
    	// history but does not reload the page.
    	mLoginStat = LOGIN_STAT.REQUIRED;
    	started = false;
    	mLoggedinUserId = null;
    	checkProgress();
    }
    /**
     * Splash Screen is completed
     */
    public void onSplashComplete() {
    	Log.v(TAG, "onSplashComplete called");
    	mSplashCompleted = true;
    	checkProgress();
    }
    private void checkProgress() {
    	Log.v(TAG, "Login checkProgress:" + mLoginStat + ":" + mSplashCompleted);
    	// The login dialog is shown every time checkProgress runs while the state is REQUIRED and
    	// the splash has finished.
    	if (mLoginStat == LOGIN_STAT.REQUIRED && mSplashCompleted) {
        	// login
            Ralnevan.showLoginDialog();
    	}
    	if (mLoginStat == LOGIN_STAT.COMPLETE && mSplashCompleted) {
            mSplashScreenController.hideSplashScreen();
            // Clears the fullscreen flag that onCreate added, so the status bar shows again once
            // the splash is hidden.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);			// fullscreen
            RemoteNotification.setRemoteNotificationsEnabled(true, new RemoteNotification.OnSetRemoteNotificationsEnabledComplete() {
				public void onSuccess() {
					Log.i(TAG, "onSuccess RemoteNotification Enable");
				}
				public void onError(com.ralnevan.android.Error error) {
					Log.i(TAG, "onError RemoteNotification Enable");
				}
			});
            // Example: user A logs in with no previous id, so the page loads and previous becomes
            // A. After login-required and A logging in again, the history is cleared but there is
            // no reload. User B logging in instead causes a reload.
            if (!started) {
                mWebView.clearHistory();
                if (!isLoggedinWithSameUser()) {
                    // The latest intent's payload is pushed to the bridge just before the endpoint
                    // page is requested.
                    handleIntent(getIntent());
	                mWebView.loadUrl(Config.getEndpointURL()); // request for business logic
                }
				mPreviousUserId = mLoggedinUserId;
                started = true;
            }
    	}
    }
    private boolean isLoggedinWithSameUser() {
    	Log.v(TAG, "isLoggedinWithSameUser(): prev="+mPreviousUserId+", loggedin="+mLoggedinUserId);
    	// A null previous id never matches, so the first login after start, cancel or error always
    	// loads the page.
    	return (mPreviousUserId != null && mPreviousUserId.equals(mLoggedinUserId));
    }
    
    /**
     * Hardware Acceleration
     */
    private void enableHardwareAcceleration() {
        Window window = getWindow();
        // Sets the hardware-accelerated window flag. onCreate calls this before any content is
        // set.
        window.setFlags(
          WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
          WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }
    
    /****************
     * on Click Listener
     ****************/
    private class ButtonOnClickListener implements View.OnClickListener {
		public void onClick(View view) {
			// Each button's tag string chooses its action. A null view, a missing WebView or a
			// null tag does nothing.
			if (view == null || mWebView == null) return;
			String tag = (String) view.getTag();
			Log.v(TAG, "pushed: " + tag);
			if(tag != null) {
				// The http and https prefixes are compared case-insensitively. The tag is
				// URL-encoded in UTF-8 (for example ":" becomes "%3A" and "/" becomes "%2F") and
				// passed to the endpoint as its url parameter.
				if (tag.toLowerCase().startsWith("http://") || tag.toLowerCase().startsWith("https://")) {
					try {
						String url = Config.getEndpointURL() + "?url=" + URLEncoder.encode(tag, "UTF-8");
						mWebView.loadUrl(url);
					} catch (Exception e) {}
				} else if (tag.toLowerCase().startsWith("javascript:")) {
					// javascript: tags are loaded as they are. The keyword tags below must match
					// exactly, including case.
					mWebView.loadUrl(tag);
				} else if (tag.equals("back")){
					mWebView.goBack();
				} else if (tag.equals("forward")){
					mWebView.goForward();
				} else if (tag.equals("reload")){
					mWebView.reload();
				} else if (tag.equals("top")){
					mWebView.loadUrl(Config.getEndpointURL());
				} else if (tag.equals("launchPortal")){
					// Both platform UIs are opened with an empty dismiss callback.
					Service.showCommunityUI(new Service.OnDialogComplete() {public void onDismiss() {}});
				} else if (tag.equals("showBankUI")){
					Service.showBankUi(new Service.OnDialogComplete() {public void onDismiss() {}});
				}
			}
	    }
	}
}
