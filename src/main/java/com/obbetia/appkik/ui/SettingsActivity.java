/*
 * A settings menu shown as a list with a fixed set of entries, each with a title, subtitle and
 * icon taken from parallel resource arrays. A click is handled by list position: it either opens a
 * screen through the hosting ToolbarActivity or shares the app. For the Twitter and Facebook
 * entries, a non-empty stored parameter decides between the action screen and the login screen. A
 * non-selectable footer follows the entries.
 */
package com.obbetia.appkik.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetia.appkik.R;
import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.provider.TSettings;
import com.obbetia.appkik.tools.Utils;
import com.obbetia.widget.EmptyDrawable;
import com.obbetia.widget.ToolbarActivity;

public class SettingsActivity extends ListActivity {
    private static final String TAG = "SettingsActivity - ";

    /**
     * Click positions; each must match the order of the adapter's title, subtitle and icon arrays,
     * so position 0 is the settings_title7 entry.
     */
    private static final int APP_SETTINGS = 0;
    private static final int SPACE_SAVER = 1;
    private static final int BACKUP_AND_RESTORE = 2;
    private static final int TWITTER_SETTINGS = 3;
    private static final int FACEBOOK_SETTINGS = 4;
    private static final int SHARE_THE_LOVE = 5;

    private SettingsAdapter mSettingsAdapter;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.settings_activity);

        mSettingsAdapter = new SettingsAdapter(this);
        
        // The footer is inflated against the list for its layout parameters but not attached to
        // it. It is then added as non-selectable before setListAdapter, as older list views
        // require.
        View view = getLayoutInflater().inflate(R.layout.list_footer, getListView(), false);
        getListView().addFooterView(view, null, false);
        setListAdapter(mSettingsAdapter);
        
        getListView().setDivider(getResources().getDrawable(R.drawable.separator_settings));
        // An empty selector drawable removes the highlight drawn on the touched row.
        getListView().setSelector(new EmptyDrawable());
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int a_Position, final long id) {
        final Intent i;
        switch (a_Position) {
        case APP_SETTINGS:
            i = new Intent(this, SettingsPreferencesActivity.class);
            ((ToolbarActivity) getParent()).startActivity("SettingsPreferencesActivity", i);
            break;
            
        case SPACE_SAVER:
            i = new Intent(this, SpaceSaverActivity.class);
            ((ToolbarActivity) getParent()).startActivity("SpaceSaverActivity", i);
            break;

        case BACKUP_AND_RESTORE:
            i = new Intent(this, BackupRestoreActivity.class);
            ((ToolbarActivity) getParent()).startActivity("BackupRestoreActivity", i);
            break;

        case TWITTER_SETTINGS:
            // A non-empty SParam2 in the saved Twitter settings opens SnActionActivity with the
            // Twitter type; otherwise TwitterActivity opens. Both are launched under the
            // "TwitterActivity" name.
            TSettings settings = AppCommander.loadSettings(this, TSettings.TYPE_TWITTER);
            if (settings != null && settings.SParam2 != null && settings.SParam2.length() > 0) {
                i = new Intent(this, SnActionActivity.class).putExtra("sn_type", TSettings.TYPE_TWITTER);
            }
            else {
                i = new Intent(this, TwitterActivity.class);
            }
            ((ToolbarActivity) getParent()).startActivity("TwitterActivity", i);
            break;
            
        case FACEBOOK_SETTINGS:
            // Reuses the settings variable declared in the Twitter case, since all cases of the
            // switch share one scope. The Facebook entry tests SParam1 rather than SParam2.
            settings = AppCommander.loadSettings(this, TSettings.TYPE_FACEBOOK);
            if (settings != null && settings.SParam1 != null && settings.SParam1.length() > 0) {
                i = new Intent(this, SnActionActivity.class).putExtra("sn_type", TSettings.TYPE_FACEBOOK);
            }
            else {
                i = new Intent(this, FacebookActivity.class);
            }
            ((ToolbarActivity) getParent()).startActivity("FacebookActivity", i);
            break;
            
        case SHARE_THE_LOVE:
            Utils.share(this, getPackageName());
            break;

        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu a_Menu) {
        super.onCreateOptionsMenu(a_Menu);
        // The shared applications menu fills the options menu; true makes the menu display.
        ApplicationsMenu.onCreateOptionsMenu(this, a_Menu, true);
        return true;
    }

    /**
     * Serves the fixed entries from three parallel arrays. getCount uses only the title array's
     * length, so all three arrays must stay the same length and in the same order.
     */
    public class SettingsAdapter extends BaseAdapter {

        private int[] mTitles = { R.string.settings_title7,
                                  R.string.settings_title1,
                                  R.string.settings_title2,
                                  R.string.settings_title3,
                                  R.string.settings_title4,
                                  R.string.settings_title6 };

        private int[] mSubTitles = { R.string.settings_subtitle7,
                                     R.string.settings_subtitle1,
                                     R.string.settings_subtitle2,
                                     R.string.settings_subtitle3,
                                     R.string.settings_subtitle4,
                                     R.string.settings_subtitle6 };

        private int[] mIcons = { R.drawable.icons_settings_settings,
                                 R.drawable.icons_settings_space,
                                 R.drawable.icons_settings_backup,
                                 R.drawable.icons_settings_twitter,
                                 R.drawable.icons_settings_facebook,
                                 R.drawable.icons_settings_share };

        /**
         * Ignores the context; views are inflated with the enclosing activity's layout inflater.
         */
        public SettingsAdapter(final Context a_Context) {
        }

        @Override
        public int getCount() {
            return mTitles.length;
        }

        /**
         * The item returned is the title's string resource id.
         */
        public Object getItem(final int a_Position) {
            return mTitles[a_Position];
        }

        public long getItemId(final int a_Position) {
            return a_Position;
        }

        private View newView(final ViewGroup a_Parent, final int a_Position) {
            final SettingsTitleCache cache = new SettingsTitleCache();
            cache.rootView = getLayoutInflater().inflate(R.layout.settings_double_item, a_Parent, false);
            cache.subTitleView = (TextView) cache.rootView.findViewById(R.id.subtitle);
            cache.icon = (ImageView) cache.rootView.findViewById(R.id.icon);
            cache.titleView = (TextView) cache.rootView.findViewById(R.id.title);
            cache.rootView.setTag(cache);
            return cache.rootView;
        }

        private void fillView(final View a_View, final int a_Position) {
            final SettingsTitleCache cache = (SettingsTitleCache) a_View.getTag();
            
            cache.titleView.setText(mTitles[a_Position]);
            cache.subTitleView.setText(mSubTitles[a_Position]);
            cache.icon.setImageResource(mIcons[a_Position]);
        }

        /**
         * Inflates a new row only when there is no view to recycle, and refills every field either
         * way.
         */
        public View getView(final int a_Position, final View a_ConvertView, final ViewGroup a_Parent) {
            View view;
            if (a_ConvertView == null) {
                view = newView(a_Parent, a_Position);
            } else {
                view = a_ConvertView;
            }

            fillView(view, a_Position);

            return view;
        }

    }

    /**
     * View holder stored as the tag of each settings row.
     */
    private static final class SettingsTitleCache {
        View rootView;
        TextView titleView;
        TextView subTitleView;
        ImageView icon;
    }
}
