// Stand-in for Firebase's FirebaseInstanceId, which can't be had here. It is not the library's
// code: the instance id is a random id made once for this installation and kept in the app's
// SharedPreferences, and each token is made from it and the sender id it is asked for.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

public class FirebaseInstanceId {
  private static final String PREFS = "com.google.android.gms.appid";
  private static final String KEY_ID = "instance_id";
  private static final FirebaseInstanceId instance = new FirebaseInstanceId();

  private FirebaseInstanceId() {
  }

  /**
   * Works with no FirebaseApp, where Firebase throws IllegalStateException; this stub fails later,
   * in getToken, with IOException.
   */
  public static FirebaseInstanceId getInstance() {
    return instance;
  }

  /**
   * Blocking. The token is the installation id, ':' and a digest of that id, the sender id and the
   * scope, so it is the same for one installation and sender and differs between installations.
   * Throws IOException when no FirebaseApp was initialized.
   */
  public String getToken(String authorizedEntity, String scope) throws IOException {
    // No main-thread check; Firebase throws IOException there.
    String id = getId();
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest((id + "|" + authorizedEntity + "|" + scope).getBytes(StandardCharsets.UTF_8));
      return id + ":" + Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
  }

  /** The installation id, kept in the default app's (or else the first app's) SharedPreferences. */
  private String getId() throws IOException {
    Context context = appContext();
    synchronized (this) {
      SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String id = prefs.getString(KEY_ID, null);
      if (id == null) {
        byte[] raw = new byte[16];
        new SecureRandom().nextBytes(raw);
        id = Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        prefs.edit().putString(KEY_ID, id).commit();
      }
      return id;
    }
  }

  private static Context appContext() throws IOException {
    List<FirebaseApp> apps = FirebaseApp.getApps(null);
    if (apps.isEmpty()) {
      throw new IOException("SERVICE_NOT_AVAILABLE: no FirebaseApp is initialized");
    }
    for (FirebaseApp app : apps) {
      if (FirebaseApp.DEFAULT_APP_NAME.equals(app.getName())) {
        return app.getApplicationContext();
      }
    }
    return apps.get(0).getApplicationContext();
  }
}
