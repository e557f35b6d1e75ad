package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

/**
 * This class controls confirm dialogs.
 */
public abstract class ConfirmDialogController
{
    /**
     * Show a confirm dialog with the specified parameters.
     */
    public abstract void showConfirmDialog(String title, String message, String buttonLabel,
            CompletionListener onComplete);

    /**
     * Display a dialog with the specified information to the user with the specified callback.
     */
    public abstract void showConfirmDialogWithCallback(String title, String message, String okLabel,
        String cancelLabel, ConfirmCallback callback);

    /**
     * Set once during platform initialization; stays null until then, so callers must go through
     * getInstance.
     */
    public static ConfirmDialogController instance;

    /**
     * Fails with SDKException rather than returning null when initialization has not assigned the
     * instance yet.
     */
    public static ConfirmDialogController getInstance() throws SDKException
    {
        if (instance == null)
        {
            throw new SDKException("ConfirmDialogController is not initialized yet.");
        }
        return instance;
    }

    /**
     * see {@link ConfirmDialogController#showConfirmDialog}.
     */
    public interface CompletionListener
    {
        void onComplete();
    }

    /**
     * Callback interface
     */
    public interface ConfirmCallback 
    {
        /**
         * Exactly one of onConfirm or onCancel is expected per dialog shown with
         * showConfirmDialogWithCallback.
         */
        void onConfirm();
        void onCancel();
    }
}
