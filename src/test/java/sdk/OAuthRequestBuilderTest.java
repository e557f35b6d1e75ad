/*
 * Checks OAuthRequestBuilder's HMAC-SHA1 signature against the worked example of the OAuth 1.0
 * specification. The test overrides nonce and timestamp so that they return the example's fixed
 * values, which makes the signature deterministic and comparable.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
    credentials.consumerKey = "dpx95u4j0o4d8s18";
    credentials.consumerSecret = "kd24iq12o263ja94";
    credentials.token = "nnpp935s01sl7vtp";
    credentials.tokenSecret = "pfsferu6ol9j7j98";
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

    // The stored signature is percent-encoded: tR3+Ty81lMeYAr/Fid0kMTYa/WM= becomes the string
    // below, with + as %2B, / as %2F and = as %3D.
    assertEquals("tR3%2BTy81lMeYAr%2FFid0kMTYa%2FWM%3D", builder.params.get("oauth_signature"));
    // The query string lists parameters in key order, so the request's file comes before every
    // oauth_ parameter.
    assertTrue(builder.toQueryString().startsWith("file=vacation.jpg&oauth_consumer_key=dpx95u4j0o4d8s18&"));
    // The copy made by the constructor keeps the caller's credentials apart from the builder's.
    builder.credentials.tokenSecret = "";
    assertEquals("pfsferu6ol9j7j98", credentials.tokenSecret);
  }
}
