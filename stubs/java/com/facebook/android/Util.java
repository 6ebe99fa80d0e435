/*
 * Stand-in for the Facebook Android SDK's Util (see Facebook): URL parameters to and from a
 * Bundle, and a service answer to JSON.
 */
package com.facebook.android;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import android.os.Bundle;

public final class Util {

    public static String encodeUrl(Bundle a_Parameters) {
        StringBuilder sb = new StringBuilder();
        for (String key : a_Parameters.keySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(key)).append('=')
                    .append(URLEncoder.encode(String.valueOf(a_Parameters.get(key))));
        }
        return sb.toString();
    }

    /** The query and the fragment of a_Url, both as name=value pairs. */
    public static Bundle parseUrl(String a_Url) {
        Bundle params = new Bundle();
        int start = a_Url.indexOf('?');
        if (start < 0) {
            start = a_Url.indexOf('#');
        }
        if (start >= 0) {
            for (String pair : a_Url.substring(start + 1).split("[&#]")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.putString(URLDecoder.decode(pair.substring(0, eq)),
                            URLDecoder.decode(pair.substring(eq + 1)));
                }
            }
        }
        return params;
    }

    public static JSONObject parseJson(String a_Response) throws JSONException, FacebookError {
        // A bare "true" or "false" answer fails here as JSON, whereas the SDK turns "true" into
        // {value: true} and "false" into a FacebookError.
        JSONObject json = new JSONObject(a_Response);
        if (json.has("error")) {
            throw new FacebookError(json.getJSONObject("error").optString("message"));
        }
        return json;
    }
}
