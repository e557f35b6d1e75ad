package network;

import app.core.StringUtils;
import app.web.SessionState;
import android.util.Base64;
import android.util.Log;

import com.ralnevan.android.Error;
import com.ralnevan.android.Platform;
import com.ralnevan.android.network.lang.InvalidCredentialsConfigurationException;

import cookies.Pair;

import http.HttpClient;
import http.ResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.CookieStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import jp.obtarel.android.http.HttpRequest;

import sdk.OAuthCredentials;
import sdk.OAuthRequestBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client that signs every request with OAuth 1.0 HMAC-SHA1 before sending it, either in an
 * Authorization header or in the query string, depending on useOAuthHeader.
 */
public class ApiRequester extends HttpClient {
  /** Specifies if the request should be sent with oauth signed http header information. */
  public boolean useOAuthHeader = true;
  /** Oauth credential used for signing the requests. */
  public OAuthCredentials credentials;
  /** Builder used for oauth signing */
  public OAuthRequestBuilder builder;
  /** OAuth version used for signing the header. */
  public int oauthVersion;

  /**
   * Construct an API requester
   * @param creds Oauth credential to use for signing the requests.
   * @param oauthVersion OAuth version to sign with; version 2 is not supported.
   */
  public ApiRequester(OAuthCredentials creds, CookieStore cookies, int oauthVersion, String protocol, String hostName,
                      String pathPrefix, String pathVersion, String sdkVersion) throws InvalidCredentialsConfigurationException {
    super();
    // Check the credentials are valid.
    if (!this.hasValidCredentials(creds)) {
      // Thrown before any field is set, so a rejected requester never holds credentials or a
      // builder.
      throw new InvalidCredentialsConfigurationException();
    }
    this.credentials = creds;
    this.builder = new OAuthRequestBuilder(creds);
    // Version 2 is rejected here, so execute only sees version 2 if the public oauthVersion field
    // is changed after construction.
    boolean bearerAuth = oauthVersion == 2;
    if (bearerAuth) {
      throw new RuntimeException("Not implemented yet.");
    }
    this.setUserAgent(buildUserAgent());
    this.setBaseUrl(protocol + "://" + hostName + pathPrefix + pathVersion);
    // Remember what version we are so that we can sign the request accordingly when the caller gives us a request.
    this.oauthVersion = oauthVersion;
  }

  /**
   * Check if the oauth credential is valid.
   * @param creds credential to be checked
   * @return true if the credential is valid otherwise false.
   */
  public final boolean hasValidCredentials(OAuthCredentials creds) {
    // Null credentials, or a null consumer key and secret with an empty token and token secret,
    // are invalid. Otherwise both consumer key and secret must be non-empty.
    if (creds == null) {
      return false;
    } else if  (
        /* Consumer key and secret are null and */
        (creds.consumerKey == null && creds.consumerSecret == null) &&
        /* token and token secret are empty */
        ((creds.token == null || creds.token.length() == 0) &&
        (creds.tokenSecret == null || creds.tokenSecret.length() == 0))) {
      return false;
    }
    return !(creds.consumerKey == null || creds.consumerSecret == null
        || creds.consumerKey.length() == 0 || creds.consumerSecret.length() == 0);
  }

  /**
   * Build user agent string for this native sdk and platform version.
   */
  public String buildUserAgent() {
    // Yields "nativesdk-android/1.11.0".
    StringBuilder sb = new StringBuilder();
    sb.append("nativesdk-");
    sb.append("android");
    sb.append("/");
    sb.append("1.11.0");

    return sb.toString();
  }

