/*
 * Pulls the oauth_verifier value out of an OAuth callback URL.
 */
package com.obbetia.socialnetwork;

public class OauthUtils {
	public static String extractOauthVerifierFromUrl(String url) {
		String BEGIN = "oauth_verifier=";
		int i = url.indexOf(BEGIN);
		if (i==-1) return null; 
		String ans = url.substring(i+BEGIN.length());
		// Cuts at the next &, so "a?oauth_verifier=v1&x=2" yields "v1".
		if (ans.contains("&")) ans = ans.substring(0, ans.indexOf("&"));
		return ans;
	}
}
