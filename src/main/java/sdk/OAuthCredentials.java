/*
 * A mutable holder for OAuth 1.0 keys and secrets. The copy constructor copies the four references
 * from a non-null source, one field at a time.
 */
package sdk;

/**
 * OAuth 1.0 consumer and token credentials.
 */
public class OAuthCredentials {
    public String consumerKey;
    public String consumerSecret;
    public String token;
    public String tokenSecret;

    public OAuthCredentials() {}

    public OAuthCredentials(OAuthCredentials other) {
        this.consumerKey = other.consumerKey;
        this.consumerSecret = other.consumerSecret;
        this.token = other.token;
        this.tokenSecret = other.tokenSecret;
    }
}
