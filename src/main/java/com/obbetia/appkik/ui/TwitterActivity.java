/*
 * Runs the OAuth sign-in in two steps inside one activity. Next swaps the intro layout for a
 * WebView and loads the authorize URL from an OAuthSignpostClient. The WebViewClient catches the
 * redirect to CALLBACK_URL, and onComplete trades the verifier for an access token through the
 * same client. It then reads the screen name, saves everything into the settings record and opens
 * SnActionActivity through the parent. Every failure shows the same retry/cancel dialog; retry
 * builds a fresh client and reloads the authorize URL.
 */
package com.obbetia.appkik.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obbetia.appkik.R;
import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.provider.TSettings;
import com.obbetia.socialnetwork.OauthUtils;
import com.obbetia.widget.ToolbarActivity;

import winterwell.jtwitter.OAuthSignpostClient;
import winterwell.jtwitter.Twitter;
import winterwell.jtwitter.TwitterException;

/**
 * Intro screen, then, on Next, Twitter authorization in the embedded WebView. The resulting token
 * and secret are stored in settings record 2. This must run as a child of a ToolbarActivity.
 */
public class TwitterActivity extends Activity implements View.OnClickListener {

    private static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    /**
     * Twitter redirects here with oauth_verifier once the user allows access. It is never loaded:
     * the WebViewClient intercepts it.
     */
    private static final String CALLBACK_URL = "appkik://twitter";

    /**
     * Used for network, Twitter and denial errors alike; retry or cancel are the only ways out.
     */
    private static final int DIALOG_ERROR_NETWORK = 0;

    /**
     * A new client is created on each authorize call and kept for onComplete, because the verifier
     * must go to the client that requested it.
     */
    private OAuthSignpostClient mClient;
    /**
     * mWebView and mProgressBar are null until Next is pressed; onError and setProgress use them,
     * so they rely on onClick having run.
     */
    private WebView mWebView;
    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // This must come before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.twitter_activity);
        final View button = findViewById(R.id.button_next);
        button.setOnClickListener(this);
    }

    /**
     * Next replaces the intro by the authorization step in this same activity.
     */
    @Override
    public void onClick(View view) {
        // The intro layout, and the Next button with it, is replaced.
        setContentView(R.layout.social_network_configure_with_web);

        mWebView = (WebView) findViewById(R.id.webView);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mWebView.setWebViewClient(new TwitterWebViewClient());
        // JavaScript is enabled for the sign-in pages reached from the authorize URL.
        mWebView.getSettings().setJavaScriptEnabled(true);

        authorize();
    }

    private void authorize() {
        try {
            // A new client on each attempt, so a retry starts over from the beginning.
            mClient = new OAuthSignpostClient(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET, CALLBACK_URL);
            // If authorizeUrl throws TwitterException, the retry dialog is shown.
            mWebView.loadUrl(mClient.authorizeUrl().toString());
        } catch (TwitterException e) {
            onError();
        }
    }

    private void onError() {
        setProgress(false);
        // showDialog builds the dialog once through onCreateDialog and shows the same instance on
        // later errors.
        showDialog(DIALOG_ERROR_NETWORK);
    }

    private void setProgress(boolean progress) {
        mProgressBar.setVisibility(progress ? View.VISIBLE : View.GONE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case DIALOG_ERROR_NETWORK:
                builder.setTitle(R.string.sn_dialog_error_title);
                builder.setMessage(R.string.sn_dialog_error_message);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry keeps the WebView layout and starts over with a new client.
                            authorize();
                        }
                    });
                builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling closes this child inside the parent ToolbarActivity
                            // instead of finishing on its own.
                            setResult(RESULT_CANCELED);
                            ((ToolbarActivity)getParent()).closeChildActivity();
                        }
                    });
                break;
        }
        // For an unknown id, the builder still yields a dialog with no content.
        return builder.create();
    }

    /**
     * The verifier gives the access token and secret, which overwrite any earlier ones.
     */
    private void onComplete(String a_Verifier) {
        String[] token;
        String screenName;
        try {
            // The verifier is paired with the request made by this same client.
            mClient.setAuthorizationCode(a_Verifier);
            // token[0] is the access token and token[1] the secret; they are stored below in
            // SParam1 and SParam2.
            token = mClient.getAccessToken();
            // The screen name is fetched with the now-authorized client; the null check below
            // keeps the old name when none comes back.
            screenName = new Twitter(null, mClient).getScreenName();
        } catch (TwitterException e) {
            onError();
            return;
        }

        // Record 2 holds the Twitter settings and is created when none exists yet. Share texts
        // the user already set are kept, and defaults fill only null ones.
        TSettings settings = AppCommander.loadSettings(this, TSettings.TYPE_TWITTER);
        if (settings == null) {
            settings = new TSettings(TSettings.TYPE_TWITTER);
        }
        settings.SParam1 = token[0];
        settings.SParam2 = token[1];
        if (settings.SParam6 == null) {
            settings.SParam6 = getString(R.string.twitter_app_installed);
        }
        if (settings.SParam7 == null) {
            settings.SParam7 = getString(R.string.twitter_app_uninstalled);
        }
        if (settings.SParam8 == null) {
            settings.SParam8 = getString(R.string.twitter_app_like);
        }
        settings.LParam4 = 1;
        settings.LParam3 = 1;
        // The stored name keeps its old value when none is known.
        if (screenName != null) {
            settings.SParam4 = screenName;
        }

        AppCommander.saveSettings(this, settings);

        // sn_type 2 matches the settings record saved above.
        Intent i = new Intent(this, SnActionActivity.class).putExtra("sn_type", TSettings.TYPE_TWITTER);
        ((ToolbarActivity)getParent()).startActivity("SnActionActivity", i);
    }

    private class TwitterWebViewClient extends WebViewClient {

        /**
         * The callback carries oauth_verifier when the user allowed access, and none when access
         * was denied.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView a_View, String a_Url) {
            // startsWith also matches the callback followed by its query, as in
            // CALLBACK_URL?oauth_verifier=...
            if (a_Url.startsWith(CALLBACK_URL)) {
                String verifier = OauthUtils.extractOauthVerifierFromUrl(a_Url);
                if (verifier != null) {
                    onComplete(verifier);
                } else {
                    onError();
                }
                // Returning true stops the WebView from trying to load the custom-scheme callback.
                return true;
            }
            // Returning false lets the WebView load every other page itself.
            return false;
        }

        @Override
        public void onReceivedError(WebView a_View, int a_ErrorCode, String a_Description, String a_FailingUrl) {
            super.onReceivedError(a_View, a_ErrorCode, a_Description, a_FailingUrl);
            // A load error on any page ends in the retry dialog.
            onError();
        }

        @Override
        public void onPageStarted(WebView a_View, String a_Url, Bitmap a_Favicon) {
            super.onPageStarted(a_View, a_Url, a_Favicon);
            // The spinner shows while each page loads and hides in onPageFinished.
            setProgress(true);
        }

        @Override
        public void onPageFinished(WebView a_View, String a_Url) {
            super.onPageFinished(a_View, a_Url);
            setProgress(false);
        }
    }
}
