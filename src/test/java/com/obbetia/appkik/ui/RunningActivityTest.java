/*
 * Tests the Running tab, whose list shows background apps first and the foreground ones below
 * them, each group headed by its first row. setUp installs four apps, Camera among them as a
 * system app, and registers their processes through Device.run. The arguments after each process
 * name are importance, CPU percent, thread count and memory in KB. Importance 400 is the
 * platform's background level and 100 its foreground level, so only Street Maps is foreground.
 * open() launches a later start and switches to tab 1, storing MainActivity in mMain for the other
 * helpers. The tests then tap, long-press, use the menu or kill all, and read the rows back
 * through rows().
 */
package com.obbetia.appkik.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetia.appkik.R;
import com.obbetia.appkik.host.Device;
import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.provider.TSettings;
import com.obbetia.widget.BAnimationDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RunningActivityTest {
    private final Application mContext = RuntimeEnvironment.getApplication();
    private final ActivityManager mActivityManager =
            (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    /**
     * Set by every open() and used by menu(), Device.draw and the back and cover calls.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        Device.install("com.example.mail", "Mail", "2.1", 0xFF4285F4, 0,
                PackageInfo.INSTALL_LOCATION_AUTO, 3000);
        Device.install("com.example.notes", "Notes", "3.2", 0xFFFBBC05, 0,
                PackageInfo.INSTALL_LOCATION_AUTO, 3000);
        Device.install("com.example.maps", "Street Maps", "5.0", 0xFF34A853, 0,
                PackageInfo.INSTALL_LOCATION_AUTO, 3000);
        Device.install("com.example.camera", "Camera", "1.4", 0xFF9E9E9E,
                ApplicationInfo.FLAG_SYSTEM, PackageInfo.INSTALL_LOCATION_AUTO, 3000);
        Device.run(Device.process("com.example.mail", 400, 3, 12, 24576),
                Device.process("com.example.notes", 400, 0, 5, 8192),
                Device.process("com.example.maps", 100, 7, 30, 40960),
                Device.process("com.example.camera", 400, 1, 9, 10240));
        // Saving the first-use settings makes each launch in open() a later start that goes
        // straight to the tabs.
        AppCommander.saveSettings(mContext, new TSettings(TSettings.TYPE_FIRST_USE));
    }

    @Test
    public void theListShowsBackgroundAppsFirstThenTheirUseOnceRead() {
        RunningActivity running = open();
        // Camera is missing because system apps are hidden at first. AppKik is listed with the
        // foreground group.
        assertEquals(Arrays.asList("Background Mail Version 2.1", "Notes Version 3.2",
                "Foreground AppKik Version 1.0", "Street Maps Version 5.0"), rows(running));

        // Once the screen shows the list, the device's top and memory info are read
        Device.draw(mMain);
        assertTrue(Device.stepUntil(() -> rows(running).get(1).contains("CPU")));
        // Memory shows in MB from the KB given to Device.process, so 24576 / 1024 = 24.0 MB, 8192
        // gives 8.0 MB and 40960 gives 40.0 MB. The CPU and THR values are the ones passed in. The
        // AppKik row keeps its version line.
        assertEquals(Arrays.asList("Background Mail 24.0 MB   CPU:3%   THR:12",
                "Notes 8.0 MB   CPU:0%   THR:5", "Foreground AppKik Version 1.0",
                "Street Maps 40.0 MB   CPU:7%   THR:30"), rows(running));
        Device.back(mMain);
    }

    @Test
    public void aQueryThatFailsLeavesTheListEmpty() {
        RunningActivity running = open();
        // The query handler hands on no cursor when the query fails
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(running, "mQueryHandler"),
                "onQueryComplete", ClassParameter.from(int.class,
                        ReflectionHelpers.getStaticField(RunningActivity.class, "QUERY_TOKEN_EVENTS")),
                ClassParameter.from(Object.class, null), ClassParameter.from(Cursor.class, null));
        Device.step();
        assertEquals(Arrays.asList(), rows(running));
    }

    @Test
    public void tappingABackgroundAppPlaysTheBulletsThenKillsItAndRefreshes() {
        RunningActivity running = open();
        ListView list = running.getListView();
        View row = list.getChildAt(0);
        // The tap time is kept so that the delay before the kill can be measured against it.
        long tap = SystemClock.uptimeMillis();
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));

        // A tap starts the row's background animation, and the kill only comes after that
        // animation has run.
        BAnimationDrawable bullets =
                (BAnimationDrawable) row.findViewById(R.id.root_item).getBackground();
        assertTrue(bullets.isRunning());
        assertTrue(Device.stepUntil(() -> shadowOf(mActivityManager).getBackgroundPackage() != null));
        // Killed once the last of the four 80 ms frames has shown
        assertTrue(SystemClock.uptimeMillis() - tap >= 320);
        // Frame 3 is the last of frames 0 to 3, so the animation has reached its end when the kill
        // happens.
        assertSame(bullets.getFrame(3), bullets.getCurrent());
        // The shadow records the package passed to the background kill. The vibration pattern is
        // no delay followed by 35 ms.
        assertEquals("com.example.mail", shadowOf(mActivityManager).getBackgroundPackage());
        assertArrayEquals(new long[] {0, 35}, shadowOf((Vibrator)
                mContext.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        // Once Mail is gone the list reloads, and Notes becomes the first background row and takes
        // the header.
        Device.follow(mMain, null);
        assertEquals(Arrays.asList("Background Notes Version 3.2",
                "Foreground AppKik Version 1.0", "Street Maps Version 5.0"), rows(running));
    }

    @Test
    public void aStatsRedrawWhileTheBulletsPlayKeepsTheKillAndTheRefreshResumesAfterIt()
            throws Exception {
        RunningActivity running = open();
        Device.draw(mMain);
        assertTrue(Device.stepUntil(() -> rows(running).get(1).contains("CPU")));
        ListView list = running.getListView();
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // The refresh, once a second, comes round before the first frame has shown
        Thread.sleep(1500);
        assertTrue(Device.stepUntil(() -> shadowOf(mActivityManager).getBackgroundPackage() != null));
        assertEquals("com.example.mail", shadowOf(mActivityManager).getBackgroundPackage());
        // Each poll redraws so that the stats rows update. The wait ends when Notes heads the
        // background group with its stats, which shows the refreshes went on after the kill.
        assertTrue(Device.stepUntil(() -> {
            Device.draw(mMain);
            return rows(running).get(0).equals("Background Notes 8.0 MB   CPU:0%   THR:5");
        }));
    }

    @Test
    public void tappingAForegroundAppOpensItsAppInfoAndTheListRefreshesOnceItIsGone() {
        RunningActivity running = open();
        // Row 3 is Street Maps, the foreground app. Its `best` view is clicked rather than the
        // row.
        running.getListView().getChildAt(3).findViewById(R.id.best).performClick();
        Device.step();

        // App info is started for a result from mMain, so the request is read from the main
        // activity's shadow.
        IntentForResult info = shadowOf((Activity) mMain).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.intent.getAction());
        assertEquals("package:com.example.maps", info.intent.getDataString());
        assertEquals("Touch Force stop to close Street Maps", ShadowToast.getTextOfLatestToast());
        Device.cover(mMain);
        // The user touches Force stop: the app closes App info itself
        Device.run(Device.processes().stream().filter(p -> !p.processName.endsWith("maps"))
                .toArray(RunningAppProcessInfo[]::new));
        assertTrue(Device.stepUntil(() -> rows(running).size() == 3));
        assertEquals(Arrays.asList("Background Mail Version 2.1", "Notes Version 3.2",
                "Foreground AppKik Version 1.0"), rows(running));
    }

    @Test
    public void killAllFadesTheWindowThenTellsHowManyBackgroundAppsStopped() {
        RunningActivity running = open();
        // Kill all shows the overlay and starts its fade at once, and the toast only comes after
        // the overlay is gone.
        running.findViewById(R.id.button1).performClick();

        View overlay = mMain.findViewById(R.id.animation);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(overlay.getAnimation() instanceof AlphaAnimation);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(Device.stepUntil(() -> overlay.getVisibility() == View.GONE));
        // Mail and Notes make two. Camera is skipped as a system app, and Street Maps as
        // foreground.
        assertEquals("2 background applications stopped", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Foreground AppKik Version 1.0", "Street Maps Version 5.0"),
                rows(running));
        // Camera, a system app, runs on
        assertTrue(Device.processes().stream().anyMatch(p -> p.processName.endsWith("camera")));
    }

    @Test
    public void theMenuShowsSystemAppsNextTimeTooAndOpensBatteryUseLongPressOpensTheMenu() {
        RunningActivity running = open();
        // After "Show system apps", Camera leads the background group.
        menu(running, "Show system apps");
        Device.follow(mMain, null);
        assertEquals("Background Camera Version 1.4", rows(running).get(0));
        menu(running, "Battery use");
        // Battery use starts the named settings class through the application context.
        assertEquals("com.android.settings.fuelgauge.PowerUsageSummary",
                shadowOf(mContext).getNextStartedActivity().getComponent().getClassName());

        Device.back(mMain);
        // The list reopened after back still shows Camera first, so the choice to show system apps
        // was kept.
        running = open();
        assertEquals("Background Camera Version 1.4", rows(running).get(0));

        // A long press on Mail
        ListView list = running.getListView();
        // Child 1 is Mail now that Camera is row 0. The touch lands at its vertical centre.
        View mail = list.getChildAt(1);
        float y = mail.getTop() + mail.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, so the press turns into a long press as time passes during
        // stepUntil. The long press starts ApplicationsMenuActivity for Mail with `_init` 1.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, y, 0));
        Device.stepUntil(() -> shadowOf(mContext).peekNextStartedActivity() != null);
        Intent menu = shadowOf(mContext).getNextStartedActivity();
        assertEquals(ApplicationsMenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("com.example.mail", menu.getStringExtra("_appid"));
        assertEquals(1, menu.getIntExtra("_init", 0));
    }

    private RunningActivity open() {
        mMain = (MainActivity) Device.launch();
        ((ViewGroup) mMain.findViewById(R.id.tab_item)).getChildAt(1).performClick();
        Device.follow(mMain, null);
        return (RunningActivity) mMain.getLocalActivityManager().getActivity("RunningActivity");
    }

    /** Opens the options menu with the MENU key and touches a_Title. */
    private void menu(RunningActivity a_Running, String a_Title) {
        // Both the down and the up of MENU are sent before the shadow's options menu is read.
        mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Menu menu = shadowOf(a_Running).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Only a visible item whose title matches exactly is clicked. An AssertionError names
            // the title when no item matches.
            if (menu.getItem(i).isVisible() && menu.getItem(i).getTitle().equals(a_Title)) {
                shadowOf(a_Running).clickMenuItem(menu.getItem(i).getItemId());
                return;
            }
        }
        throw new AssertionError(a_Title + " is not in the menu");
    }

    /** Each row's header, name and version line, as shown. */
    private static List<String> rows(RunningActivity a_Running) {
        List<String> rows = new ArrayList<>();
        ListView list = a_Running.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : new int[] {R.id.header, R.id.name, R.id.version}) {
                // Views that are not shown are skipped, so a row reads as what is on screen. Rows
                // with no shown text are left out of the result.
                View text = list.getChildAt(i).findViewById(id);
                if (text != null && text.isShown()) {
                    row.append(row.length() > 0 ? " " : "").append(((TextView) text).getText());
                }
            }
            if (row.length() > 0) {
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