  /**
   * Sign the request and send it to the server.
   */
  @Override
  public void executeAsync(HttpRequest request, ResponseHandler handler) {

    // A new builder on every call, so signing state from the previous request is not carried over.
    builder = new OAuthRequestBuilder(credentials);

    /* For OAuth signed header, build the Authorization header */
    if (this.useOAuthHeader) {
      String oAuthHeader = null;

      if (this.oauthVersion == 2) {
        // Bearer tokens are not supported; the header carries no token.
        oAuthHeader = StringUtils.concat("bearer: ", null);
      }
      else {
        // Any version other than 1 or 2 is stored back as 1, so this is logged only once per
        // requester.
        if (this.oauthVersion != 1) {
          Log.e("RalnevanHttpClient", "Unimplemented oauth version used: " + this.oauthVersion + ". Default to v1");
          this.oauthVersion = 1;
        }
        /* Add all the value pairs to the signing parameters, in order to derive the oauth signature */
        ArrayList<Pair> values = new ArrayList<>(request.getQueryParams());
        // Append with other required parameters.
        values.add(new Pair("xoauth_requestor_id", SessionState.instance.sessionId));
        try {
          // The carrier name is percent-encoded here and again when copied into the signing
          // parameters below. UTF-8 is a required charset, so the catch does not run.
          values.add(new Pair(
              "xoauth_mobile_carrier",
              java.net.URLEncoder.encode(Platform.getInstance().carrierName, "UTF-8")
          ));
        } catch (UnsupportedEncodingException e) {
        }
        OAuthRequestBuilder headerBuilder = this.builder;
        String method = request.getMethod();
        String url = this.baseUrl + request.getPath();
        String body = request.getBody();
        // The header is only built once per builder.
        if (headerBuilder.authorizationHeader == null) {
          headerBuilder.reset();
          // TreeMap orders the parameters by name and keeps only the last value for a repeated
          // name.
          TreeMap<String, String> sortedParams = new TreeMap<>();
          for (Pair param : values) {
            sortedParams.put((String) param.first, (String) param.second);
          }
          // Signs with the session's credentials, not the ones passed to the constructor.
          headerBuilder.credentials = SessionState.instance.sessionStore;
          try {
            for (String key : sortedParams.keySet()) {
              String value = sortedParams.get(key);
              headerBuilder.params.put(OAuthRequestBuilder.urlEncode(key), OAuthRequestBuilder.urlEncode(value));
            }
            headerBuilder.params.put("oauth_consumer_key", OAuthRequestBuilder.urlEncode(headerBuilder.credentials.consumerKey));
            headerBuilder.params.put("oauth_nonce", OAuthRequestBuilder.urlEncode(headerBuilder.nonce()));
            headerBuilder.params.put("oauth_signature_method", OAuthRequestBuilder.urlEncode("HMAC-SHA1"));
            headerBuilder.params.put("oauth_timestamp", OAuthRequestBuilder.urlEncode(headerBuilder.timestamp()));
            headerBuilder.params.put("oauth_token", OAuthRequestBuilder.urlEncode(headerBuilder.credentials.token));
            headerBuilder.params.put("oauth_version", OAuthRequestBuilder.urlEncode("1.0"));

            // Base64 encoded SHA-1 hash of the request body.
            String bodyHash;
            // SHA-1 gives 20 bytes, which Base64 turns into 28 characters. NO_WRAP keeps a newline
            // out of the header value.
            try {
              MessageDigest digest = MessageDigest.getInstance("SHA-1");
              digest.reset();
              digest.update(body.getBytes());
              byte[] hashBytes = Base64.encode(digest.digest(), Base64.NO_WRAP);
              bodyHash = new String(hashBytes).trim();
            } catch (NoSuchAlgorithmException e) {
              e.printStackTrace();
              bodyHash = null;
            }
            headerBuilder.params.put("oauth_body_hash", OAuthRequestBuilder.urlEncode(bodyHash));

            // Create Oauth signature
            String oAuthSignature = headerBuilder.signature(headerBuilder.signatureBase(method, url, headerBuilder.params));
            // Added after the signature base is built, so the signature does not cover itself.
            headerBuilder.params.put("oauth_signature", OAuthRequestBuilder.urlEncode(oAuthSignature));
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }

          // Only oauth values go into the header.
          headerBuilder.authorizationHeader = "OAuth ";
          int count = 0;
          for (Map.Entry<String, String> entry : headerBuilder.params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!key.startsWith("oauth_") && !key.startsWith("xoauth_")) {
              continue;
            }
            if (count != 0) {
              headerBuilder.authorizationHeader = headerBuilder.authorizationHeader + ",";
            }
            headerBuilder.authorizationHeader = headerBuilder.authorizationHeader + key + "=\"" + value + "\"";
            count++;
          }
        }
        oAuthHeader = headerBuilder.authorizationHeader;
      }
      request.setHeader("Authorization", oAuthHeader);

      // Always add the device locale to be the Accept-Language header.
      String locale = Locale.getDefault().getLanguage();
      if (locale.length() == 0) {
        Log.e("RalnevanHttpClient", "RalnevanHttpClient - Unable to get default locale for this device, using en instead");
        locale = "en";
      }
      request.setHeader("Accept-Language", locale);
    }
    /* Values will be constructed in query for Oauth signature */
    else {
      // Query-string signing: the oauth values become query parameters.
      String url = this.baseUrl + request.getPath();
      try {
        // Add oauth values to query
        // Reset oauth values.
        this.builder.reset();

        request.addQueryParam("oauth_consumer_key", builder.credentials.consumerKey);
        request.addQueryParam("oauth_nonce", this.builder.nonce());
        request.addQueryParam("oauth_signature_method", "HMAC-SHA1");
        request.addQueryParam("oauth_timestamp", this.builder.timestamp());
        // The token is left out when empty, whereas header mode always sends oauth_token.
        String oauthToken = this.builder.credentials.token;
        if (oauthToken != null && oauthToken.length() > 0) {
          request.addQueryParam("oauth_token", this.builder.credentials.token);
        }
        request.addQueryParam("oauth_version", "1.0");

        // Add query and post params to the oauth builder.
        for (Pair<String, String> param : request.getQueryParams()) {
          this.builder.params.put(param.first, OAuthRequestBuilder.urlEncode(param.second));
        }

        // Create Oauth signature
        String sigBase = this.builder.signatureBase(request.getMethod(), url, builder.params);
        String oAuthSignature = this.builder.signature(sigBase);
        // Added after the signature base is computed, so it is not part of it.
        request.addQueryParam("oauth_signature", oAuthSignature);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    // Send the http request.
    super.executeAsync(request, handler);
  }


  /**
   * Call a remote api endpoint through json-rpc with the given params
   */
  public void callJsonRpc(String endpoint, JSONObject params, final ApiCallback apiCallback) {
    JSONObject req = new JSONObject();
    try {
      req.put("jsonrpc", "2.0");
      req.put("method", endpoint);
      // Seconds since the epoch, e.g. 12345678 ms gives "12345", so two calls in the same second
      // share an id.
      req.put("id", Long.toString((new Date()).getTime() / 1000));
      req.put("params", params);
      HttpRequest resourceRequest = new HttpRequest();
      resourceRequest.setHeader("Content-type", "application/json; charset=utf-8");
      resourceRequest.setBody(req.toString());
      resourceRequest.setMethod("POST");
      // A JSON-RPC error object makes isErrorResponse's getBoolean throw, which counts as "not an
      // error". Such responses therefore arrive in onResult and are handled by its "error" branch.
      this.executeAsync(resourceRequest, new ApiCallback() {

        @Override
        public void onApiError(Error error, JSONObject jsonObject) {
          apiCallback.onApiError(error, jsonObject);
        }

        @Override
        public void onResult(JSONObject jsonData) {
          // First check if the response contains any data.
          if (jsonData.has("result")) {
            // An explicit null result is reported as onResult(null).
            if (jsonData.isNull("result")) {
              apiCallback.onResult(null);
            }
            else {
              // Hand back the result object when there is one.
              JSONObject resultObject = jsonData.optJSONObject("result");
              // A result that is an array, string or number is not an object, so the whole
              // response is passed instead.
              if (resultObject != null) {
                apiCallback.onResult(resultObject);
              }
              // Otherwise supply the entire response.
              else {
                apiCallback.onResult(jsonData);
              }
            }
          }
          else if (jsonData.has("error")) {
            // jsonrpc specifies there can be a single error description
            String simpleError = jsonData.optString("error");
            JSONObject errorObj = jsonData.optJSONObject("error");
            String errorDesc = simpleError;
            int errorCode = 0;
            // When "error" is not an object, the code stays 0 and its text is the description.
            if (errorObj != null) {
              // If jsonrpc error response
              errorCode = errorObj.optInt("code");
              errorDesc = errorObj.optString("message");
              // Maps JSON-RPC codes to HTTP-like ones: -32603 becomes 500, any other negative code
              // becomes 400, and 0 or a missing code becomes 200. Positive codes are kept, e.g.
              // -32601 gives 400.
              if (errorCode <= 0) {
                if (errorCode < 0) {
                  switch (errorCode) {
                    case -32603: errorCode = 500;break;
                    case -32600:
                    case -32601:
                    case -32602:
                    case -32700:
                    default:
                      errorCode = 400;
                      break;
                  }
                }
                else {
                  errorCode = 200;
                }
              }
            }
            apiCallback.onApiError(new Error(errorCode, errorDesc), null);
          }
          else {
            // Neither "result" nor "error" present.
            apiCallback.onApiError(new Error(0, "no result"), null);
          }
        }

        @Override
        public void onComplete() {
          // This anonymous callback has no callback field set, so super forwards nothing and only
          // apiCallback is notified.
          super.onComplete();
          apiCallback.onComplete();
        }
      });
    } catch (JSONException e) {
      // With a null response, ApiCallback.onFailure reports NETWORK_UNAVAILABLE unless overridden.
      apiCallback.onFailure(new Throwable("10002:Network Unavailable"), null);
    }
  }
}
