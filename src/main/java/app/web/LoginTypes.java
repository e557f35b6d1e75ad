package app.web;

/**
 * Holds constants only and is never instantiated.
 */
public final class LoginTypes {
  private LoginTypes() {}

  /** How a login flow was entered or left; handed to LoginController.setSessionToken. */
  public static final class LoginFlowKind {
    private LoginFlowKind() {}

    public static final String APP_SCHEME = "app_scheme";
    public static final String CANCELED = "canceled";
  }
}
