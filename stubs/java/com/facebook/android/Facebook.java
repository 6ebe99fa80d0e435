/*
 * Stand-in for the Facebook Android SDK's Facebook class, a sign-in service that can't be had
 * here: only the members the app calls. It keeps the token it is given and reaches no network.
 * A POST with a valid session is kept in POSTED instead of being sent; any other request fails
 * with an IOException, as an unreachable service does. A logout with a valid session keeps the
 * token it ends in LOGGED_OUT; without one, as the service, it ends nothing.
 */
package com.facebook.android;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Bundle;

public class Facebook {
    /** The sign-in page: none is served here, so a WebView reports a load error. */
    protected static final String OAUTH_ENDPOINT = "file:///android_asset/facebook/oauth";

    /** What was posted, oldest first: the graph path and the parameters of each POST. */
    public static final List<Bundle> POSTED = new ArrayList<Bundle>();

    /** The tokens whose sessions a logout ended, oldest first. */
    public static final List<String> LOGGED_OUT = new ArrayList<String>();

    private String mAccessToken = null;
    private long mAccessExpires = 0;

    /**
     * Takes no app ID, unlike the SDK's Facebook(String appId).
     */
    public Facebook() {
    }

    public void setAccessToken(String a_Token) {
        mAccessToken = a_Token;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessExpires(long a_Time) {
        mAccessExpires = a_Time;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    /** a_ExpiresIn is in seconds from now; null or "0" means the token never expires. */
    public void setAccessExpiresIn(String a_ExpiresIn) {
        if (a_ExpiresIn != null && !a_ExpiresIn.equals("0")) {
            setAccessExpires(System.currentTimeMillis() + Long.parseLong(a_ExpiresIn) * 1000);
        }
    }

    public boolean isSessionValid() {
        return mAccessToken != null
                && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    public String request(String a_GraphPath) throws MalformedURLException, IOException {
        return request(a_GraphPath, new Bundle(), "GET");
    }

    public String request(String a_GraphPath, Bundle a_Params, String a_HttpMethod)
            throws MalformedURLException, IOException {
        if (!isSessionValid()) {
            throw new IOException("no valid session for " + a_GraphPath);
        }
        if (!"POST".equals(a_HttpMethod)) {
            throw new IOException("no service to read " + a_GraphPath + " from");
        }
        Bundle post = new Bundle(a_Params);
        post.putString("path", a_GraphPath);
        synchronized (POSTED) {
            POSTED.add(post);
        }
        return "true";
    }

    /**
     * a_Context is ignored here, whereas the SDK's logout clears the WebView's cookies with it.
     */
    public String logout(Context a_Context) throws MalformedURLException, IOException {
        if (isSessionValid()) {
            synchronized (LOGGED_OUT) {
                LOGGED_OUT.add(mAccessToken);
            }
        }
        setAccessToken(null);
        setAccessExpires(0);
        return "true";
    }
}
