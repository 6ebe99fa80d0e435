/*
 * Runs the Facebook authorization inside an embedded WebView and stores the result as Facebook
 * settings. MyFacebook reports page progress, errors and completion back through this listener.
 * Page events toggle the progress bar, errors show a retry dialog that starts authorization again,
 * and cancel closes this child through the parent ToolbarActivity. On completion the token, expiry
 * and user name are written into a TSettings record, and then SnActionActivity opens for the
 * Facebook type.
 */
package com.obbetia.appkik.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.obbetia.appkik.R;
import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.provider.TSettings;
import com.obbetia.socialnetwork.MyFacebook;
import com.obbetia.widget.ToolbarActivity;
import com.facebook.android.DialogError;
import com.facebook.android.FacebookError;

public class FacebookSocialNetworkConfigureActivity extends Activity implements MyFacebook.AuthorizeListener {

    private static final String TAG = FacebookSocialNetworkConfigureActivity.class.getSimpleName() + " - ";

    private MyFacebook mFacebook;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private String mAuthToken;
    private long mExpires;

    /**
     * Permissions requested on every authorize call, both at start and on retry.
     */
    private static final String[] PERMISSIONS = new String[] {"offline_access", "read_stream", "status_update", "publish_stream"};

    private MyFacebook.TUser mMe;

    private static final int DIALOG_ERROR_NETWORK = 0;

    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.social_network_configure_facebook);

        mWebView = (WebView) findViewById(R.id.webView);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        mFacebook = new MyFacebook();
        mFacebook.authorize(this, mWebView, "YOUR_FACEBOOK_APP_ID",
        PERMISSIONS, this);
    }


    @Override
    public void onPageStarted() {
        setProgress(true);
    }

    @Override
    public void onPageFinished() {
        setProgress(false);
    }

    /**
     * Called on a WebView load error; hides the progress bar and offers a retry.
     */
    public void onReceivedError() {
        setProgress(false);
        showDialog(DIALOG_ERROR_NETWORK);
    }

    private void setProgress(boolean progress) {
        mProgressBar.setVisibility(progress ? View.VISIBLE : View.GONE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Built once per dialog id by the activity's managed dialogs; the retry button repeats the
        // same authorize arguments as onCreate.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case DIALOG_ERROR_NETWORK:
                builder.setTitle(R.string.sn_dialog_error_title);
                builder.setMessage(R.string.sn_dialog_error_message);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mFacebook.authorize(FacebookSocialNetworkConfigureActivity.this, mWebView,
                                    "YOUR_FACEBOOK_APP_ID", PERMISSIONS, FacebookSocialNetworkConfigureActivity.this);
                        }
                    });
                builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel ends this flow: the result is marked as cancelled and the
                            // parent removes this child.
                            setResult(RESULT_CANCELED);
                            ((ToolbarActivity)getParent()).closeChildActivity();
                        }
                    });
                break;
        }
        return builder.create();
    }

    @Override
    public void onComplete(Bundle values) {
        mAuthToken = mFacebook.getAccessToken();
        mExpires = mFacebook.getAccessExpires();
        mMe = mFacebook.getMe();

        // Posted through the handler created with the activity, so the progress bar change runs on
        // the UI thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setProgress(true);
            }
        });

        // Existing Facebook settings are updated in place, or a new record is made when none is
        // stored.
        TSettings settings = AppCommander.loadSettings(this, TSettings.TYPE_FACEBOOK);
        if (settings == null) {
            settings = new TSettings(TSettings.TYPE_FACEBOOK);
        }
        settings.SParam1 = mAuthToken;
        // Share texts only get defaults while they are unset, so values already saved are kept.
        if (settings.SParam6 == null) {
            settings.SParam6 = getString(R.string.share_install);
        }
        if (settings.SParam7 == null) {
            settings.SParam7 = getString(R.string.share_uninstall);
        }
        if (settings.SParam8 == null) {
            settings.SParam8 = getString(R.string.share_like);
        }
        settings.LParam4 = 1;
        settings.LParam3 = 1;
        // Expiry from the authorization, in SParam5: LParam1 is the "installed" choice. The stored
        // name keeps its old value when getMe returns null.
        settings.SParam5 = Long.toString(mExpires);
        if (mMe != null) {
            settings.SParam4 = mMe.Name;
        }

        AppCommander.saveSettings(this, settings);

        // After saving, the flow moves on to SnActionActivity, which sn_type tells which network
        // to use.
        Intent i = new Intent(this, SnActionActivity.class).putExtra("sn_type", TSettings.TYPE_FACEBOOK);
        ((ToolbarActivity)getParent()).startActivity("SnActionActivity", i);
    }

    @Override
    public void onFacebookError(FacebookError error) {
        // Facebook errors and dialog errors are both handled like a network error: the progress
        // bar is hidden and the retry dialog shown.
        setProgress(false);
        showDialog(DIALOG_ERROR_NETWORK);
    }

    @Override
    public void onError(DialogError error) {
        setProgress(false);
        showDialog(DIALOG_ERROR_NETWORK);
    }

    @Override
    public void onCancel() {
        // Takes the same exit as the dialog's cancel button.
        setResult(RESULT_CANCELED);
        ((ToolbarActivity)getParent()).closeChildActivity();
    }
}
