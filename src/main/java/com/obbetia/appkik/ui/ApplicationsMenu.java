/*
 * Fills an options menu with items that each carry an Intent, so selecting one starts that Intent:
 * the system settings screen, an optional About screen, a plain-text message to support, and a
 * share message whose body ends with a store search link built from the app's package name.
 */
package com.obbetia.appkik.ui;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;

import com.obbetia.appkik.R;

public class ApplicationsMenu {
    
    // Private static constants
    private static final int       MENU_CONTACT_US         = 3;
    private static final int       MENU_SEND_TO_FRIENDS    = 4;
    // Public static constants
    public static final int        MENU_CUSTOM             = 10;

    /**
     * Item ids 0 to 4 are distinct; MENU_CUSTOM is public at 10, above them.
     */
    private static final int       ABOUT = 0;
    private static final int       SETTINGS = 1;
    private static final int       MARKET = 2;

    private static final String TAG = "ApplicationsMenu - ";

    public ApplicationsMenu() {
    }

    /**
     * Always returns true so the menu is shown; only the settings item is guarded, so if adding it
     * fails, the error is logged and the remaining items are still added.
     */
    public static boolean onCreateOptionsMenu(Activity a_Activity, Menu a_Menu, boolean a_About) {
        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        try {
            a_Menu.add(0, SETTINGS, 0, R.string.menu_settings)
                .setIcon(R.drawable.menu_icon_settings)
                .setIntent(intent);
        } catch (Exception ex) {
            Log.e("APPDIUNE", TAG, ex);
        }
        if (a_About) {
            a_Menu.add(0, ABOUT, 0, R.string.menu_about).setIcon(R.drawable.menu_icon_about).setIntent(new Intent(a_Activity,
                    AboutActivity.class));
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        // The recipient goes in as a one-element array because EXTRA_EMAIL takes a String array.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
        a_Menu.add(0, MENU_CONTACT_US, 0, R.string.menu_contact_us).setIcon(R.drawable.menu_icon_contact_us).setIntent(intent);
        intent = new Intent(Intent.ACTION_SEND);
        String subject = (String) a_Activity.getResources().getText(R.string.send_to_friends_subject);
        // The body text is followed directly by the search link, so any separating space has to
        // come from the string resource.
        String body = (String) a_Activity.getResources().getText(R.string.send_to_friends_body) + "http://market.android.com/search?q=pname:"
                + a_Activity.getPackageName();
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        a_Menu.add(0, MENU_SEND_TO_FRIENDS, 0, R.string.menu_send_to_friends).setIcon(R.drawable.menu_icon_share).setIntent(intent);
        return true;
    }

}
