// Stand-in for Firebase's RemoteMessage, which can't be had here. It is not the library's code: a
// push as the messaging service receives it; its data are the string extras it was delivered with.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
  private final Bundle extras;

  public RemoteMessage(Bundle extras) {
    this.extras = extras;
  }

  public Map<String, String> getData() {
    Map<String, String> data = new HashMap<>();
    for (String key : extras.keySet()) {
      // Reserved keys such as "from" are kept; Firebase drops them.
      if (extras.get(key) instanceof String) {
        data.put(key, extras.getString(key));
      }
    }
    return data;
  }
}
