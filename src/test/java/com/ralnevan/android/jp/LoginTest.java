package com.ralnevan.android.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.UnityProxy;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.utils.TestUtils;
import com.ralnevan.android.utils.apptoappsso.Token;
import com.ralnevan.android.utils.sharedkeyvaluestore.SharedKeyValueStoreService;

import app.jp.login.WebDialog;
import app.web.SessionState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

import standin.ShadowSignatureCheck;
import support.TestHost;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
  /**
   * The app's own scheme; fromApp appends a path to it.
   */
  private static final String APP_URL = "ralnevan-jp-12000001:///";

  /**
   * Collects logout and nickname outcomes in call order; tests read it by index.
   */
  private final List<String> results = new ArrayList<>();

  @Test
  public void loginDialogLogsInAndTheNextCheckFindsTheSession() {
    TestHost.Listener listener = TestHost.login();
    String userId = listener.last();
    assertEquals("SB Coin", UnityProxy.GetvcNameStr());

    // A new check after login must find the existing session and report the same last event as the
    // login.
    Ralnevan.checkLoginStatus();

    TestHost.await(() -> listener.events.size() > 1);
    assertEquals(userId, listener.last());
  }

  @Test
  public void loginDialogReportsCancelAndAFailedPage() {
    TestHost.Listener listener = TestHost.listen(TestHost.initialize());
    UnityProxy.setupLoginDialog();
    Ralnevan.showLoginDialog(true);

    // Backing out of the login dialog reports cancel.
    controller().loginDialog.onBackPressed();
    TestHost.await(() -> listener.last() != null);
    assertEquals("cancel", listener.last());

    // An SSO answer sends the dialog to a platform host that can't be reached.
    fromApp("sso_response?redirect_uri=" + Uri.encode("https://ssl.sb-sp.platform.example/_lg?sso=end"), false);
    TestHost.await(() -> listener.events.size() > 1);
    // The unreachable page ends the login with error code -6.
    assertEquals("error:-6", listener.last());
  }

  @Test
  public void resumeRechecksTheSessionAndRenewsTheToken() {
    TestHost.login();
    Activity activity = (Activity) Ralnevan.getCurrentActivity();
    Ralnevan.onResume(activity);
    // The token is captured after a resume so that renewal can be detected as a different value.
    String token = SessionState.instance.sessionStore.token;

    // Pausing clears the refresh timer. The next resume restarts the timer and renews the token.
    Ralnevan.onPause(activity);
    assertNull(controller().refreshTimer);
    Ralnevan.onResume(activity);

    TestHost.await(() -> !token.equals(SessionState.instance.sessionStore.token));
    assertNotNull(controller().refreshTimer);
  }

  @Test
  public void logoutDialogEndsTheSessionAndLoginWorksAgain() {
    TestHost.Listener listener = TestHost.login();
    // The page's session cookie is kept where a device keeps it, in the WebView's cookie store.
    String session = CookieManager.getInstance().getCookie("https://sb-sp.platform.example/")
        .replaceFirst(".*(sb_session=[0-9a-f-]+).*", "$1");
    // The regex keeps only the sb_session pair from the cookie header, so this check ensures a
    // real session value is used for the removal check below.
    assertTrue(session, session.startsWith("sb_session="));

    // Logout must clear the session ID, the remember-me token and that cookie, and a later login
    // dialog must still complete.
    Ralnevan.showLogoutDialog(logoutCallback());

    TestHost.await(() -> !results.isEmpty());
    assertEquals("success", results.get(0));
    assertNull(SessionState.instance.sessionId);
    assertNull(controller().getRememberMeToken());
    assertFalse(CookieManager.getInstance().getCookie("https://sb-sp.platform.example/").contains(session));
    Ralnevan.showLoginDialog();
    TestHost.await(() -> listener.events.size() > 1);
    assertTrue(listener.last().startsWith("complete:"));
  }

  @Test
  public void logoutIsCancelledByBackOrWhenNotInitialized() {
    // With Platform.instance cleared, logout reports cancel synchronously; results is read without
    // any wait.
    Platform.instance = null;
    Ralnevan.showLogoutDialog(logoutCallback());
    assertEquals("cancel", results.get(0));

    TestHost.Listener listener = TestHost.listen(TestHost.initialize());
    Ralnevan.showLogoutDialog(logoutCallback());
    // Backing out of the logout web dialog reports the second cancel.
    webDialog().onBackPressed();
    TestHost.await(() -> results.size() > 1);
    assertEquals("cancel", results.get(1));

    Ralnevan.showLoginDialog();
    // After the cancelled logout, the login dialog's first web view loads the remember-me URL.
    assertTrue(shadowOf(controller().loginDialog.getWebView(0)).getLastLoadedUrl().contains("/_sdk_remember_me?"));
    TestHost.await(() -> listener.last() != null);
  }

  @Test
  public void logoutFromTheLoginPageEndsTheSession() {
    TestHost.Listener listener = TestHost.login();

    // The login page's own logout command clears the session, so the next check reports required.
    offer(controller().loginDialog.getWebView(0), "ngcore:///logout");

    TestHost.await(() -> SessionState.instance.sessionId == null);
    Ralnevan.checkLoginStatus();
    TestHost.await(() -> listener.events.size() > 1);
    assertEquals("required", listener.last());
  }

  @Test
  public void nicknameIsRegisteredOnce() {
    String userId = TestHost.login().userId();
    // The callback stores the boolean as a string, so results holds "false" or "true".
    Ralnevan.OnNicknameRegistrationComplete callback = registered -> results.add("" + registered);

    Ralnevan.showNicknameRegistrationDialog("Taro", callback);
    // A command that only ends like dismiss_window does not end the registration.
    offer(webDialog().webView, "ngcore:///");
    // Asserted before any wait, to show that the bare command had no synchronous effect.
    assertTrue(results.isEmpty());

    TestHost.await(() -> !results.isEmpty());
    // The first registration ends with false and stores the nickname on the server. The second
    // call answers true immediately, with no wait.
    assertEquals("false", results.get(0));
    assertEquals("Taro", TestHost.server().users.get(userId).nickname);
    Ralnevan.showNicknameRegistrationDialog("Jiro", callback);
    assertEquals("true", results.get(1));
  }

  @Test
  public void appSchemeReturnsReachTheLogin() {
    // With the game not running, the link starts the proxy as the task's root, which boots the game.
    Activity launched = TestHost.initialize(fromApp("sso_response?token=sso-token&provider=browser", true));
    TestHost.Listener cold = TestHost.listen(launched);
    // The resume acts on the SSO token carried by the link and establishes a session.
    Ralnevan.onResume(launched);
    TestHost.await(() -> SessionState.instance.sessionId != null);
    Ralnevan.checkLoginStatus();
    TestHost.await(() -> cold.last() != null);
    assertTrue(cold.last(), cold.last().startsWith("complete:"));
    offer(controller().loginDialog.getWebView(0), "ngcore:///logout");
    TestHost.await(() -> SessionState.instance.sessionId == null);
    // Resumed again, the game checks the session instead of signing on again.
    Ralnevan.onResume(launched);
    Ralnevan.onResume(launched);
    TestHost.await(() -> "required".equals(cold.last()));

    Activity activity = TestHost.initialize();
    TestHost.Listener listener = TestHost.listen(activity);
    Ralnevan.checkLoginStatus();
    TestHost.await(() -> listener.last() != null);

    // The skip_browser_sso=1 from the affiliate launch carries into the login page opened by the
    // next link. The already-encoded token appears in that page's URL unchanged.
    fromApp("from_aff_app_launch?skip_browser_sso=1", false);
    fromApp("sso_response?token=sso-token%3D%3D&provider=browser", false);
    String ssoPage = shadowOf(controller().loginDialog.getWebView(0)).getLastLoadedUrl();
    assertTrue(ssoPage, ssoPage.contains("/_lg?") && ssoPage.contains("skip_browser_sso=1"));
    assertTrue(ssoPage, ssoPage.contains("token=sso-token%3D%3D"));
    TestHost.await(() -> listener.last().startsWith("complete:"));

    // The login dialog sends the user to another app, which comes back through /login_complete.
    Ralnevan.showLoginDialog();
    UnityProxy.dismissLoginDialog();
    fromApp("login_complete", false);
    Ralnevan.onResume(activity);
    // The round trip adds no new result: the last event is still the one at index 1, and there are
    // three in all.
    assertEquals(listener.events.get(1), listener.last());
    assertEquals(3, listener.events.size());
  }

  @Test
  public void debugLoginLogsIn() {
    TestHost.Listener listener = TestHost.listen(TestHost.initialize());
    // Seeds an empty cookie and a padded cookie value, so the debug login must cope with both in
    // the cookie store.
    CookieManager.getInstance().setCookie("https://sb-sp.platform.example/", "empty=");
    CookieManager.getInstance().setCookie("https://sb-sp.platform.example/", "padded=YQ==");

    // Logs in with a username and password through the test utility instead of through the dialog.
    TestUtils.loginWithUsernameAndPassword("tester", "secret");

    TestHost.await(() -> listener.last() != null);
    assertTrue(listener.last().startsWith("complete:"));
  }

  @Test
  @Config(shadows = ShadowSignatureCheck.class)
  public void rememberMeTokenIsSharedWithSameSignatureAppsOnly() {
    TestHost.login();
    String token = controller().getRememberMeToken().rememberMeToken;
    PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
    String self = RuntimeEnvironment.getApplication().getPackageName();
    // The app itself gets signature 0a. The package at uid 10101 shares that signature and the one
    // at 10102 has 0b, so only the first may use the store.
    shadowOf(packages).getInternalMutablePackageInfo(self).signatures = new Signature[] {new Signature("0a")};
    install(10101, "jp.obtarel.othergame", "0a");
    install(10102, "com.example.stranger", "0b");
    Intent bind = new Intent().setClassName(self, SharedKeyValueStoreService.class.getName());
    // The store service must be exported so that other apps can bind to it.
    assertTrue(packages.resolveService(bind, 0).serviceInfo.exported);
    IBinder binder = Robolectric.buildService(SharedKeyValueStoreService.class, bind).create().get().onBind(bind);

    // Calls now appear to come from the matching app. Codes 1 and 2 get and put, and code 3 asks
    // whether a key is valid, answering 1 or 0.
    ShadowBinder.setCallingUid(10101);
    assertEquals(token, get(binder).rememberMeToken);
    put(binder, new Token("other-token", "jp.obtarel.othergame"));
    assertEquals("other-token", get(binder).rememberMeToken);
    assertEquals(1, transact(binder, 3, "remember_me_token", null).readInt());
    // A put without a value stores nothing; a key that no store keeps is not valid.
    put(binder, null);
    assertEquals("other-token", get(binder).rememberMeToken);
    assertEquals(0, transact(binder, 3, "other_key", null).readInt());

    // From the app with a different signature, get returns null, the key reads as invalid and the
    // put has no effect, as the app's own token below confirms.
    ShadowBinder.setCallingUid(10102);
    assertNull(get(binder));
    assertEquals(0, transact(binder, 3, "remember_me_token", null).readInt());
    put(binder, new Token("stranger-token", "com.example.stranger"));
    // Back under the app's own uid, the stored token is still the one the matching app put.
    ShadowBinder.setCallingUid(Process.myUid());
    assertEquals("other-token", controller().getRememberMeToken().rememberMeToken);
  }

  @Test
  public void sessionCallbackBranches() {
    TestHost.Listener listener = TestHost.listen(TestHost.initialize());
    Ralnevan.checkLoginStatus();
    TestHost.await(() -> listener.last() != null);
    // A new device is asked to log in.
    assertEquals("required", listener.last());
    // Web view 1 ran the check. The later asserts show that web view 0 holds the login page.
    WebView page = controller().loginDialog.getWebView(1);

    // Credentials JSON holding an error reports error:500. A valid oauth token and secret complete
    // the login as user 7 and store the token.
    offer(page, "ngcore:///session_callback?user_id=7&logged_in=1&credentialsInfo=" + Uri.encode("{\"error\":\"bad\"}"));
    assertEquals("error:500", listener.last());
    offer(page, "ngcore:///session_callback?user_id=7&logged_in=1&credentialsInfo="
        + Uri.encode("{\"credentials\":{\"oauth_token\":\"tok\",\"oauth_token_secret\":\"sec\"}}"));
    assertEquals("complete:7", listener.last());
    assertEquals("tok", SessionState.instance.sessionStore.token);

    // The check page asks for another user: the login page opens visibly.
    Ralnevan.checkLoginStatus();
    // please_login with other_user loads the login page in web view 0, and that login then
    // completes.
    offer(page, "ngcore:///session_callback?please_login=1&other_user=1");
    assertTrue(shadowOf(controller().loginDialog.getWebView(0)).getLastLoadedUrl().contains("/_lg?"));
    TestHost.await(() -> listener.events.size() > 3);
    assertTrue(listener.last().startsWith("complete:1"));

    // An enabled info view turns already_login into a request to log in. The server names no
    // further hosts.
    offer(page, "ngcore:///session_callback?already_login=1&allowed_hosts=&info_view="
        + Uri.encode("{\"enabled\":1,\"url\":\"/_info\"}"));
    assertEquals("required", listener.last());

    // A phone link leaves through the proxy, which hands on no URI grant.
    offer(controller().loginDialog.getWebView(0), "tel:0120000000");
    Intent viaProxy = shadowOf((Activity) Ralnevan.getCurrentActivity()).getNextStartedActivity();
    ((Intent) viaProxy.getParcelableExtra("OriginalIntent")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    RalnevanProxyActivity proxy = Robolectric.buildActivity(RalnevanProxyActivity.class, viaProxy).create().get();
    Intent out = shadowOf(proxy).getNextStartedActivity();
    assertEquals("tel:0120000000", out.getDataString());
    assertEquals(0, out.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
  }

  /**
   * Both outcomes append to results, so the order of calls shows in its indexes.
   */
  private Ralnevan.OnLogoutComplete logoutCallback() {
    return new Ralnevan.OnLogoutComplete() {
      public void onCancel() {
        results.add("cancel");
      }

      public void onSuccess() {
        results.add("success");
      }
    };
  }

  private static JPLoginController controller() {
    return (JPLoginController) LoginController.instance;
  }

  private static WebDialog webDialog() {
    return ((app.jp.login.WebDialogController) WebDialogController.instance).dialog;
  }

  /** The page in the view navigates to url. */
  private static void offer(WebView view, String url) {
    // Calls the client installed on the view directly, as the WebView would on navigation.
    shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
  }

  /** Another app opens ralnevan-jp-12000001:///path, while the game runs unless the proxy is the task's root. */
  private static Intent fromApp(String path, boolean taskRoot) {
    // Each link must resolve to the proxy activity. The returned intent is the one the proxy
    // started next.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_URL + path)).addCategory(Intent.CATEGORY_BROWSABLE);
    assertEquals(RalnevanProxyActivity.class.getName(),
        RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    ActivityController<RalnevanProxyActivity> proxy = Robolectric.buildActivity(RalnevanProxyActivity.class, intent);
    shadowOf(proxy.get()).setIsTaskRoot(taskRoot);
    proxy.create();
    return shadowOf(proxy.get()).getNextStartedActivity();
  }

  private static void install(int uid, String name, String signature) {
    // Registers a package with one signature and maps the uid to it, so the service can look up
    // the caller's package and signature.
    PackageInfo info = new PackageInfo();
    info.packageName = name;
    info.signatures = new Signature[] {new Signature(signature)};
    PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
    shadowOf(packages).installPackage(info);
    shadowOf(packages).setPackagesForUid(uid, name);
  }

  private static Parcel transact(IBinder binder, int code, String key, Token value) {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    // Writes the interface token, the key, and a presence flag followed by the Token when one is
    // given.
    data.writeInterfaceToken("com.ralnevan.android.utils.sharedkeyvaluestore.ISharedKeyValueStoreService");
    data.writeString(key);
    data.writeInt(value == null ? 0 : 1);
    if (value != null) {
      value.writeToParcel(data, 0);
    }
    try {
      // Codes are 1-based here: code 1 becomes FIRST_CALL_TRANSACTION.
      binder.transact(IBinder.FIRST_CALL_TRANSACTION + code - 1, data, reply, 0);
    } catch (android.os.RemoteException e) {
      // A remote exception fails the test as an assertion error.
      throw new AssertionError(e);
    }
    // Rethrows any exception the service wrote into the reply, leaving the reply positioned at the
    // result.
    reply.readException();
    return reply;
  }

  private static Token get(IBinder binder) {
    Parcel reply = transact(binder, 1, "remember_me_token", null);
    // A leading 0 means no Token; otherwise the Token follows in the parcel.
    return reply.readInt() == 0 ? null : Token.CREATOR.createFromParcel(reply);
  }

  private static void put(IBinder binder, Token token) {
    transact(binder, 2, "remember_me_token", token);
  }
}
