/*
 * Tests the App pad for one application: what it shows about where the application lies, its size
 * and its running state, and what each of its buttons starts or changes. setUp installs Street
 * Maps in phone storage with set code, data and cache sizes, puts Weather on the SD card, mounts
 * external storage and launches the main window. openPad selects the A-Z list, taps the row's
 * details arrow and returns the DetailsActivity child of the main window's LocalActivityManager.
 * Intents the pad starts are popped one at a time with next(), so each check must take them in the
 * order they were started.
 */
package com.obbetia.appkik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The App pad, opened from a row's details arrow on the Applications tab. */
@RunWith(RobolectricTestRunner.class)
public class AppPadActivityTest {
    /**
     * It is static so that sourceDir, a static helper, can read it.
     */
    static final String MAPS = "com.example.maps";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ActivityManager mActivityManager =
            (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        Device.install(MAPS, "Street Maps", "5.0", 0xFF34A853, 0,
                PackageInfo.INSTALL_LOCATION_AUTO, 9000);
        // FLAG_EXTERNAL_STORAGE puts Weather on the SD card, which its pad reports and which
        // leaves it without a move hint.
        Device.install("com.example.weather", "Weather", "1.0", 0xFF00ACC1,
                ApplicationInfo.FLAG_EXTERNAL_STORAGE, PackageInfo.INSTALL_LOCATION_AUTO, 1500);
        // These are the code, data and cache sizes in bytes for Street Maps; the pad shows their
        // sum.
        Device.packageSize(MAPS, 4000000, 1000000, 500000);
        // The backup button writes under the external storage directory, so that storage is
        // mounted here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppCommander.saveSettings(mContext, new TSettings(TSettings.TYPE_FIRST_USE));
        mMain = (MainActivity) Device.launch();
    }

    @Test
    public void thePadShowsTheApplicationWhereItLiesItsSizeAndWhetherItRuns() {
        // A running process named after the package makes the pad report the application as
        // running.
        RunningAppProcessInfo maps = new RunningAppProcessInfo(MAPS, 1234, new String[] {MAPS});
        shadowOf(mActivityManager).setProcesses(List.of(maps));

        final Activity pad = openPad(mMain, "Street Maps");

        assertEquals("Street Maps", text(pad, R.id.pad_app_title));
        assertEquals(MAPS, text(pad, R.id.pad_app_package));
        assertEquals("Version 5.0", text(pad, R.id.pad_app_version));
        ImageView icon = (ImageView) pad.findViewById(R.id.pad_app_icon);
        // The icon is drawn in the colour given to Device.install, so one pixel inside it
        // identifies the application's own icon.
        assertEquals(0xFF34A853, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(30, 30));
        assertEquals("Phone", text(pad, R.id.pad_app_install));
        // 4,000,000 code + 1,000,000 data + 500,000 cache bytes, from the package manager
        assertEquals("5.2 MB", text(pad, R.id.pad_app_size));
        assertEquals("This application takes 5.2 MB of phone storage and can move to the SD card.",
                text(pad, R.id.pad_app_text));
        // The running state is refreshed over time, so stepUntil advances the device until the
        // label changes; the CPU and memory views show only while the application runs.
        assertTrue(Device.stepUntil(() -> "Running".equals(text(pad, R.id.pad_app_status))));
        assertEquals(View.VISIBLE, pad.findViewById(R.id.pad_app_cpu).getVisibility());
        assertEquals(View.VISIBLE, pad.findViewById(R.id.pad_app_memory_title).getVisibility());

        // Only the app's own process remains, so Street Maps is no longer running and its CPU and
        // memory views hide.
        shadowOf(mActivityManager).setProcesses(List.of(new RunningAppProcessInfo(
                mContext.getPackageName(), 1000, new String[] {mContext.getPackageName()})));
        assertTrue(Device.stepUntil(() -> "Not running".equals(text(pad, R.id.pad_app_status))));
        assertEquals(View.INVISIBLE, pad.findViewById(R.id.pad_app_cpu_title).getVisibility());
        assertEquals(View.INVISIBLE, pad.findViewById(R.id.pad_app_memory).getVisibility());

        // BACK closes the pad; an application on the SD card has no hint to move
        back();
        Activity weather = openPad(mMain, "Weather");
        // The first pad is destroyed once another application's pad opens in its place.
        assertTrue(pad.isDestroyed());
        assertEquals("Weather", text(weather, R.id.pad_app_title));
        assertEquals("SD card", text(weather, R.id.pad_app_install));
        assertEquals("", text(weather, R.id.pad_app_text));
    }

