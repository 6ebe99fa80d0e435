/*
 * Drives the app through a simulated device and checks the table of applications that the scans
 * keep. It covers how each row's action code follows installs, updates and removals, which columns
 * a rescan overwrites and which it leaves alone, and that a failed scan does not block the next
 * one. Every test starts with mail installed at version 2.1 and first-use settings saved. Rows are
 * read back through the content provider by app id, and the on-screen list is read from the
 * adapter of the tab's current activity.
 */
package com.obbetia.appkik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.widget.ListAdapter;

import com.obbetia.appkik.host.Device;
import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.provider.AppCommander.Applications;
import com.obbetia.appkik.provider.TSettings;
import com.obbetia.appkik.ui.ApplicationsAdapter;
import com.obbetia.appkik.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventsApplicationTest {
    private static final String MAIL = "com.example.mail";
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        install(MAIL, "2.1");
        AppCommander.saveSettings(mContext, new TSettings(TSettings.TYPE_FIRST_USE));
    }

    @Test
    public void theTableFollowsInstallsAndRemovalsWhileTheAppRuns() throws Exception {
        MainActivity main = (MainActivity) Device.launch();

        install("com.example.game", "1.0");
        // The row is read only after finishRescans, so the assertion sees the result of the scan
        // that the broadcast starts.
        Device.packageBroadcast("com.example.game", true);
        Device.finishRescans();
        assertEquals(Applications.ACTION_ADDED, (int) row("com.example.game").getAsInteger("_action"));

        // The removed application keeps its row: the action turns to removed and a modified time
        // is set, yet the list on screen no longer shows it.
        Device.packageBroadcast(MAIL, false);
        Device.finishRescans();
        Device.follow(main, null);
        ContentValues mail = row(MAIL);
        assertEquals(Applications.ACTION_REMOVED, (int) mail.getAsInteger("_action"));
        assertTrue(mail.getAsLong("_modified") > 0);
        String shown = listed((ListActivity) main.getLocalActivityManager().getCurrentActivity());
        assertTrue(shown, shown.contains("com.example.game") && !shown.contains(MAIL));
    }

    @Test
    public void aRescanMarksUpdatesAndReinstallsAndKeepsTheColumnsOtherCodeOwns() throws Exception {
        // The first rescan fills the table, so the update below has a mail row to change.
        rescan();
        // The scan does not write these four columns; after the upgrade they must still hold 1, 5,
        // 2 and 210 while version and version code move to 2.2 and 220.
        ContentValues owned = new ContentValues();
        owned.put(Applications.FAVORITE, 1);
        owned.put(Applications.COUNT, 5);
        owned.put(Applications.CELLX, 2);
        owned.put(Applications.BACKUP_VERSION_CODE, 210);
        AppCommander.update(mContext, MAIL, owned);

        install(MAIL, "2.2");
        rescan();
        ContentValues mail = row(MAIL);
        assertEquals(Applications.ACTION_UPDATED, (int) mail.getAsInteger("_action"));
        assertEquals("2.2 220 1 5 2 210", String.join(" ", mail.getAsString("_version"),
                mail.getAsString("_version_code"), mail.getAsString("_favorite"),
                mail.getAsString("_launch_count"), mail.getAsString("_cellX"),
                mail.getAsString("_backup_version_code")));

        Device.packageBroadcast(MAIL, false);
        Device.finishRescans();
        assertEquals(Applications.ACTION_REMOVED, (int) row(MAIL).getAsInteger("_action"));
        // The reinstall must read as added, not updated, even though the row last held this same
        // version 2.2.
        install(MAIL, "2.2");
        rescan();
        assertEquals(Applications.ACTION_ADDED, (int) row(MAIL).getAsInteger("_action"));
    }

    @Test
    public void aScanThatFailedDoesNotStopTheNextOne() throws Exception {
        // A one-element array gives the anonymous subclass a flag it can change, so only the first
        // refresh throws.
        final boolean[] failed = {false};
        EventsApplication source = new EventsApplication(mContext, null) {
            @Override
            protected int refresh(Context a_Context, boolean a_GetLocation) {
                if (!failed[0]) {
                    failed[0] = true;
                    throw new IllegalStateException("package manager died");
                }
                return super.refresh(a_Context, a_GetLocation);
            }
        };
        // The first start must pass the exception on; fail() catches the case where it is
        // swallowed.
        try {
            source.startRefresh(mContext, false);
            fail();
        } catch (IllegalStateException e) {
        }
        // A second start on the same object must still run a full refresh and add the mail row.
        source.startRefresh(mContext, false);
        assertEquals(Applications.ACTION_ADDED, (int) row(MAIL).getAsInteger("_action"));
    }

    /** A later start of the service: a silent rescan. */
    private void rescan() {
        // The assertion fails if the service is still working when stepUntil gives up.
        mContext.startService(new Intent(mContext, ActivityService.class));
        Device.startServices();
        assertTrue(Device.stepUntil(() -> !Device.isWorking()));
    }

    private static void install(String a_Package, String a_Version) throws Exception {
        // The label drops the 12 characters of com.example., so com.example.mail is labelled mail.
        Device.install(a_Package, a_Package.substring(12), a_Version, 0xFF4285F4, 0,
                PackageInfo.INSTALL_LOCATION_AUTO, 1000);
    }

    private ContentValues row(String a_AppId) {
        Cursor c = mContext.getContentResolver().query(Applications.CONTENT_URI, new String[] {
                Applications.ACTION, Applications.MODIFIED, Applications.VERSION,
                Applications.VERSION_CODE, Applications.FAVORITE, Applications.COUNT,
                Applications.CELLX, Applications.BACKUP_VERSION_CODE},
                Applications.APP_ID + "=?", new String[] {a_AppId}, null);
        // Exactly one row must match the app id; zero or two rows fail here instead of reading the
        // wrong row.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        ContentValues row = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, row);
        c.close();
        return row;
    }

    /** The app ids in the list on screen. */
    private static String listed(ListActivity a_Activity) {
        StringBuilder ids = new StringBuilder();
        ListAdapter adapter = a_Activity.getListView().getAdapter();
        // Only cursor items carry an app id, so other items are skipped; each id is followed by a
        // space.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Cursor) {
                ids.append(((Cursor) adapter.getItem(i)).getString(ApplicationsAdapter.APP_ID_COLUMN_INDEX)).append(' ');
            }
        }
        return ids.toString();
    }
}
