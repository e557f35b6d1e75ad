// Stand-in for Firebase's FirebaseOptions, which can't be had here. It is not the library's code:
// the options an app is initialized with (nothing here reads them).
package com.google.firebase;

public final class FirebaseOptions {
  public static final class Builder {
    public Builder setApplicationId(String applicationId) {
      return this;
    }

    /**
     * Checks nothing; Firebase requires an application id.
     */
    public FirebaseOptions build() {
      return new FirebaseOptions();
    }
  }
}