    @Test
    public void thePadButtonsLaunchStarShareShowRateBackUpAndUninstall() {
        Activity pad = openPad(mMain, "Street Maps");

        pad.findViewById(R.id.pad_btn_launch).performClick();
        // The Launch button and a tap on the icon each start the main activity, and each adds one
        // to the launch count.
        pad.findViewById(R.id.pad_app_icon).performClick();
        ComponentName main = new ComponentName(MAPS, MAPS + ".Main");
        assertEquals(main, next().getComponent());
        assertEquals(main, next().getComponent());
        assertEquals(2, column(Applications.COUNT));

        CheckedTextView star = (CheckedTextView) pad.findViewById(R.id.pad_favorite_icon);
        assertFalse(star.isChecked());
        star.performClick();
        assertTrue(star.isChecked());
        // The star's state is saved: the favorites desktop shows the application, and a reopened
        // pad shows the star checked.
        back();
        assertEquals(List.of("Street Maps"), favoritesDesktop());
        pad = openPad(mMain, "Street Maps");
        star = (CheckedTextView) pad.findViewById(R.id.pad_favorite_icon);
        assertTrue(star.isChecked());
        star.performClick();
        assertFalse(star.isChecked());
        back();
        assertEquals(List.of(), favoritesDesktop());
        pad = openPad(mMain, "Street Maps");

        pad.findViewById(R.id.pad_btn_share).performClick();
        // The started intent wraps the share intent in EXTRA_INTENT, as a chooser does.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches(
                "Street Maps on my .*http://market.android.com/details\\?id=" + MAPS));
        pad.findViewById(R.id.pad_btn_details).performClick();
        Intent details = next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + MAPS, details.getDataString());
        pad.findViewById(R.id.pad_btn_rate).performClick();
        assertEquals("market://details?id=" + MAPS, next().getDataString());

        // Moving the APK aside makes the copy fail. Once it is moved back, the copy is written to
        // the appKik folder, and a third tap finds it already there.
        File apk = new File(sourceDir());
        File aside = new File(apk.getPath() + ".away");
        assertTrue(apk.renameTo(aside));
        pad.findViewById(R.id.pad_btn_backup).performClick();
        assertEquals("Could not copy Street Maps to the SD card.", ShadowToast.getTextOfLatestToast());
        assertTrue(aside.renameTo(apk));
        pad.findViewById(R.id.pad_btn_backup).performClick();
        assertEquals("A copy of Street Maps is saved on the SD card.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "appKik/" + apk.getName())
                .isFile());
        pad.findViewById(R.id.pad_btn_backup).performClick();
        assertEquals("A copy of Street Maps is already on the SD card.",
                ShadowToast.getTextOfLatestToast());

        pad.findViewById(R.id.pad_btn_uninstall).performClick();
        Intent uninstall = next();
        assertEquals("com.android.packageinstaller.UninstallerActivity",
                uninstall.getComponent().getClassName());
        assertEquals(MAPS, uninstall.getDataString());
        // The user leaves the installer without removing the application, then removes it
        Device.cover(mMain);
        Device.uncover(mMain);
        Device.step();
        assertSame(pad, mMain.getLocalActivityManager().getActivity("DetailsActivity"));
        pad.findViewById(R.id.pad_btn_uninstall).performClick();
        next();
        Device.cover(mMain);
        // The removal broadcast arrives while the main window is covered; on return the pad is
        // gone and the Applications tab is current again.
        Device.packageBroadcast(MAPS, false);
        Device.uncover(mMain);
        Device.step();
        Device.follow(mMain, null);
        assertNull(mMain.getLocalActivityManager().getActivity("DetailsActivity"));
        assertTrue(mMain.getLocalActivityManager().getCurrentActivity()
                instanceof ApplicationsActivity);
    }

    /** Taps the details arrow of the row a_Title in the Applications tab's A-Z list. */
    static Activity openPad(MainActivity a_Main, String a_Title) {
        // button1 selects the A-Z list, and the rows are read only after follow.
        Activity applications = a_Main.getLocalActivityManager().getActivity("ApplicationsActivity");
        applications.findViewById(R.id.button1).performClick();
        Device.follow(a_Main, null);
        ListView list = (ListView) applications.findViewById(android.R.id.list);
        // Only rows laid out on screen are children, so a title below the visible part is not
        // found. Rows without a name view are skipped. If nothing matches, the method returns
        // whatever DetailsActivity already exists, or null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View name = list.getChildAt(i).findViewById(R.id.name);
            if (name != null && a_Title.contentEquals(((TextView) name).getText())) {
                list.getChildAt(i).findViewById(R.id.details).performClick();
            }
        }
        Device.follow(a_Main, null);
        return a_Main.getLocalActivityManager().getActivity("DetailsActivity");
    }

    private void back() {
        // Both the down and the up event are sent, making a full press of BACK.
        mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Device.follow(mMain, null);
    }

    /** The titles on the Applications tab's favorites desktop. */
    private List<String> favoritesDesktop() {
        Activity applications = mMain.getLocalActivityManager().getActivity("ApplicationsActivity");
        applications.findViewById(R.id.button3).performClick();
        Device.follow(mMain, null);
        List<String> titles = new ArrayList<>();
        // Child 0 of the workspace is the first desktop screen; each of its children is taken as a
        // text view holding a title.
        ViewGroup screen = (ViewGroup) ((ViewGroup) applications.findViewById(R.id.workspace))
                .getChildAt(0);
        for (int i = 0; i < screen.getChildCount(); i++) {
            titles.add(String.valueOf(((TextView) screen.getChildAt(i)).getText()));
        }
        return titles;
    }

    static Intent next() {
        // Each call removes one started activity from the queue, so the calls must match the
        // starts in number and order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String sourceDir() {
        try {
            // The checked lookup failure is rethrown unchecked, so the path can be used inside
            // expressions.
            return RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(MAPS, 0).sourceDir;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private int column(String a_Column) {
        Cursor c = mContext.getContentResolver().query(Applications.CONTENT_URI,
                new String[] {a_Column}, Applications.APP_ID + "=?", new String[] {MAPS}, null);
        c.moveToFirst();
        int value = c.getInt(0);
        c.close();
        return value;
    }

    static String text(Activity a_Activity, int a_Id) {
        // String.valueOf turns a null text into the string null instead of throwing.
        return String.valueOf(((TextView) a_Activity.findViewById(a_Id)).getText());
    }
}
