/*
 * Drives the Settings tab of MainActivity through Robolectric and the Device host helper, checking
 * each settings screen from the first tap to the result. setUp installs four apps with chosen
 * sizes and install locations, registers phone and SD card space, saves a first-use settings row,
 * launches MainActivity and clicks the third tab, so every test starts on the settings list. Child
 * screens run in MainActivity's LocalActivityManager and show in its child_screen frame. The
 * helpers open rows, press keys and buttons, and then call Device.follow or Device.step so queued
 * work runs before the test asserts. rows and position read lists through their adapters, building
 * fresh row views, so they need no layout pass.
 */
package com.obbetia.appkik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetia.appkik.R;
import com.obbetia.appkik.host.Device;
import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.provider.TSettings;
import com.obbetia.appkik.tools.Utils;
import com.obbetia.appkik.tools.os.OsFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application mContext = RuntimeEnvironment.getApplication();
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        Device.install("com.example.mail", "Mail", "2.1", 0xFF4285F4, 0,
                PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY, 3500000);
        Device.install("com.example.maps", "Street Maps", "5.0", 0xFF34A853, 0,
                PackageInfo.INSTALL_LOCATION_AUTO, 12000000);
        Device.install("com.example.notes", "Notes", "3.2", 0xFFFBBC05, 0,
                PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL, 800000);
        // A copy-protected application: only part of its APK is public
        Device.install("com.example.chess", "Chess", "1.2", 0xFF8D6E63, 0,
                PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY, 2500000);
        // Chess gets a public APK path that differs from its source path, and the file is moved
        // there so only the public copy exists; the backup screen then reports Chess as
        // copy-protected.
        ApplicationInfo chess = shadowOf(mContext.getPackageManager())
                .getInternalMutablePackageInfo("com.example.chess").applicationInfo;
        chess.publicSourceDir = chess.sourceDir.replace(".apk", ".zip");
        new File(chess.sourceDir).renameTo(new File(chess.publicSourceDir));
        // 1 GB of phone storage, nearly full, and a 4 GB SD card
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 20000, 20000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1048576, 800000, 800000);
        AppCommander.saveSettings(mContext, new TSettings(TSettings.TYPE_FIRST_USE));
        mMain = (MainActivity) Device.launch();
        ((ViewGroup) mMain.findViewById(R.id.tab_item)).getChildAt(2).performClick();
        // follow runs the queued tab switch so SettingsActivity exists in the manager before any
        // test calls settings().
        Device.follow(mMain, null);
    }

    @Test
    public void eachRowOpensItsScreenInTheMainWindowAndBackReturnsToTheList() {
        // The list as rows() renders it: six entries, with the share row at position 5.
        assertEquals("Application settings, Space saver, Backup and restore, Twitter, Facebook, "
                + "Share the love, ", rows(settings().getListView()));
        String[] ids = {"SettingsPreferencesActivity", "SpaceSaverActivity", "BackupRestoreActivity",
                "TwitterActivity", "FacebookActivity"};
        Class<?>[] classes = {SettingsPreferencesActivity.class, SpaceSaverActivity.class,
                BackupRestoreActivity.class, TwitterActivity.class, FacebookActivity.class};
        // Each of the first five rows must open its own activity under the given id and put that
        // window on top of the child frame. Back must then destroy it, so the manager no longer
        // knows the id, and bring the settings window back on top.
        for (int i = 0; i < ids.length; i++) {
            Activity child = open(i, ids[i]);
            assertTrue(ids[i], classes[i].isInstance(child));
            assertSame(child.getWindow().getDecorView(), top());
            key(KeyEvent.KEYCODE_BACK);
            assertNull(mMain.getLocalActivityManager().getActivity(ids[i]));
            assertSame(settings().getWindow().getDecorView(), top());
        }

        // Row 5 opens no child screen: it starts a chooser wrapping an ACTION_SEND whose text
        // names the phone model from OsFactory and the market link.
        click(settings().getListView(), 5);
        Intent chooser = shadowOf(mContext).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("AppKik on my " + OsFactory.getInstance().getPhoneModel()
                + ": http://market.android.com/details?id=com.obbetia.appkik",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void preferencesKeepTheDefaultPageAndTheNotificationForTheNextStart() {
        NotificationManager notifications =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Activity preferences = open(0, "SettingsPreferencesActivity");
        ViewGroup items = (ViewGroup) preferences.findViewById(R.id.items);
        // frames(50) runs 4 steps (t = 0, 16, 32, 48) before the click; frames(600) runs 38 steps,
        // giving the slide time to finish.
        frames(50);
        items.getChildAt(1).performClick();
        frames(600);

        // The cursor slid under the second tab
        Bitmap shown = Bitmap.createBitmap(items.getWidth(), items.getHeight(), Bitmap.Config.ARGB_8888);
        items.draw(new Canvas(shown));
        View kill = items.getChildAt(1);
        View apps = items.getChildAt(0);
        // Samples 4 px above the bottom edge at the centre of each tab: the kill tab (child 1)
        // must show the cursor colour and the apps tab (child 0) must not.
        int y = kill.getBottom() - 4;
        assertEquals(0xFFFFA726, shown.getPixel((kill.getLeft() + kill.getRight()) / 2, y));
        assertTrue(shown.getPixel((apps.getLeft() + apps.getRight()) / 2, y) != 0xFFFFA726);

        // A touch taken back (cancelled) before it is a drag leaves the switch on
        assertNotNull(shadowOf(notifications).getNotification(R.string.appkik_notification));
        View check = preferences.findViewById(R.id.checkbox_on_off);
        long t = SystemClock.uptimeMillis();
        // The touch moves only 5 px (90 to 95) before ACTION_CANCEL, so the switch must treat it
        // as no drag and stay on.
        check.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 90, 10, 0));
        check.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_CANCEL, 95, 10, 0));
        frames(300);
        assertNotNull(shadowOf(notifications).getNotification(R.string.appkik_notification));

        // A quick flick toward Off turns the switch off, and the notification with it
        t = SystemClock.uptimeMillis();
        // Four events 10 ms apart go from x 90 to 40: DOWN, two MOVEs, then UP when i == 3, a 50
        // px flick in 30 ms.
        float[] x = {90, 75, 50, 40};
        for (int i = 0; i < x.length; i++) {
            check.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x[i], 10, 0));
        }
        frames(300);
        assertNull(shadowOf(notifications).getNotification(R.string.appkik_notification));

        // After Back, a fresh launch must open on tab 1, the page picked above, and the
        // notification must stay off, so both choices are stored and not only held by the running
        // activity.
        key(KeyEvent.KEYCODE_BACK);
        MainActivity next = (MainActivity) Device.launch();
        assertEquals(1, next.getTabHost().getCurrentTab());
        assertNull(shadowOf(notifications).getNotification(R.string.appkik_notification));
    }

    @Test
    public void spaceSaverListsBySizeMovesAppsToTheSdCardAndUninstallsTheOthers() {
        SpaceSaverActivity saver = (SpaceSaverActivity) open(1, "SpaceSaverActivity");
        ListView list = saver.getListView();
        // The default list holds only Street Maps (12 000 000 bytes, auto location) and Notes (800
        // 000, prefers external). Mail and Chess are internal-only and left out; rows are grouped
        // under size headers.
        assertEquals("[More than 3 MB] Street Maps, [Less than 1 MB] Notes, ", rows(list));
        // The texts give used over total space with Robolectric's 4096-byte StatFs blocks. Phone:
        // (262144 − 20000) × 4096 bytes is 945.8 MB of 1.0 GB. SD card: (1048576 − 800000) × 4096
        // is 971.0 MB of 4.0 GB.
        assertEquals("945.8 MB/1.0 GB", ((TextView) saver.findViewById(R.id.text1)).getText().toString());
        assertEquals("971.0 MB/4.0 GB", ((TextView) saver.findViewById(R.id.text2)).getText().toString());
        // Nothing is on the SD card yet: an empty list
        tap(saver, R.id.button2);
        assertEquals("", rows(list));
        // button1 lists every app, AppKik included. Mail (3 500 000 bytes) joins Street Maps over
        // 3 MB, and Chess (2 500 000) falls under 2 to 3 MB.
        tap(saver, R.id.button1);
        assertEquals("[More than 3 MB] Street Maps, Mail, [2 to 3 MB] Chess, [Less than 1 MB] Notes, "
                + "AppKik, ", rows(list));

        // In this list a tap on a row starts the system uninstaller for that package.
        click(list, position(list, "Mail"));
        Intent uninstall = shadowOf(mContext).getNextStartedActivity();
        assertEquals("com.android.packageinstaller.UninstallerActivity",
                uninstall.getComponent().getClassName());
        assertEquals("com.example.mail", uninstall.getDataString());
        int[] init = new int[2];
        // A long press hands the row to ApplicationsMenuActivity instead of the uninstaller; the
        // "_init" extra it carries must differ between the Mail and Notes rows.
        for (int i = 0; i < 2; i++) {
            int row = position(list, i == 0 ? "Mail" : "Notes");
            list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, 0);
            Intent menu = shadowOf(mContext).getNextStartedActivity();
            assertEquals(ApplicationsMenuActivity.class.getName(), menu.getComponent().getClassName());
            init[i] = menu.getIntExtra("_init", 0);
        }
        assertEquals(5, init[0]);
        assertEquals(6, init[1]);

        // Notes is moved in its App info: once the system says so, it is on the SD card
        tap(saver, R.id.button3);
        click(list, position(list, "Notes"));
        Intent details = shadowOf(mContext).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.notes", details.getDataString());
        // Setting FLAG_EXTERNAL_STORAGE acts as the system finishing the move. stepUntil waits
        // until the screen notices and drops Notes from the list, and then button2 shows it as on
        // the SD card.
        shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo("com.example.notes")
                .applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        assertTrue(Device.stepUntil(() -> rows(list).equals("[More than 3 MB] Street Maps, ")));
        tap(saver, R.id.button2);
        assertEquals("[Less than 1 MB] Notes, ", rows(list));
    }

    @Test
    public void backupCopiesTheApkRestoreInstallsItAndRemovedOpensTheMarket() throws Exception {
        BackupRestoreActivity backup = (BackupRestoreActivity) open(2, "BackupRestoreActivity");
        ListView list = backup.getListView();
        // The backup list is alphabetical under first-letter headers; Chess carries the "+" mark
        // before any backup has been made.
        assertEquals("[A] AppKik, [C] Chess +, [M] Mail, [N] Notes, [S] Street Maps, ", rows(list));

        // A tap copies the public APK into appKik on the SD card; the copy's length must equal the
        // 3 500 000 bytes Mail was installed with.
        click(list, position(list, "Mail"));
        assertEquals("A copy of Mail is saved on the SD card.", ShadowToast.getTextOfLatestToast());
        File apk = new File(mContext.getPackageManager().getApplicationInfo("com.example.mail", 0).publicSourceDir);
        File copy = new File(Environment.getExternalStorageDirectory(), "appKik/" + apk.getName());
        assertEquals(3500000, copy.length());
        // Device.step lets the list refresh so Mail gets its mark; a second tap then reports the
        // existing copy instead of copying again.
        Device.step();
        assertEquals("[A] AppKik, [C] Chess +, [M] Mail +, [N] Notes, [S] Street Maps, ", rows(list));
        click(list, position(list, "Mail"));
        assertEquals("A copy of Mail is already on the SD card.", ShadowToast.getTextOfLatestToast());
        click(list, position(list, "Chess"));
        assertEquals("Application Chess is copy-protected and cannot be backed up",
                ShadowToast.getTextOfLatestToast());
        // An APK that can't be read is no backup
        Files.delete(new File(mContext.getPackageManager().getApplicationInfo("com.example.maps", 0)
                .publicSourceDir).toPath());
        // With Street Maps' public APK deleted, the copy fails and the failure toast shows.
        click(list, position(list, "Street Maps"));
        assertEquals("Could not copy Street Maps to the SD card.", ShadowToast.getTextOfLatestToast());

        tap(backup, R.id.button2);
        assertEquals("[M] Mail, ", rows(list));
        click(list, position(list, "Mail"));
        Intent install = shadowOf(mContext).getNextStartedActivity();
        assertEquals("com.android.packageinstaller.PackageInstallerActivity",
                install.getComponent().getClassName());
        assertEquals("file://" + copy.getAbsolutePath(), install.getDataString());

        // The removal broadcast and the finished rescans put Notes in the button3 list, where a
        // tap opens its market page.
        Device.packageBroadcast("com.example.notes", false);
        Device.finishRescans();
        tap(backup, R.id.button3);
        assertEquals("[N] Notes, ", rows(list));
        click(list, position(list, "Notes"));
        assertEquals("market://details?id=com.example.notes",
                shadowOf(mContext).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutShowsTheReleaseAndSendsTheLogs() throws Exception {
        // The first use made the app's folder on the SD card
        Utils.createFolders();
        RoboMenu menu = new RoboMenu(mContext);
        // Item 0 of the settings options menu carries the intent for the about screen, which
        // Device.start opens directly.
        settings().onCreateOptionsMenu(menu);
        Activity about = Device.start(menu.findItem(0).getIntent());
        assertEquals("Release 1.0", ((TextView) about.findViewById(R.id.about_release)).getText().toString());

        // Menu item 0 sends the logs, but the send intent is started later, so stepUntil waits for
        // it before it is read. The attached appKik/logs.txt must hold CRLF-ended lines naming the
        // package and the send action.
        shadowOf(about).clickMenuItem(0);
        assertTrue(Device.stepUntil(() -> shadowOf(mContext).peekNextStartedActivity() != null));
        Intent logs = shadowOf(mContext).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, logs.getAction());
        assertEquals("logs@vendor.example", logs.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        File file = new File(Environment.getExternalStorageDirectory(), "appKik/logs.txt");
        assertEquals("file://" + file.getPath(), logs.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        String text = new String(Files.readAllBytes(file.toPath()));
        assertTrue(text, text.contains(" - application name = com.obbetia.appkik\r\n"));
        assertTrue(text, text.contains(" - send logs\r\n"));

        // Items 1 and 2 send a contact mail and a share text ending in the market search link.
        shadowOf(about).clickMenuItem(1);
        assertEquals("contact@vendor.example", shadowOf(mContext).getNextStartedActivity()
                .getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        shadowOf(about).clickMenuItem(2);
        assertTrue(shadowOf(mContext).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("http://market.android.com/search?q=pname:com.obbetia.appkik"));
    }

    /**
     * SettingsActivity lives in the main window's LocalActivityManager under this id; the lookup
     * is null until the settings tab has been shown.
     */
    private SettingsActivity settings() {
        return (SettingsActivity) mMain.getLocalActivityManager().getActivity("SettingsActivity");
    }

    /** Touches the settings row a_Row and answers the child screen it opened as a_Id. */
    private Activity open(int a_Row, String a_Id) {
        // follow must run after the click so the child activity is created and registered before
        // the lookup; the result is null when no screen opened under a_Id.
        click(settings().getListView(), a_Row);
        Device.follow(mMain, null);
        return mMain.getLocalActivityManager().getActivity(a_Id);
    }

    /**
     * The last child of child_screen is the window drawn on top, which the tests compare with a
     * decor view.
     */
    private View top() {
        ViewGroup frame = (ViewGroup) mMain.findViewById(R.id.child_screen);
        return frame.getChildAt(frame.getChildCount() - 1);
    }

    /**
     * Sends both the down and the up event, then follow runs whatever the key started, such as
     * finishing a child screen.
     */
    private void key(int a_Key) {
        mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, a_Key));
        mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, a_Key));
        Device.follow(mMain, null);
    }

    /**
     * Clicks a button, then runs the work it queued before the test reads the screen.
     */
    private void tap(Activity a_Activity, int a_Button) {
        a_Activity.findViewById(a_Button).performClick();
        Device.follow(mMain, null);
    }

    /** a_Millis of device time, the window drawn on each frame. */
    private void frames(long a_Millis) {
        // Steps one 16 ms frame at a time and draws the window after each step. a_Millis is
        // rounded up to whole frames, so 300 gives 19 frames.
        for (long t = 0; t < a_Millis; t += 16) {
            Device.step();
            Device.draw(mMain);
        }
    }

    /** A tap on the row at a_Position of the list. */
    private static void click(ListView a_List, int a_Position) {
        // Builds a fresh row view from the adapter instead of using a laid-out child, so any row
        // can be clicked; the step afterwards runs what the click posted.
        a_List.performItemClick(a_List.getAdapter().getView(a_Position, null, a_List), a_Position,
                a_List.getItemIdAtPosition(a_Position));
        Device.step();
    }

    /**
     * Returns the first row whose name view reads a_Name, skipping rows without a name view, such
     * as header-only rows; returns -1 when none matches.
     */
    private static int position(ListView a_List, String a_Name) {
        for (int i = 0; i < a_List.getAdapter().getCount(); i++) {
            TextView name = a_List.getAdapter().getView(i, null, a_List).findViewById(R.id.name);
            if (name != null && a_Name.equals(name.getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /** What a list shows: each row's section, its name and "+" for a mark, one after another. */
    private static String rows(ListView a_List) {
        // Each row is rendered anew from the adapter. A visible header adds "[header] ", and a
        // name (or the title when the row has no name view) adds "name, ", or "name +, " when the
        // details view is visible, e.g. "[M] Mail +, ".
        StringBuilder shown = new StringBuilder();
        ListAdapter adapter = a_List.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, a_List);
            TextView header = row.findViewById(R.id.header);
            TextView name = row.findViewById(R.id.name);
            name = name != null ? name : (TextView) row.findViewById(R.id.title);
            if (header != null && header.getVisibility() == View.VISIBLE) {
                shown.append('[').append(header.getText()).append("] ");
            }
            if (name != null) {
                View mark = row.findViewById(R.id.details);
                shown.append(name.getText()).append(mark != null
                        && mark.getVisibility() == View.VISIBLE ? " +, " : ", ");
            }
        }
        return shown.toString();
    }
}
