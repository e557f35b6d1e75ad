package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OAuthRequestBuilderTest {

  /** The HMAC-SHA1 example of the OAuth 1.0 specification, appendix A.5. */
  @Test
  public void signsThePublishedExample() {
    OAuthCredentials credentials = new OAuthCredentials();
    credentials.consumerKey = "dpf43f3p2l4k3l03";
    credentials.consumerSecret = "kd94hf93k423kf44";
    credentials.token = "nnch734d00sl2jdk";
    credentials.tokenSecret = "pfkkdhi9sl3r4s00";
    OAuthRequestBuilder builder = new OAuthRequestBuilder(credentials) {
      @Override
      public String nonce() {
        return "kllo9940pd9333jh";
      }

      @Override
      public String timestamp() {
        return "1191242096";
      }
    };
    TreeMap<String, String> params = new TreeMap<>();
    params.put("file", "vacation.jpg");
    params.put("size", "original");

    builder.sign("GET", "http://photos.example.net/photos", params);

    assertEquals("tR3%2BTy81lMeYAr%2FFid0kMTYa%2FWM%3D", builder.params.get("oauth_signature"));
    assertTrue(builder.toQueryString().startsWith("file=vacation.jpg&oauth_consumer_key=dpf43f3p2l4k3l03&"));
    // The copy made by the constructor keeps the caller's credentials apart from the builder's.
    builder.credentials.tokenSecret = "";
    assertEquals("pfkkdhi9sl3r4s00", credentials.tokenSecret);
  }

  @Test
  public void encodesAsRfc3986() throws Exception {
    assertEquals("a%20b%2A~%2B%26", OAuthRequestBuilder.urlEncode("a b*~+&"));
  }

  @Test
  public void parsesQueryAndFragmentOfUrlsAndBareQueries() {
    Bundle url = UrlUtils.parseUrlParams("ngcore:///session_callback?user_id=12&app_info=%7B%22a%22%3A1%7D#inv_list=1,2");
    assertEquals("12", url.getString("user_id"));
    assertEquals("{\"a\":1}", url.getString("app_info"));
    assertEquals("1,2", url.getString("inv_list"));

    Bundle fragmentOnly = UrlUtils.parseUrlParams("ngcore:///dismiss_window#nickname_already_registered=true");
    assertEquals("true", fragmentOnly.getString("nickname_already_registered"));

    Bundle bare = UrlUtils.parseUrlParams("oauth_token=t%2B1&please_login");
    assertEquals("t+1", bare.getString("oauth_token"));
    assertTrue(bare.containsKey("please_login"));
  }
}
