/*
 * Copies each data entry of a received push message into a Bundle of strings and hands it to
 * RemoteNotificationController; only getData is read.
 */
package com.ralnevan.android.fcm;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class RemoteNotificationService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage message) {
    Bundle bundle = new Bundle();
    for (Map.Entry<String, String> entry : message.getData().entrySet()) {
      bundle.putString(entry.getKey(), entry.getValue());
    }
    RemoteNotificationController.onMessageReceived(this, bundle);
  }
}
