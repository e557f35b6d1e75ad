// Stand-in for Firebase's FirebaseMessagingService, which can't be had here. It is not the library's
// code: started with a com.google.firebase.MESSAGING_EVENT intent, it makes a RemoteMessage of the
// intent's extras and hands it to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ("com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
      // Main thread here; Firebase calls this off it.
      onMessageReceived(new RemoteMessage(intent.getExtras()));
    }
    return START_NOT_STICKY;
  }

  public void onMessageReceived(RemoteMessage message) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
