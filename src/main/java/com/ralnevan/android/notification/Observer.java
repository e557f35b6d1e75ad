/*
 * Callback that receives a notification's integer type and a map of details.
 */
package com.ralnevan.android.notification;

import java.util.Map;

public interface Observer {
  void onNotification(int type, Map<String, Object> info);
}
