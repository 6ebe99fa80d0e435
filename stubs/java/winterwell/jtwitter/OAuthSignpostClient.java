/*
 * Stand-in for jtwitter's OAuthSignpostClient, the OAuth client of a Twitter service that can't
 * be had here: only the members the app calls. It keeps the keys and tokens it is given and
 * reaches no network: its authorization page is not served here, and the access token and
 * secret it answers are derived from the verifier it is given.
 */
package winterwell.jtwitter;

import java.net.URI;

public class OAuthSignpostClient {
    /** The authorization page: none is served here, so a WebView reports a load error. */
    private static final String AUTHORIZE_URL = "file:///android_asset/twitter/authorize";

    String mConsumerKey;
    String mConsumerSecret;
    String mCallbackUrl;
    String mAccessToken;
    String mAccessTokenSecret;

    public OAuthSignpostClient(String a_ConsumerKey, String a_ConsumerSecret, String a_AccessToken,
            String a_AccessTokenSecret) {
        mConsumerKey = a_ConsumerKey;
        mConsumerSecret = a_ConsumerSecret;
        mAccessToken = a_AccessToken;
        mAccessTokenSecret = a_AccessTokenSecret;
    }

    public OAuthSignpostClient(String a_ConsumerKey, String a_ConsumerSecret, String a_CallbackUrl) {
        mConsumerKey = a_ConsumerKey;
        mConsumerSecret = a_ConsumerSecret;
        mCallbackUrl = a_CallbackUrl;
    }

    /**
     * Fetches no request token, whereas jtwitter's authorizeUrl first gets one from Twitter and
     * puts it in the URL.
     */
    public URI authorizeUrl() {
        return URI.create(AUTHORIZE_URL);
    }

    /** Exchanges the verifier for the access token and secret: here "token-"/"secret-" + it. */
    public void setAuthorizationCode(String a_Verifier) {
        mAccessToken = "token-" + a_Verifier;
        mAccessTokenSecret = "secret-" + a_Verifier;
    }

    /** {token, secret}. */
    public String[] getAccessToken() {
        return new String[] {mAccessToken, mAccessTokenSecret};
    }
}
