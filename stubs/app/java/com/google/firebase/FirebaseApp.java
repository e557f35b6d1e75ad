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
  private final FirebaseOptions options;

  private FirebaseApp(Context applicationContext, String name, FirebaseOptions options) {
    this.applicationContext = applicationContext;
    this.name = name;
    this.options = options;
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
      if (apps.containsKey(name)) {
        throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
      }
      FirebaseApp app = new FirebaseApp(appContext, name, options);
      apps.put(name, app);
      return app;
    }
  }

  /** The default app; throws IllegalStateException when it was not initialized. */
  public static FirebaseApp getInstance() {
    synchronized (apps) {
      FirebaseApp app = apps.get(DEFAULT_APP_NAME);
      if (app == null) {
        throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
      }
      return app;
    }
  }

  public String getName() {
    return name;
  }

  public Context getApplicationContext() {
    return applicationContext;
  }

  public FirebaseOptions getOptions() {
    return options;
  }
}
