package web.dialog;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Root frame of a dialog-style screen. It tells its listener when the window that holds it gains
 * or loses focus.
 */
public class DialogFrameLayout extends FrameLayout {
    public interface DialogFrameListener {
        void onWindowFocusChanged(boolean hasFocus);
    }

    /**
     * Only one listener is held; setListener(null) stops forwarding.
     */
    private DialogFrameListener mListener;

    public DialogFrameLayout(Context context) {
        super(context);
    }

    public void setListener(DialogFrameListener listener) {
        mListener = listener;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // The frame's own focus handling runs before the listener hears of the change.
        super.onWindowFocusChanged(hasWindowFocus);
        if (mListener != null) {
            mListener.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
