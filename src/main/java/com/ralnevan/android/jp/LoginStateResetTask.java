/*
 * TimerTask that, when it fires, restarts the controller's access-token request in the DEFAULT
 * state. run executes on the Timer's thread, so it only posts a Runnable to the controller's
 * handler, and the request itself runs on that handler's thread.
 */
package com.ralnevan.android.jp;

import android.util.Log;

import com.ralnevan.android.lang.SDKException;

import java.util.TimerTask;

public class LoginStateResetTask extends TimerTask {
    public final JPLoginController controller;

    public LoginStateResetTask(JPLoginController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The SDKException is caught inside the posted Runnable, on the
                            // handler's thread, so it never reaches the Timer thread.
                            controller.startAccessTokenRequest(
                                    JPLoginController.State.DEFAULT
                            );
                        } catch (SDKException e) {
                            // If Ralnevan is not initialized the reset is skipped and only logged;
                            // it is not retried.
                            Log.e("JPLoginController", "Ralnevan is not initialized.");
                        }
                    }
                }
        );
    }
}
