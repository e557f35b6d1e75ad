/*
 * Guesses on each measure pass whether a soft keyboard is open. It compares the height the layout
 * is offered with the screen height minus the status bar, and notifies its listener only when that
 * guess flips.
 */
package jp.obtarel.shellappclient;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

public class SoftKeyboardDetectingFrameLayout extends FrameLayout {
    private static final String TAG = SoftKeyboardDetectingFrameLayout.class.getSimpleName();

    private OnSoftKeyShownListener mListener;
    private boolean mSoftKeyboardIsShown;
    public SoftKeyboardDetectingFrameLayout(Context context) {
        super(context);
    }

    static public interface OnSoftKeyShownListener {
        void onSoftKeyboardShown(boolean isShowing);
    }

    public void setListener(OnSoftKeyShownListener listener) {
        mListener = listener;
    }

    static public final int SOFT_KEYBOARD_MINIMUM_HEIGHT = 100;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int h = MeasureSpec.getSize(heightMeasureSpec);
        // The context must be an Activity, or this cast throws.
        final Activity activity = (Activity)getContext();

        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // The top of the visible frame is taken as the status bar height.
        int statusBarHeight = rect.top;

        int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();

        // Example: screen 1920, top 60 and offered height 1860 give a diff of 0, so hidden. An
        // offered height of 1100 gives 760, which is above 100, so shown.
        int heightDiff = screenHeight - statusBarHeight - h;
        boolean isShown =  heightDiff > SOFT_KEYBOARD_MINIMUM_HEIGHT;
        // The stored flag starts out false, so the first callback fires only when a keyboard is
        // first detected.
        if (isShown != mSoftKeyboardIsShown) {
        	mSoftKeyboardIsShown = isShown;
        	Log.d(TAG, "onMeasure: h="+h+", isShown="+isShown);
            if (mListener != null) {
				mListener.onSoftKeyboardShown(isShown);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
