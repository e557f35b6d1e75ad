package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

import app.web.StateFlags;

import java.util.HashMap;

/**
 * This class controls web dialog.
 */
public abstract class WebDialogController {

	public interface WebDialogCallback {
		void onUrlResult(String data);

		void onResult(String url, HashMap<String, String> params);

		void onDismiss();

		void onError(Error err);
	}

	/**
	 * Show a web dialog with the specified parameters.
	 */
	public abstract void openSocialDialog(String url, StateFlags flags) throws SDKException;

	/**
	 * Display Web dialog for Nickname registration.
	 */
	public abstract void showNicknameRegistration(String suggestNickname,
			final Ralnevan.OnNicknameRegistrationComplete listener);

	/**
	 * Assigned during platform initialization; stays null until then.
	 */
	public static WebDialogController instance;

	/**
	 * Throws SDKException instead of returning null before initialization.
	 */
	public static WebDialogController getInstance() throws SDKException {
		if (instance == null) {
			throw new SDKException("WebDialogController is not initialized yet.");
		}
		return instance;
	}
}
