/*
 * Stand-in for jtwitter's Twitter, a service that can't be had here: only the members the app
 * calls. It reaches no network: a status sent with an access token and secret is kept in POSTED;
 * without them it fails as the service would. The screen name is the one it is given, if any.
 */
package winterwell.jtwitter;

import java.util.ArrayList;
import java.util.List;

public class Twitter {
    /** The statuses sent, oldest first. */
    public static final List<String> POSTED = new ArrayList<String>();

    private String mName;
    private OAuthSignpostClient mClient;

    public Twitter(String a_Name, OAuthSignpostClient a_Client) {
        mName = a_Name;
        mClient = a_Client;
    }

    public String getScreenName() {
        return mName;
    }

    /**
     * Returns nothing, whereas jtwitter's updateStatus returns the posted Status.
     */
    public void updateStatus(String a_Status) {
        if (mClient.mAccessToken == null || mClient.mAccessTokenSecret == null) {
            throw new TwitterException("not authorized");
        }
        synchronized (POSTED) {
            POSTED.add(a_Status);
        }
    }
}
