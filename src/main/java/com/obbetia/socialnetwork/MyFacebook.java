package com.obbetia.socialnetwork;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obbetia.appkik.provider.TSettings;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFacebook extends Facebook {
	private final static String TAG = "MyFaceBook - ";
	/**
	 * Sent as the display parameter of the authorization request and reused in
	 * shouldOverrideUrlLoading to decide which URLs may load inside the WebView, so changing it
	 * affects both places.
	 */
	private static final String DISPLAY_STRING = "touch";
	
	/**
	 * Holds the profile fields that getMe copies from the "me" response, each kept as the string
	 * form of the JSON value; being an inner class, it needs a MyFacebook instance to be created.
	 */
	public class TUser {
		public String Name;
		public String FirstName;
		public String LastName;
		public String Link;
		public String Birthday;
		public String Timezone;
		public String Locale;
		public String Verified;		
	}
	
	public MyFacebook() {
		super();
	}
	
	public MyFacebook(TSettings a_Settings) {
		super();
		// Only Facebook settings can be used here
		if (a_Settings.Type != TSettings.TYPE_FACEBOOK)
			throw new IllegalArgumentException();
		// SParam1 holds the saved access token and SParam5 its expiry, restoring the session
		// without a new authorization.
		setAccessToken(a_Settings.SParam1);
		// SParam5 must be a decimal number, because parseLong throws NumberFormatException on null
		// or non-numeric text and the constructor then fails.
		setAccessExpires(Long.parseLong(a_Settings.SParam5));
	}
	
	/**
	 * The response is ignored and any exception is only logged, so a caller cannot tell whether
	 * the post succeeded.
	 */
	public void postStatus(String a_Text) {
		try {
			Bundle parameters = new Bundle();
			parameters.putString("message", a_Text);
			request("me/feed", parameters, "POST");
		}
		catch(Exception ex) {
			Log.e("APPDIUNE", TAG +"Facebook Error: " + ex.getMessage());
		}		
	}
	
	/**
	 * Returns null when the request or parsing fails before the TUser is created; a missing field
	 * throws after creation, so with no "birthday" in the response Name through Link are filled
	 * and the remaining fields stay null.
	 */
	public TUser getMe() {
		TUser retour = null;
		try {
			String response = request("me");
			JSONObject json = Util.parseJson(response);
						
			retour = new TUser();					
			retour.Name = json.getString("name");
			retour.FirstName = json.getString("first_name");
			retour.LastName = json.getString("last_name");
			retour.Link = json.getString("link");
			retour.Birthday = json.getString("birthday");
			retour.Timezone =  json.getString("timezone");
			retour.Locale = json.getString("locale");
			retour.Verified = json.getString("verified");
		} catch (JSONException e) {
			Log.e("APPDIUNE", TAG + "JSON Error in response");
		} catch (FacebookError e) {			
			Log.e("APPDIUNE", TAG + "Facebook Error: " + e.getMessage());
		} catch (Exception ex) {
			Log.e("APPDIUNE", TAG + "Facebook Error: " + ex.getMessage());
		}
		return retour;
	}
	
    /**
     * Loads the OAuth authorization page in the given WebView and reports
     * the outcome to the listener.
     * 
     * @param a_Context
     *            The Android context used for cookies and external links.
     * @param a_WebView
     *            The WebView in which the authorization page is displayed.
     * @param a_ApplicationId
     *            The application id sent as client_id.
     * @param a_Permissions
     *            The requested permissions, sent as scope when not empty.
     * @param a_Listener
     *            Callback interface notified of the authorization progress
     *            and result.
     */
    public void authorize(Context a_Context, WebView a_WebView, String a_ApplicationId, String[] a_Permissions, AuthorizeListener a_Listener) {

    	Bundle parameters = new Bundle();
    	parameters.putString("client_id", a_ApplicationId);

		// An empty array sends no scope parameter; the array itself must not be null.
		if (a_Permissions.length > 0) 
			parameters.putString("scope", TextUtils.join(",", a_Permissions));

    	// The CookieSyncManager instance is created here because the success path calls
    	// getInstance().sync(), which relies on this earlier creation.
    	CookieSyncManager.createInstance(a_Context);
    	parameters.putString("type", "user_agent");
    	// This redirect is the prefix FbWebViewClient matches to detect success, so the two
    	// strings must stay identical.
    	parameters.putString("redirect_uri", "fbconnect://success");
    	parameters.putString("display", DISPLAY_STRING);
    	parameters.putString("sdk", "android");

    	if (isSessionValid()) {
    		parameters.putString("access_token", getAccessToken());
    	}
    	// OAUTH_ENDPOINT is inherited from Facebook; Util.encodeUrl turns the Bundle into the
    	// query string.
    	String url = OAUTH_ENDPOINT + "?" + Util.encodeUrl(parameters);
    	
    	// The client is installed before loadUrl so that the redirects of this load are already
    	// intercepted.
    	a_WebView.setWebViewClient(new FbWebViewClient(a_Context, a_Listener));
    	a_WebView.getSettings().setJavaScriptEnabled(true);
    	a_WebView.loadUrl(url);
    }
    
  	
	/**
	 * Receives one of onComplete, onFacebookError or onCancel for each fbconnect redirect, onError
	 * for page load failures, and the page start and finish events for progress display.
	 */
	public interface AuthorizeListener {
		void onComplete(Bundle values);
		void onError(DialogError a_DialogError);
		void onFacebookError(FacebookError a_FacebookError);
		void onCancel();
		void onPageStarted();
		void onPageFinished();
	}

	/**
	 * Non-static so it can store the received token on the enclosing MyFacebook.
	 */
	private class FbWebViewClient extends WebViewClient {
		
		private AuthorizeListener mAuthorizeListener;
		private Context mContext;
		
    	public FbWebViewClient(Context a_Context, AuthorizeListener a_AuthorizeListener) {
    		mContext = a_Context;
    		mAuthorizeListener = a_AuthorizeListener;
		}
    	
    	@Override
        public boolean shouldOverrideUrlLoading(WebView a_View, String a_Url) {
    		boolean retour = false;
    		if (a_Url.startsWith("fbconnect://success")) {
    			Bundle values = Util.parseUrl(a_Url);

    			String error = values.getString("error_reason");
    			// An absent error_reason marks a successful authorization.
    			if (error == null) { 
    				CookieSyncManager.getInstance().sync();
    				MyFacebook.this.setAccessToken(values.getString("access_token"));
    				// expires_in is relative to now; the SDK converts it to an absolute expiry
    				// that isSessionValid then checks.
    				MyFacebook.this.setAccessExpiresIn(values.getString("expires_in"));
            
    				// The session can still be invalid, for example when the redirect carried no
    				// access_token, which is reported as a Facebook error.
    				if (MyFacebook.this.isSessionValid()) {
    					mAuthorizeListener.onComplete(values);
    				} else {
    					mAuthorizeListener.onFacebookError(new FacebookError("failed to receive access_token"));
    				}
    			} else {
    				mAuthorizeListener.onFacebookError(new FacebookError(error));
    			}
    			retour = true;
    		} else if (a_Url.startsWith("fbconnect:cancel")) {
    			mAuthorizeListener.onCancel();
    			retour = true;
    		} else if (a_Url.contains(DISPLAY_STRING)) {
    			retour = false;
    		} else {
    			// Any other link is opened in the external browser
    			mContext.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(a_Url)));
    			retour = true;
    		}
    		return retour;
    	}

		@Override
		public void onReceivedError(WebView a_View, int a_ErrorCode, String a_Description, String a_FailingUrl) {
    		super.onReceivedError(a_View, a_ErrorCode, a_Description, a_FailingUrl);
    		// The failure is only reported; the WebView is left as it is and the listener decides
    		// what to do.
    		mAuthorizeListener.onError(new DialogError(a_Description, a_ErrorCode, a_FailingUrl));
		}

		@Override
		public void onPageStarted(WebView a_View, String a_Url, Bitmap a_Favicon) {
			super.onPageStarted(a_View, a_Url, a_Favicon);
			mAuthorizeListener.onPageStarted();
		}

		@Override
		public void onPageFinished(WebView a_View, String a_Url) {
			super.onPageFinished(a_View, a_Url);
			mAuthorizeListener.onPageFinished();
		}
	}
}
