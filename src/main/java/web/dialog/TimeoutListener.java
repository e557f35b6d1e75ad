package web.dialog;

import android.util.Log;

import com.ralnevan.android.ui.PartialViewDialog;

import app.webview.JpWebViewClient;

/**
 * Tied to a single dialog fixed at construction. Every completion cancels that same dialog, with
 * no null check.
 */
public class TimeoutListener implements JpWebViewClient.CompletionCallback {

    public final PartialViewDialog dialog;

    public TimeoutListener(PartialViewDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * This runs as the client's completion callback after the connection alert that follows a
     * load timeout. Cancelling the dialog dismisses it, so its dismiss listener reports to the
     * registered callback.
     */
    @Override
    public void onComplete() {
        Log.e("PartialViewDialog", "WebView is timeout!");
        dialog.cancel();
    }

}
