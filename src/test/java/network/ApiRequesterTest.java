/*
 * Tests ApiRequester's JSON-RPC calls against a PlatformServer started in the test process: signed
 * calls from a logged-in session reach the registered methods, and server errors, a result that is
 * not an object, and an unreachable host reach the callback as the codes shown. The callback
 * stores each result as a JSONObject and each error as its code in one shared list, and the call
 * helper waits for each answer in turn, so an answer's index is its call's position in the test.
 * The last test drives HttpClient.executeSync directly.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.web.SessionState;

import com.ralnevan.android.Error;

import http.HttpClient;
import http.HttpResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.obtarel.android.http.HttpRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdk.RalnevanRequestHelper;
import standin.PlatformServer;
import support.TestHost;

@RunWith(RobolectricTestRunner.class)
public class ApiRequesterTest {
  /**
   * JUnit 4 makes a new test instance for each test method, so this list starts empty in every
   * test. Entries are JSONObjects for results and error codes for errors.
   */
  private final List<Object> answers = new ArrayList<>();
  private final ApiCallback callback = new ApiCallback() {
    @Override
    public void onResult(JSONObject result) {
      answers.add(result);
    }

    @Override
    public void onApiError(Error error, JSONObject json) {
      answers.add(error.getCode());
    }
  };

  /**
   * The answer arrives asynchronously, so this records the list's size and then runs the main
   * looper through TestHost.await until one more entry appears, failing after ten seconds; the
   * answer can then be read at index before.
   */
  private void call(ApiRequester requester, String method, JSONObject params) {
    int before = answers.size();
    requester.callJsonRpc(method, params, callback);
    TestHost.await(() -> answers.size() > before);
  }

  @Test
  public void signedCallIsAcceptedAndForgedOneRefused() throws Exception {
    TestHost.login();
    // test.echo returns the caller's user id and the params it received, so the test can check
    // both who signed and what arrived.
    PlatformServer.start().methods.put("test.echo", (user, params) -> new JSONObject().put("user", user.id).put("echo", params));
    ApiRequester requester = RalnevanRequestHelper.buildRequest();
    assertEquals("https://sb.sp.platform-api.example/api/jsonrpc", requester.baseUrl);

    // The space in the value must be escaped on the way, and the echo shows it arrives unchanged.
    call(requester, "test.echo", new JSONObject().put("a", "b c"));
    JSONObject result = (JSONObject) answers.get(0);
    // The server takes the caller from the signed request, and that id matches the session the
    // login created.
    assertEquals(SessionState.instance.sessionId, result.getString("user"));
    assertEquals("b c", result.getJSONObject("echo").getString("a"));

    // The request is now signed with a secret the server does not hold, so the call is refused,
    // and that refusal reaches onApiError as 500.
    SessionState.instance.sessionStore.tokenSecret = "forged";
    call(requester, "test.echo", new JSONObject());
    assertEquals(500, answers.get(1));
  }

  @Test
  public void errorsAndOddResultsMapAsTheCodeSays() throws Exception {
    TestHost.login();
    PlatformServer server = PlatformServer.start();
    server.methods.put("test.fail", (user, params) -> {
      throw new PlatformServer.RpcError(params.getInt("code"), "failed");
    });
    server.methods.put("test.id", (user, params) -> "1234");
    ApiRequester requester = RalnevanRequestHelper.buildRequest();

    // These four calls give answers 0 to 3: JSON-RPC code -32603 maps to 500, -32000 to 400, 0 to
    // 200, and an unregistered method to 400.
    call(requester, "test.fail", new JSONObject().put("code", -32603));
    call(requester, "test.fail", new JSONObject().put("code", -32000));
    call(requester, "test.fail", new JSONObject().put("code", 0));
    call(requester, "no.such.method", new JSONObject());
    assertEquals(List.of(500, 400, 200, 400), answers);

    // A result that is not an object hands over the whole reply.
    call(requester, "test.id", new JSONObject());
    assertEquals("1234", ((JSONObject) answers.get(4)).getString("result"));

    // No reply at all: the network is unavailable.
    requester.setBaseUrl("https://unreachable.platform.example/api/jsonrpc");
    call(requester, "test.id", new JSONObject());
    assertEquals(10002, answers.get(5));
  }

  @Test
  public void errorWithACodeThatIsNoNumberIsAServerError() {
    // This calls the callback's onSuccess with a raw reply, with no network involved, so the list
    // holds only what the parsing produces. The code "E42" is not a number, and the reply is
    // reported as 500.
    callback.onSuccess("{\"Error\":{\"Code\":\"E42\",\"Message\":\"failed\"}}");
    assertEquals(List.of(500), answers);
  }

  @Test
  public void syncGetIsAnsweredAndAPathWithoutBaseUrlFailsWithIOException() throws Exception {
    // HttpClient is used here without login; only the server has to be running.
    TestHost.server();
    HttpClient client = new HttpClient();
    client.setBaseUrl("https://sb-sp.platform.example");
    HttpRequest get = new HttpRequest();
    get.setPath("/_get_community_button_badge");
    HttpResult result = client.executeSync(get);
    assertEquals(200, result.statusCode.intValue());
    assertEquals("{\"result\":{\"badge\":0}}", result.body);

    // This new client has no base URL, so the same relative path cannot be sent and executeSync
    // throws IOException.
    assertThrows(IOException.class, () -> new HttpClient().executeSync(get));
  }
}
