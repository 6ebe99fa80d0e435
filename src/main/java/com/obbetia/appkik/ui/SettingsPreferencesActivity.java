/*
 * An editor screen for SettingsPreferences that sets the item group and checkbox from the stored
 * values when created. Toggling the checkbox records the flag and shows or hides the notification
 * at once. onPause copies the selected page into the preferences and saves both values, so leaving
 * the screen stores the page choice and the latest notification flag.
 */
package com.obbetia.appkik.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.obbetia.appkik.R;
import com.obbetia.appkik.widget.ItemGroup;
import com.obbetia.widget.MyCheckView;

public class SettingsPreferencesActivity extends Activity {
    private static final String TAG = "SettingsPreferencesActivity - ";

    private SettingsPreferences mSettingsPreferences;
    private ItemGroup mItemGroup;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.settings_preferences_activity);

        mSettingsPreferences = new SettingsPreferences(this);

        mItemGroup = (ItemGroup) findViewById(R.id.items);
        // The stored page index selects the matching item in the group.
        mItemGroup.setSelectedItem(mSettingsPreferences.getDefaultPage());

        MyCheckView checkBox = (MyCheckView) findViewById(R.id.checkbox_on_off);
        checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View a_View) {
                onClickCheckBox((MyCheckView) a_View);
            }
        });
        checkBox.setChecked(mSettingsPreferences.notification());
    }

    @Override
    public void onPause() {
        super.onPause();
        save();
    }

    private void save() {
        mSettingsPreferences.setDefaultPage(mItemGroup.getSelectedItem());
        mSettingsPreferences.save(this);
    }

    /**
     * The notification changes as soon as the box is toggled, but the flag is only written to
     * storage by save in onPause.
     */
    private void onClickCheckBox(MyCheckView a_View) {
        mSettingsPreferences.notification(a_View.isChecked());
        if (a_View.isChecked()) {
            SettingsPreferences.showNotification(this);
        }
        else {
            SettingsPreferences.hideNotification(this);
        }
    }
}
