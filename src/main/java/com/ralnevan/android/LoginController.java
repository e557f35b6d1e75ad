/*
 * Abstract base for login handling, exposed through one static instance that getInstance returns
 * or refuses with SDKException while unset. Subclasses supply the login, logout and session
 * operations and the progress callbacks. setObserver keeps one EventBus observer registered at a
 * time.
 */
package com.ralnevan.android;

import app.web.ErrorHandlingWebViewClient;

import com.ralnevan.android.lang.SDKException;

import sdk.EventBus;
import sdk.EventListener;

public abstract class LoginController {

  public static LoginController instance;
  public static EventListener observer;

  /**
   * Both start as empty strings rather than null.
   */
  public String sessionToken = "";
  public String pendingUserId = "";

  /** The virtual currency's name and unit, from the app_info of the last login. */
  public String vcName;
  public String vcUnitName;

  /**
   * Constants follow the order of the callbacks onLoginStarted, onLoginCallbackReceived and
   * onLoginDone.
   */
  public enum LoginSequence {
    NOT_IN_SEQUENCE,
    STARTED,
    CALLBACK_RECEIVED,
    LOGIN_DONE
  }

  public abstract void login() throws SDKException;

  public abstract void loginWithUserId(String userId) throws SDKException;

  public abstract void loginWithCredentials(String username, String password);

  public abstract void logout(Ralnevan.OnLogoutComplete onLogoutComplete);

  public abstract void logout(Ralnevan.OnLogoutComplete onLogoutComplete, ErrorHandlingWebViewClient wc);

  public abstract void setAutoLogin(boolean autoLogin);

  public abstract boolean isAllowedHost(String host);

  public abstract void resetSession();

  public abstract void setLoggedIn(boolean loggedIn) throws SDKException;
  
  public abstract void setSessionToken(String sessionToken);

  public static LoginController getInstance() throws SDKException {
    if (instance == null) {
      throw new SDKException("LoginController is not initialized yet.");
    }

    return instance;
  }

  public void setObserver(EventListener listener) {
    // Removes the previous observer first so only the newest listener stays registered. The field
    // is static, so all instances share this single slot.
    if (observer != null) EventBus.getInstance().deleteObserver(observer);
    observer = listener;
    EventBus.getInstance().addObserver(observer);
  }

  public abstract void onLoginStarted();

  public abstract void onError(Error error);

  public abstract void onLoginCallbackReceived();

  public abstract void onLoginDone();
}
