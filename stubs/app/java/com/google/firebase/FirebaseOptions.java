// Stand-in for Firebase's FirebaseOptions, which can't be had here. It is not the library's code:
// the options an app is initialized with (only the application id is used).
package com.google.firebase;

public final class FirebaseOptions {
  private final String applicationId;

  private FirebaseOptions(String applicationId) {
    this.applicationId = applicationId;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public static final class Builder {
    private String applicationId;

    public Builder() {
    }

    public Builder setApplicationId(String applicationId) {
      this.applicationId = applicationId;
      return this;
    }

    public FirebaseOptions build() {
      return new FirebaseOptions(applicationId);
    }
  }
}
