/*
 * Logs in with a username and password through the LoginController singleton. An SDKException
 * becomes an error log entry, so callers never see it.
 */
package com.ralnevan.android.utils;

import android.util.Log;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.lang.SDKException;

public class TestUtils {

    public static void loginWithUsernameAndPassword(final String username, final String password) {
        try {
            LoginController.getInstance().loginWithCredentials(username, password);
        } catch (SDKException e) {
            Log.e("TestUtils", "Ralnevan system is not ready.", e);
        }
    }
}
