/*
 * Exercises the long-press menu once for each caller kind, given by the `_init` extra (1, 3 and
 * 6). For each kind it checks which action rows appear and what each row starts or shows. setUp
 * installs one app and saves the first-use settings so the launch skips the first-use scan. It
 * then reads back the Applications row id that the launch wrote for that app, which menu() passes
 * on as `_id`. Picking a row finishes the menu, so every pick opens a fresh one through menu().
 */
package com.obbetia.appkik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetia.appkik.R;
import com.obbetia.appkik.host.Device;
import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.provider.AppCommander.Applications;
import com.obbetia.appkik.provider.TSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The long-press menu, started with the extras its callers send. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationsMenuActivityTest {
    /**
     * Shares the package name with AppPadActivityTest so that its helpers, next() and sourceDir(),
     * refer to the app installed here.
     */
    private static final String MAPS = AppPadActivityTest.MAPS;

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The _ID of the Street Maps row in the Applications table, read once in setUp and sent as the
     * `_id` extra of every menu.
     */
    private long mId;

    @Before
    public void setUp() throws Exception {
        Device.install(MAPS, "Street Maps", "5.0", 0xFF34A853, 0,
                PackageInfo.INSTALL_LOCATION_AUTO, 9000);
        // The backup and restore rows work under the external storage directory, as the restore
        // URI checked below shows, so the storage state is set to mounted before any menu opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With first-use settings already saved, Device.launch makes a later start rather than the
        // first-use scan, as MainActivityTest shows for both cases.
        AppCommander.saveSettings(mContext, new TSettings(TSettings.TYPE_FIRST_USE));
        // The launch fills the Applications table, and the query below needs the Street Maps row
        // to exist.
        Device.launch();
        Cursor c = mContext.getContentResolver().query(Applications.CONTENT_URI,
                new String[] {Applications._ID}, Applications.APP_ID + "=?", new String[] {MAPS}, null);
        c.moveToFirst();
        mId = c.getLong(0);
        c.close();
    }

    @Test
    public void theMenuOffersTheActionsItsCallerAskedForAndEachDoesItsJob() {
        // A long press in the Applications list
        ListActivity menu = menu(1);
        assertEquals("Street Maps", AppPadActivityTest.text(menu, R.id.header_title));
        assertNotNull(((ImageView) menu.findViewById(R.id.header_icon)).getDrawable());
        assertEquals(List.of("Launch", "App info", "Uninstall", "See it in Market",
                "Backup to the SD card", "Share"), rows(menu));
        // Launch starts the component built from the `_pkgname` and `_clsname` extras, and the
        // menu closes itself.
        pick(menu, 1);
        assertTrue(menu.isFinishing());
        assertEquals(new ComponentName(MAPS, MAPS + ".Main"), AppPadActivityTest.next().getComponent());
        // The previous menu is finishing, so each further action is picked on a new menu.
        pick(menu(1), 2);
        Intent details = AppPadActivityTest.next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + MAPS, details.getDataString());
        pick(menu(1), 3);
        Intent uninstall = AppPadActivityTest.next();
        assertEquals("com.android.packageinstaller.UninstallerActivity",
                uninstall.getComponent().getClassName());
        assertEquals(MAPS, uninstall.getDataString());
        pick(menu(1), 4);
        assertEquals("market://details?id=" + MAPS, AppPadActivityTest.next().getDataString());
        pick(menu(1), 6);
        assertEquals(Intent.ACTION_CHOOSER, AppPadActivityTest.next().getAction());

        // Moving the apk aside makes the copy fail. Device.step comes before the toast check
        // because the copy's result only shows after the pick has returned.
        File apk = new File(AppPadActivityTest.sourceDir());
        File aside = new File(apk.getPath() + ".away");
        assertTrue(apk.renameTo(aside));
        pick(menu(1), 5);
        Device.step();
        assertEquals("Could not copy Street Maps to the SD card.", ShadowToast.getTextOfLatestToast());
        // The apk is put back so that the second backup attempt succeeds and shows the success
        // toast.
        assertTrue(aside.renameTo(apk));
        pick(menu(1), 5);
        Device.step();
        assertEquals("A copy of Street Maps is saved on the SD card.",
                ShadowToast.getTextOfLatestToast());

        // A long press in the Backup tab's restore list installs the saved copy
        menu = menu(3);
        // `_init` 3 gives only two rows. Restore starts the installer on a file URI made from the
        // external storage directory, the "appKik" folder and the `_bckpkgname` extra.
        assertEquals(List.of("Restore", "See it in Market"), rows(menu));
        pick(menu, 1);
        Intent restore = AppPadActivityTest.next();
        assertEquals("com.android.packageinstaller.PackageInstallerActivity",
                restore.getComponent().getClassName());
        assertEquals("file://" + new File(Environment.getExternalStorageDirectory(),
                "appKik/maps-5.0.apk").getAbsolutePath(), restore.getDataString());

        // A long press in the Space saver's For SD card list: move opens App info and closes it
        // once the application is on the SD card
        final ListActivity move = menu(6);
        // `_init` 6 drops Launch and Share and adds Move, so Move sits at row 3.
        assertEquals(List.of("App info", "Uninstall", "Move to the SD card",
                "Backup to the SD card"), rows(move));
        // Move starts App info for a result with REQUEST_CODE_APP_DETAILS and keeps the menu open
        // while it waits.
        pick(move, 3);
        IntentForResult info = shadowOf(move).getNextStartedActivityForResult();
        assertEquals(ApplicationsMenuActivity.REQUEST_CODE_APP_DETAILS, info.requestCode);
        assertEquals("package:" + MAPS, info.intent.getDataString());
        assertFalse(move.isFinishing());
        // Covering the menu takes its window focus, which is the state it stays in while App info
        // is shown.
        Device.cover(move);
        Device.step();
        assertFalse(move.hasWindowFocus());
        // The menu finishes only after the package is flagged as on external storage. stepUntil
        // turns true once the menu's window has focus again, and then the menu is finishing.
        shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo(MAPS)
                .applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        // The menu closes App info: its window is on top again
        assertTrue(Device.stepUntil(move::hasWindowFocus));
        assertTrue(move.isFinishing());
    }

    /**
     * Starts a new menu with every extra its callers send, varying only `_init`. Long.valueOf
     * makes `_id` a long extra, and Device.step lets the list fill before the caller reads or
     * clicks rows.
     */
    private ListActivity menu(int a_Init) {
        Intent intent = new Intent(mContext, ApplicationsMenuActivity.class)
                .putExtra("_appid", MAPS).putExtra("_id", Long.valueOf(mId))
                .putExtra("_bckpkgname", "maps-5.0.apk").putExtra("_pkgname", MAPS)
                .putExtra("_clsname", MAPS + ".Main").putExtra("_init", a_Init);
        ListActivity menu = (ListActivity) Device.start(intent);
        Device.step();
        return menu;
    }

    /** The action rows' titles; the header is row 0. */
    private static List<String> rows(ListActivity a_Menu) {
        List<String> titles = new ArrayList<>();
        ListView list = a_Menu.getListView();
        // Reads only the list's laid-out children, so a row scrolled out of view would be missing
        // from the result.
        for (int i = 1; i < list.getChildCount(); i++) {
            titles.add(String.valueOf(((TextView) list.getChildAt(i)).getText()));
        }
        return titles;
    }

    private static void pick(ListActivity a_Menu, int a_Row) {
        ListView list = a_Menu.getListView();
        // Passes the child view, its position and the adapter's id for that position, the same
        // arguments a real tap hands the list's click listener.
        list.performItemClick(list.getChildAt(a_Row), a_Row, list.getItemIdAtPosition(a_Row));
    }
}
