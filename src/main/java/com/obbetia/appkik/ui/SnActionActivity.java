/*
 * Edits the posting options of one social network account, stored as a TSettings record whose type
 * comes from the launching intent. onCreate loads that record and copies its numbered LParam and
 * SParam fields into a sign switch, three check boxes and three text fields; save() copies them
 * back and stores the record when Back is pressed. The sign switch calls enable(), which shows or
 * hides the three option rows and writes LParam4 straight into the same mSettings object. The
 * delete button removes the stored record, logs out of Facebook for that type on a worker thread
 * and asks the parent ToolbarActivity to close this child screen.
 */
package com.obbetia.appkik.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obbetia.appkik.R;
import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.provider.TSettings;
import com.obbetia.widget.MyCheckView;
import com.obbetia.widget.ToolbarActivity;
import com.facebook.android.Facebook;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class SnActionActivity extends Activity implements View.OnClickListener {
    
    private static final String TAG = "SnActionActivity - ";
    
    /**
     * The single settings record shared by onCreate, enable, save and the delete path; its on/off
     * fields are read as on when greater than zero and written back as exactly 1 or 0.
     */
    private TSettings mSettings;
    
    private MyCheckView mCheckBoxSignOnOff;
    private CheckBox mInstalledCheckedView;
    private EditText mInstalledEditText;
    private CheckBox mRemovedCheckedView;
    private EditText mRemovedEditText;
    private CheckBox mFavoriteCheckedView;
    private EditText mFavoriteEditText;
    
    private Button mDeleteButton;
    private Toast mToast;
    
    public static final String PARAM_TEXT = "snText";
    /**
     * Intent extra holding the settings type as a long; onCreate reads it with -1 as the value for
     * an absent extra.
     */
    public static final String PARAM_TYPE = "sn_type";
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sn_action_activity);
        
        mDeleteButton = (Button) findViewById(R.id.button_delete);
        
        // Settings are loaded only when the extra was present, so mSettings is set only for a type
        // other than -1.
        long type = getIntent().getLongExtra(PARAM_TYPE, -1);
        if (type != -1) {
            mSettings = AppCommander.loadSettings(this, type);
        }
        
        // Any type other than TYPE_TWITTER, including the -1 default, gets the Facebook titles.
        if (type == TSettings.TYPE_TWITTER) {
            ((TextView) findViewById(R.id.title)).setText(R.string.twitter_title);
            ((TextView) findViewById(R.id.sn_action_favorite_title)).setText(R.string.sn_action_favorite_twitter);
            ((TextView) findViewById(R.id.sn_action_removed_title)).setText(R.string.sn_action_removed_twitter);
            ((TextView) findViewById(R.id.sn_action_installed_title)).setText(R.string.sn_action_installed_twitter);
        } else {
            ((TextView) findViewById(R.id.title)).setText(R.string.facebook_title);
            ((TextView) findViewById(R.id.sn_action_favorite_title)).setText(R.string.sn_action_favorite_facebook);
            ((TextView) findViewById(R.id.sn_action_removed_title)).setText(R.string.sn_action_removed_facebook);
            ((TextView) findViewById(R.id.sn_action_installed_title)).setText(R.string.sn_action_installed_facebook);
        }
        
        ((TextView) findViewById(R.id.sn_action_sign)).setText(mSettings.SParam4);
        
        mCheckBoxSignOnOff = (MyCheckView) findViewById(R.id.sn_action_sign_checkbox);
        // enable() both shows the rows and rewrites LParam4, so a stored value such as 5 comes
        // back as 1 on the next save.
        if (mSettings.LParam4 > 0) {
            mCheckBoxSignOnOff.setChecked(true);
            enable(true);
        } else {
            mCheckBoxSignOnOff.setChecked(false);
            enable(false);
        }
        // LParam1, LParam2 and LParam3 feed the installed, removed and favorite boxes, and
        // SParam6, SParam7 and SParam8 feed their texts; save() writes them back in the same
        // pairing.
        mInstalledCheckedView = (CheckBox) findViewById(R.id.sn_action_installed_check);
        if (mSettings.LParam1 > 0) {
            mInstalledCheckedView.setChecked(true);
        } else {
            mInstalledCheckedView.setChecked(false);
        }
        mInstalledEditText = (EditText) findViewById(R.id.sn_action_installed_text);
        mInstalledEditText.setText(mSettings.SParam6);
        
        mRemovedCheckedView = (CheckBox) findViewById(R.id.sn_action_removed_check);
        if (mSettings.LParam2 > 0) {
            mRemovedCheckedView.setChecked(true);
        } else {
            mRemovedCheckedView.setChecked(false);
        }
        mRemovedEditText = (EditText) findViewById(R.id.sn_action_removed_text);
        mRemovedEditText.setText(mSettings.SParam7);

        mFavoriteCheckedView = (CheckBox) findViewById(R.id.sn_action_favorite_check);
        if (mSettings.LParam3 > 0) {
            mFavoriteCheckedView.setChecked(true);
        } else {
            mFavoriteCheckedView.setChecked(false);
        }
        mFavoriteEditText = (EditText) findViewById(R.id.sn_action_favorite_text);
        mFavoriteEditText.setText(mSettings.SParam8);

        mDeleteButton.setOnClickListener(this);
        mCheckBoxSignOnOff.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View a_View) {
        switch(a_View.getId()) {
            case R.id.button_delete : {
                // The record is removed first; the mSettings object stays in memory, so fbLogout
                // can still read its token afterwards. The cast below requires this activity to be
                // hosted as a child of a ToolbarActivity.
                AppCommander.removeSettings(this, mSettings.Type);
                if (mSettings.Type == TSettings.TYPE_FACEBOOK) fbLogout();
                setResult(RESULT_OK);
                ((ToolbarActivity) getParent()).closeChildActivity();
                break;
            }
            case R.id.sn_action_sign_checkbox : {
                // The switch has already changed its state by the time onClick runs, so the new
                // state decides whether the rows are shown.
                enable(((MyCheckView) a_View).isChecked());
                break;
            }
            case R.id.sn_action_installed_check :
            case R.id.sn_action_removed_check :
            case R.id.sn_action_favorite_check :
            {
                ((CheckBox) a_View).setChecked(!((CheckBox) a_View).isChecked());
                break;
            }
        }
    }
    
    /**
     * Runs on a worker thread because logout may do network I/O. The access token comes from
     * SParam1 and the expiry from SParam5. Any I/O failure is ignored and the thread simply ends.
     */
    private void fbLogout() {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    Facebook facebook = new Facebook();
                    facebook.setAccessToken(mSettings.SParam1);
                    facebook.setAccessExpires(Long.parseLong(mSettings.SParam5));
                    facebook.logout(SnActionActivity.this);
                } catch (FileNotFoundException e) {
                } catch (MalformedURLException e) {
                } catch (IOException e) {
                }
            }
        };
        t.start();
    }
    
    /**
     * Applies one visibility to the title, text field and group of each of the three rows; GONE
     * also removes them from the layout. The LParam4 change reaches storage only when save() runs
     * on Back.
     */
    private void enable(boolean a_Enable) {
        int v = View.VISIBLE;
        if (a_Enable) {
            mSettings.LParam4 = 1;
        } else {
            v = View.GONE;
            mSettings.LParam4 = 0;
        }
        findViewById(R.id.sn_action_favorite_title).setVisibility(v);
        findViewById(R.id.sn_action_removed_title).setVisibility(v);
        findViewById(R.id.sn_action_installed_title).setVisibility(v);
        
        findViewById(R.id.sn_action_favorite_text).setVisibility(v);
        findViewById(R.id.sn_action_removed_text).setVisibility(v);
        findViewById(R.id.sn_action_installed_text).setVisibility(v);
        
        findViewById(R.id.sn_action_favorite_group).setVisibility(v);
        findViewById(R.id.sn_action_removed_group).setVisibility(v);
        findViewById(R.id.sn_action_installed_group).setVisibility(v);
    }
    
    /**
     * Cancels any toast still showing before making the new one, so repeated calls replace the
     * message rather than queue behind it.
     */
    public void showUnselectedToast() {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, R.string.settings_no_item_selected, Toast.LENGTH_SHORT);
        mToast.show();
    }
    
    public void showToast() {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT);
        mToast.show();
    }
    
    /**
     * Each box becomes 1 or 0 and the texts are copied as typed. The whole record is stored,
     * including the LParam4 value that enable() set.
     */
    private void save() {
        if (mInstalledCheckedView.isChecked()) {
            mSettings.LParam1 = 1;
        } else {
            mSettings.LParam1 = 0;
        }
        
        if (mRemovedCheckedView.isChecked()) {
            mSettings.LParam2 = 1;
        } else {
            mSettings.LParam2 = 0;
        }
        
        if (mFavoriteCheckedView.isChecked()) {
            mSettings.LParam3 = 1;
        } else {
            mSettings.LParam3 = 0;
        }
        
        mSettings.SParam6 = mInstalledEditText.getText().toString();
        mSettings.SParam7 = mRemovedEditText.getText().toString();
        mSettings.SParam8 = mFavoriteEditText.getText().toString();
        
        AppCommander.saveSettings(this, mSettings);
    }
    
    @Override
    public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event) {
        switch (a_KeyCode) {
            // Back saves first and then still falls through to super, so the default Back handling
            // runs after the settings are stored; other keys go straight to super.
            case KeyEvent.KEYCODE_BACK : {
                save();
                break;
            }
        }
        return super.onKeyDown(a_KeyCode, a_Event);
    }
}
