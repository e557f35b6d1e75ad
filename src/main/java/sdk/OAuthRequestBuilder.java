/*
 * Signs requests with OAuth 1.0 HMAC-SHA1. sign encodes the caller's parameters into params and
 * adds the oauth_* fields. It then builds the signature base from the method, the URL and the
 * sorted params, signs that base with the two secrets and stores the encoded result as
 * oauth_signature. toQueryString joins params into the query. params stays sorted because it is a
 * TreeMap. sign clears it first, so a builder holds one request's parameters at a time.
 */
package sdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

/**
 * OAuth 1.0 HMAC-SHA1 signing. params holds the percent-encoded parameters, sorted by name.
 */
public class OAuthRequestBuilder {
    private static final SecureRandom RANDOM = new SecureRandom();

    public OAuthCredentials credentials;
    public final Map<String, String> params = new TreeMap<>();
    public String authorizationHeader;

    public OAuthRequestBuilder() {
        this.credentials = new OAuthCredentials();
    }

    public OAuthRequestBuilder(OAuthCredentials credentials) {
        // The credentials are copied, so later changes to the caller's object do not reach this
        // builder. setCredentials, in contrast, stores the reference it is given.
        this.credentials = new OAuthCredentials(credentials);
    }

    public void setCredentials(OAuthCredentials credentials) {
        this.credentials = credentials;
    }

    public void reset() {
        params.clear();
        authorizationHeader = null;
    }

    public String nonce() {
        // A random hex part followed by the hex nanosecond clock.
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(System.nanoTime());
    }

    public String timestamp() {
        // Whole seconds, truncated; for example 12345678 ms gives "12345".
        return Long.toString(System.currentTimeMillis() / 1000);
    }

    /** Percent-encodes as RFC 3986 asks: only letters, digits and "-._~" stay as they are. */
    public static String urlEncode(String text) throws UnsupportedEncodingException {
        if (text == null) {
            return "";
        }
        // URLEncoder does form encoding, and the three replaces correct it. For example, "a b*~"
        // is first encoded as "a+b*%7E" and ends as "a%20b%2A~". A literal "+" in the input is
        // already %2B, so only spaces turn into %20.
        return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /** METHOD&url&params, each part encoded; the params are already encoded and sorted by name. */
    public String signatureBase(String method, String url, Map<String, String> encodedParams) {
        try {
            // The joined query is encoded a second time, so its "&" and "=" become %26 and %3D.
            // Copying into a new TreeMap sorts the params by name whatever map type is passed.
            return method.toUpperCase() + "&" + urlEncode(url) + "&" + urlEncode(join(new TreeMap<>(encodedParams)));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64 of HMAC-SHA1(base) keyed by consumerSecret&tokenSecret. */
    public String signature(String base) {
        try {
            // The key is "consumerSecret&tokenSecret", each part encoded. A null tokenSecret
            // encodes to "", so the key then ends in "&".
            return CryptoUtils.hmacSha1Base64(urlEncode(credentials.consumerSecret) + "&" + urlEncode(credentials.tokenSecret), base);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs a request to url with the given plain parameters; toQueryString then gives its query. */
    public void sign(String method, String url, TreeMap<String, String> plainParams) {
        // Clearing first stops params from a previous request from entering this signature.
        reset();
        try {
            for (Map.Entry<String, String> entry : plainParams.entrySet()) {
                params.put(urlEncode(entry.getKey()), urlEncode(entry.getValue()));
            }
            params.put("oauth_consumer_key", urlEncode(credentials.consumerKey));
            params.put("oauth_nonce", urlEncode(nonce()));
            params.put("oauth_signature_method", "HMAC-SHA1");
            params.put("oauth_timestamp", timestamp());
            // oauth_token is added, and so signed, only when the token is non-empty.
            if (credentials.token != null && credentials.token.length() > 0) {
                params.put("oauth_token", urlEncode(credentials.token));
            }
            params.put("oauth_version", "1.0");
            // The base is built from every param added so far, so all other oauth_* fields must be
            // added before this line. oauth_signature is left out of its own base. Base64 output
            // can contain "+", "/" and "=", so it is encoded as well.
            params.put("oauth_signature", urlEncode(signature(signatureBase(method, url, params))));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toQueryString() {
        return join(params);
    }

    /** name=value pairs joined by "&", in the map's order. */
    private static String join(Map<String, String> encodedParams) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : encodedParams.entrySet()) {
            // A separator goes only between pairs, so an empty map gives "".
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return query.toString();
    }
}
