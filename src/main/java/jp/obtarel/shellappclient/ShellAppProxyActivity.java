/*
 * Forwards whatever intent launched it to ShellAppClientActivity, then finishes once it is paused,
 * which happens as the target comes to the front.
 */
package jp.obtarel.shellappclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * This activity forwards its intent to ShellAppClientActivity.
 * 
 */
public class ShellAppProxyActivity extends Activity {
	private static final String TAG = ShellAppProxyActivity.class.getSimpleName();

	@Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate called");
        super.onCreate(savedInstanceState);
        
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        Intent intent = getIntent();
        // The same intent object is retargeted, so its action and extras, including any
        // notification payload, reach the client activity.
        intent.setClassName(this,ShellAppClientActivity.class.getName());
        startActivity(intent);
    }
    
	@Override
    public void onPause() {
        Log.v(TAG, "onPause called");
        super.onPause();
        finish();
	}
}
