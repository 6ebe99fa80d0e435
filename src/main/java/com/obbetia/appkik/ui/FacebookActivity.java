/*
 * Shows the introductory Facebook screen; its next button opens
 * FacebookSocialNetworkConfigureActivity inside the parent ToolbarActivity, so this activity must
 * run as that toolbar's child.
 */
package com.obbetia.appkik.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.obbetia.appkik.R;
import com.obbetia.widget.ToolbarActivity;

public class FacebookActivity extends Activity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.facebook_activity);
        final View button = findViewById(R.id.button_next);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent i = new Intent(this, FacebookSocialNetworkConfigureActivity.class);
        ((ToolbarActivity)getParent()).startActivity("FacebookSocialNetworkConfigureActivity", i);
        }
}
