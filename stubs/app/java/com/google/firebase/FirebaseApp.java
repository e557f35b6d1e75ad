// Stand-in for Firebase's FirebaseApp, which can't be had here. It is not the library's code: it
// keeps the initialized apps of this process by name ("[DEFAULT]" for the default app).
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseApp {
  public static final String DEFAULT_APP_NAME = "[DEFAULT]";

  private static final Map<String, FirebaseApp> apps = new LinkedHashMap<>();

  private final Context applicationContext;
  private final String name;

  private FirebaseApp(Context applicationContext, String name) {
    this.applicationContext = applicationContext;
    this.name = name;
  }

  public static List<FirebaseApp> getApps(Context context) {
    synchronized (apps) {
      return new ArrayList<>(apps.values());
    }
  }

  public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
    return initializeApp(context, options, DEFAULT_APP_NAME);
  }

  public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
    Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    synchronized (apps) {
      // The name is taken as given; Firebase trims it first.
      if (apps.containsKey(name)) {
        throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
      }
      FirebaseApp app = new FirebaseApp(appContext, name);
      apps.put(name, app);
      return app;
    }
  }

  public String getName() {
    return name;
  }

  public Context getApplicationContext() {
    return applicationContext;
  }
}
