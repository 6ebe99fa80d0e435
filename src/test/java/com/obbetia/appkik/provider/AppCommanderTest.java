/*
 * Exercises the content provider behind AppCommander in three areas: settings saved and updated by
 * type, the title filter URI that matches word prefixes, and the backup listing joined with its
 * application's row. Each test inserts through the content resolver and reads back with a query,
 * so what gets checked is the provider's URIs, selection handling and projections.
 */
package com.obbetia.appkik.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppCommanderTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void settingsAreSavedThenUpdatedAndLoadedBack() {
        // Loading a type that was never saved gives null, not empty settings.
        assertNull(AppCommander.loadSettings(mContext, TSettings.TYPE_TWITTER));

        TSettings settings = new TSettings(TSettings.TYPE_TWITTER);
        settings.SParam1 = "token";
        settings.LParam3 = 1;
        AppCommander.saveSettings(mContext, settings);
        settings.SParam2 = "secret";
        // Saving the same type again must update the stored settings, so the fields from both
        // saves come back together.
        AppCommander.saveSettings(mContext, settings);

        TSettings loaded = AppCommander.loadSettings(mContext, TSettings.TYPE_TWITTER);
        assertEquals("token", loaded.SParam1);
        assertEquals("secret", loaded.SParam2);
        assertEquals(1, loaded.LParam3);
    }

    @Test
    public void filterFindsAnApplicationByThePrefixOfAnyWordOfItsTitle() {
        insertMaps();

        assertEquals("com.example.maps", filter("ma"));
        assertEquals("com.example.maps", filter("str"));
        // A match inside a word does not count: eet lies within Street but starts no word.
        assertNull(filter("eet"));
    }

    @Test
    public void backupsAreListedWithTheirApplicationWithoutASortOrder() {
        insertMaps();
        ContentValues values = new ContentValues();
        values.put(AppCommander.Backup.APP_ID, "com.example.maps");
        mContext.getContentResolver().insert(AppCommander.Backup.CONTENT_URI, values);

        // The column is qualified by the applications table, which the joined backup URI must
        // supply; the sort order passed is null.
        Cursor c = mContext.getContentResolver().query(AppCommander.Backup.CONTENT_APP_URI,
                new String[] { "applications._title" }, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Street Maps", c.getString(0));
        c.close();
    }

    private void insertMaps() {
        ContentValues values = new ContentValues();
        values.put(AppCommander.Applications.APP_ID, "com.example.maps");
        values.put(AppCommander.Applications.TITLE, "Street Maps");
        mContext.getContentResolver().insert(AppCommander.Applications.CONTENT_URI, values);
    }

    private String filter(String a_Prefix) {
        // The prefix travels as the last path segment of the filter URI.
        Uri uri = Uri.withAppendedPath(AppCommander.Applications.CONTENT_FILTER_URI, a_Prefix);
        Cursor c = mContext.getContentResolver().query(uri,
                new String[] { AppCommander.Applications.APP_ID }, null, null, null);
        assertNotNull(c);
        // When nothing matches, the helper returns null, which the tests compare against.
        String appId = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return appId;
    }
}
