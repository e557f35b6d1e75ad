/*
 * Lays a splash view over the activity's content and, in the JP region, swaps in an image chosen
 * for the screen width. After 2 seconds it calls the activity's onSplashComplete. Hiding only
 * makes the view invisible and leaves it in the hierarchy.
 */
package jp.obtarel.shellappclient;

import android.app.Activity;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnevan.android.Ralnevan;

import jp.obtarel.shellappclient.local.Config;

public class SplashScreenController {
	private static final String TAG = SplashScreenController.class.getSimpleName();
	private View mSplashView = null;
	private Handler mSplashHandler;

	public void showSplashScreen(final ShellAppClientActivity activity) {
		Log.v(TAG, "showing splash screen");
		int splashLayoutId = activity.getResources().getIdentifier("ralnevan_splash", "layout", activity.getPackageName());
        mSplashView = activity.getLayoutInflater().inflate(splashLayoutId, null);
        // Outside the JP region, the image from the splash layout is kept.
        if (Config.getRegion().equals(Ralnevan.Region.JP))
        loadSplashImageByResolution(activity);
        activity.addContentView(mSplashView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        // show splash screen for 2 seconds
        mSplashHandler = new Handler();
        // The Handler is created on the calling thread, so onSplashComplete runs on that thread
        // once the delay has passed.
        mSplashHandler.postDelayed(new Runnable(){
            public void run() {
                activity.onSplashComplete();
            }
        }, 2000);
	}
	public void hideSplashScreen() {
		Log.v(TAG, "hides splash screen");
		if(mSplashView != null) {
			mSplashView.setVisibility(View.INVISIBLE);
		}
	}
	private void loadSplashImageByResolution(Activity activity) {
	    Log.v(TAG, "loading splash image");
		int viewId = activity.getResources().getIdentifier("image_view", "id", activity.getPackageName());
		ImageView imageView = mSplashView.findViewById(viewId);
        if (imageView != null) {
        	int drawableId = findSplashImageByResolution(activity);
        	// A result of 0 means no matching drawable, and the layout's own image stays.
        	if (drawableId != 0)
        	imageView.setImageResource(drawableId);
        }
	}
	
	/**
	 * 最適解像度の画像を返す（この命名規則に従う。ralnevan_splash_<横ピクセル数>x<縦ピクセル数> 
	 */
    private int findSplashImageByResolution(Activity activity) {
    	int imageId = 0;
        Display display = activity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		Log.v(TAG, "display width = " + width + ", height = " + height);

		// The list is in ascending width. Height is logged but plays no part in the choice.
		String[] resolutions = {
				"480x800",
				"540x960",
				"720x1280",
				"1080x1920",
				"1440x2960"
		};
		String name = null;
		for (String resolution : resolutions) {
			String candidate = "ralnevan_splash_" + resolution;
			int id = activity.getResources().getIdentifier(
					candidate, "drawable", activity.getPackageName());
			if (id != 0) {
				Log.v(TAG, "found splash image: name = " + candidate);
				name = candidate;
				imageId = id;
				// The loop stops at the first existing image at least as wide as the display, and
				// otherwise keeps the last one found. Example: with width 720 and only the 540 and
				// 1080 images present, 1080 is picked. With width 1600, 1080 is kept.
				if (Integer.parseInt(resolution.substring(0, resolution.indexOf('x'))) >= width)
					break;
			}
		}
		if(imageId != 0) {
			Log.v(TAG, "using splash image:"+name);
			return imageId;
		}
		return 0; // not found
	}
}
