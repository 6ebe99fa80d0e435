/*
 * Stand-in for jtwitter's OAuthSignpostClient, the OAuth client of a Twitter service that can't
 * be had here: only the members the app calls. It keeps the keys and tokens it is given.
 */
package winterwell.jtwitter;

public class OAuthSignpostClient {
    String mConsumerKey;
    String mConsumerSecret;
    String mAccessToken;
    String mAccessTokenSecret;

    public OAuthSignpostClient(String a_ConsumerKey, String a_ConsumerSecret, String a_AccessToken,
            String a_AccessTokenSecret) {
        mConsumerKey = a_ConsumerKey;
        mConsumerSecret = a_ConsumerSecret;
        mAccessToken = a_AccessToken;
        mAccessTokenSecret = a_AccessTokenSecret;
    }
}
