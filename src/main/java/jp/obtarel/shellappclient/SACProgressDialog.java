/*
 * Loading dialog whose style, layout and root view id are looked up by name in the app's own
 * package at run time.
 */
package jp.obtarel.shellappclient;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.WindowManager;

public class SACProgressDialog extends Dialog{
    public SACProgressDialog(Context context) {
        super(context, context.getResources().
        		getIdentifier("SACProgressDialog", "style", context.getPackageName()));
        
        final int layout    = context.getResources().
        		getIdentifier("loading_dialog_layout", "layout", context.getPackageName());
        final int id        = context.getResources().
        		getIdentifier("loading_dialog", "id", context.getPackageName());
        setContentView(LayoutInflater.from(context).inflate(layout, findViewById(id)));

        // Clears FLAG_DIM_BEHIND so the screen behind the dialog is not darkened.
        getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
