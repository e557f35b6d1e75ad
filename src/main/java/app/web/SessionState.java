/*
 * Holds session data: OAuth credentials, session id and logged-in flag, behind a static instance
 * that may be null.
 */
package app.web;

import sdk.OAuthCredentials;

public class SessionState {
  // ** STATIC **//
  
  public static SessionState instance;

  public static SessionState getInstance() {
    return instance;
  }

  // ** INSTANCE **//
  
  public final OAuthCredentials sessionStore = new OAuthCredentials();
  public String sessionId;
  public boolean loggedIn = false;

  public String getSessionId() {
    return sessionId;
  }

}
