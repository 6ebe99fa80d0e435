/*
 * Tests the Applications tab with Mail, Street Maps, Camera and Chess installed beside the app
 * itself. It covers the A-Z list and its title filter, launching from a row, the New list by
 * install date, the Recent list, favorites on the desktop, a row's menu and pad, and the list and
 * menu restored on a later start. setUp sets each package's first install time before any launch,
 * so the New list has fixed sections. The helpers read lists through their adapters' row tags,
 * read table columns through the content resolver, and replay a drag as touch events on the drag
 * layer.
 */
package com.obbetia.appkik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetia.appkik.R;
import com.obbetia.appkik.host.Device;
import com.obbetia.appkik.provider.AppCommander.Applications;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The Applications tab (tab 0 of the main window) with four apps installed and scanned. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationsActivityTest {
    /**
     * One day in milliseconds, held as a long so that multiples such as 10 * DAY are computed as
     * long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Device.install("com.example.mail", "Mail", "2.1", 0xFF4285F4, 0,
                PackageInfo.INSTALL_LOCATION_AUTO, 3000);
        Device.install("com.example.maps", "Street Maps", "5.0", 0xFF34A853, 0,
                PackageInfo.INSTALL_LOCATION_AUTO, 9000);
        Device.install("com.example.camera", "Camera", "1.4", 0xFF9E9E9E, 0,
                PackageInfo.INSTALL_LOCATION_AUTO, 2000);
        Device.install("com.example.chess", "Chess", "1.2", 0xFF8D6E63, 0,
                PackageInfo.INSTALL_LOCATION_AUTO, 5000);
        // Three times fall within seconds of now, Camera is three days back and the app itself
        // ten, so the New list is expected to head them Today, 3 days ago and Last week.
        long now = System.currentTimeMillis();
        installedAt("com.example.maps", now);
        installedAt("com.example.chess", now - 1000);
        installedAt("com.example.mail", now - 2000);
        installedAt("com.example.camera", now - 3 * DAY);
        installedAt(mContext.getPackageName(), now - 10 * DAY);
    }

    @Test
    public void theAZListShowsTheAppsByLetterAndTheFilterNarrowsIt() {
        MainActivity main = (MainActivity) Device.launch();
        // Chess is reported removed before the list is read, so only four rows remain.
        Device.packageBroadcast("com.example.chess", false);
        Device.finishRescans();
        Device.follow(main, null);
        ApplicationsActivity apps = apps(main);
        ListView list = apps.getListView();
        // Each section header is the first letter of the titles in that section and shows on the
        // first row of that letter; the app lists itself as AppKik.
        String all = "[A]AppKik,[C]Camera,[M]Mail,[S]Street Maps";
        assertEquals(all, rows(list));

        EditText filter = (EditText) apps.findViewById(R.id.filter_header_app);
        filter.setText("ma");
        Device.follow(main, null);
        // A word of the title starts with the text: "Maps" of Street Maps
        assertEquals("[M]Mail,[S]Street Maps", rows(list));
        View clear = apps.findViewById(R.id.button_clear);
        // The clear button shows only while the filter holds text, and clearing the text restores
        // the full list.
        assertTrue(clear.isShown());

        clear.performClick();
        Device.follow(main, null);
        assertEquals(all, rows(list));
        assertEquals("", filter.getText().toString());
        assertFalse(clear.isShown());
    }

    @Test
    public void tappingAnAppLaunchesItAndCountsTheLaunch() {
        ApplicationsActivity apps = apps((MainActivity) Device.launch());
        ListView list = apps.getListView();
        // Row 0 is the filter: AppKik, Camera, Chess, Mail
        View row = list.getChildAt(4 - list.getFirstVisiblePosition());
        // Child indexes count from the first visible row, so the offset turns list position 4,
        // which is Mail, into the child to click; performItemClick also needs the row's id.
        list.performItemClick(row, 4, list.getItemIdAtPosition(4));

        assertLaunched("com.example.mail");
        // The launch is recorded in the row: a count of 1 and a last-call time.
        assertEquals("1", column("com.example.mail", "_launch_count"));
        assertTrue(Long.parseLong(column("com.example.mail", "_last_call")) > 0);
    }

    @Test
    public void newListsTheAppsByInstallDateNewestFirst() {
        MainActivity main = (MainActivity) Device.launch();
        ApplicationsActivity apps = apps(main);
        // button2 selects the New list.
        apps.findViewById(R.id.button2).performClick();
        Device.follow(main, null);

        // Within a section the rows run newest first: Street Maps at now, Chess one second
        // earlier, Mail two seconds earlier.
        assertEquals("[Today]Street Maps,Chess,Mail,[3 days ago]Camera,[Last week]AppKik",
                rows((ListView) apps.findViewById(R.id.list_new)));
    }

    @Test
    public void recentListsTheSystemsRecentTasksThenTheSavedOnes() throws Exception {
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.baseIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("com.example.maps", "com.example.maps.Main"));
        // The system reports one recent task, Street Maps, which is listed first.
        shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE))
                .setRecentTasks(Arrays.asList(task));
        // com.example.gone, saved but on the device no longer, has no row and leaves no gap
        try (FileOutputStream out = mContext.openFileOutput("recent.dat", 0)) {
            // The saved entries follow in file order, and Street Maps, already listed from the
            // system, appears only once.
            out.write("com.example.gone\ncom.example.camera\ncom.example.maps\ncom.example.mail\n"
                    .getBytes());
        }
        MainActivity main = (MainActivity) Device.launch();
        ApplicationsActivity apps = apps(main);
        // button4 selects the Recent list.
        apps.findViewById(R.id.button4).performClick();
        Device.follow(main, null);

        ListView list = (ListView) apps.findViewById(R.id.list_log);
        assertEquals("Street Maps,Camera,Mail", rows(list));

        // A query that fails comes back with no cursor: the list is empty
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(apps, "mQueryHandler"),
                "onQueryComplete", ClassParameter.from(int.class,
                        ReflectionHelpers.getStaticField(ApplicationsActivity.class, "QUERY_TOKEN_LOGS")),
                ClassParameter.from(Object.class, null), ClassParameter.from(Cursor.class, null));
        assertEquals("", rows(list));
    }

    @Test
    public void favoritesAreChosenInTheGridAndMovedOrRemovedOnTheDesktop() {
        MainActivity main = (MainActivity) Device.launch();
        ApplicationsActivity apps = apps(main);
        // button3 shows the favorites desktop; the handle opens and closes the grid of all
        // applications.
        apps.findViewById(R.id.button3).performClick();
        Device.follow(main, null);
        View handle = apps.findViewById(R.id.show_all_apps);
        handle.performClick();
        Device.follow(main, null);
        GridView grid = (GridView) apps.findViewById(R.id.all_apps);
        assertTrue(grid.isShown());
        // AppKik, Camera, Chess, Mail
        grid.performItemClick(grid.getChildAt(3), 3, grid.getItemIdAtPosition(3));
        // The favorite flag is awaited with stepUntil; while the grid is still open, the desktop
        // shows no icon.
        assertTrue(Device.stepUntil(() -> "1".equals(column("com.example.mail", "_favorite"))));
        assertEquals(0, desktop(apps).getChildCount());

        handle.performClick();
        Device.follow(main, null);
        assertFalse(grid.isShown());
        View icon = desktop(apps).getChildAt(0);
        assertEquals("Mail", ((TextView) icon).getText().toString());
        ViewGroup layer = (ViewGroup) apps.findViewById(R.id.drag_layer);
        int w = layer.getWidth(), h = layer.getHeight();
        // The desktop has four columns and three rows, as the centre checks after the restart use.
        // A drop at 5/8 of the width and half the height gives 5/8 * 4 = 2.5 and 1/2 * 3 = 1.5,
        // which round down to cell 2, 1 of screen 0.
        drag(layer, icon, 5 * w / 8, h / 2);
        // The column argument is an SQL expression that joins screen, cellX and cellY with commas.
        assertEquals("0,2,1", column("com.example.mail", "_screen || ',' || _cellX || ',' || _cellY"));

        // The next start shows the desktop again, the icon in the cell it was left in
        apps = apps((MainActivity) Device.launch());
        icon = desktop(apps).getChildAt(0);
        // The icon's centre times 4 over the desktop width gives its column, and times 3 over the
        // height gives its row; these must be 2 and 1, the stored cell.
        assertEquals(2, (icon.getLeft() + icon.getRight()) / 2 * 4 / desktop(apps).getWidth());
        assertEquals(1, (icon.getTop() + icon.getBottom()) / 2 * 3 / desktop(apps).getHeight());
        icon.performClick();
        assertLaunched("com.example.mail");

        // A drop near the bottom edge, 20 pixels up, removes the favorite: the flag returns to 0
        // and the desktop is empty.
        drag((ViewGroup) apps.findViewById(R.id.drag_layer), icon, w / 2, h - 20);
        assertEquals("0", column("com.example.mail", "_favorite"));
        assertEquals(0, desktop(apps).getChildCount());
    }

    @Test
    public void aLongPressOpensTheMenuAndTheArrowOpensThePad() {
        MainActivity main = (MainActivity) Device.launch();
        ListView list = apps(main).getListView();
        // Position 2 is Camera, which comes after the filter row and AppKik.
        View row = list.getChildAt(2 - list.getFirstVisiblePosition());
        row.performLongClick();

        Intent menu = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ApplicationsMenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("com.example.camera", menu.getStringExtra("_appid"));
        assertEquals(Long.parseLong(column("com.example.camera", "_id")), menu.getLongExtra("_id", 0));
        assertEquals("com.example.camera", menu.getStringExtra("_pkgname"));
        assertEquals("com.example.camera.Main", menu.getStringExtra("_clsname"));
        assertEquals(1, menu.getIntExtra("_init", 0));

        try {
            row.findViewById(R.id.details).performClick();
        } catch (RuntimeException e) {
            // Until the pad's layout is there (issue 10) the pad cannot start; the host has its intent
        }
        // LocalActivityManager keeps its children in a private map by id. The record for
        // DetailsActivity holds the intent it was asked to start, which can be read even when the
        // start itself threw.
        Map<String, ?> children = ReflectionHelpers.getField(main.getLocalActivityManager(), "mActivities");
        Intent pad = ReflectionHelpers.getField(children.get("DetailsActivity"), "intent");
        assertEquals(AppPadActivity.class.getName(), pad.getComponent().getClassName());
        // The flags must be exactly single-top, and the extra carries Camera's cached row item.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, pad.getFlags());
        assertEquals("com.example.camera",
                ((EventListItemCache) pad.getParcelableExtra("appItem")).appId);
    }

    @Test
    public void theChosenListIsShownOnTheNextStartAndTheMenuHasTheAppsItems() {
        MainActivity main = (MainActivity) Device.launch();
        // Choosing New on one launch must be restored on the next: its button is selected and its
        // list is shown instead of the A-Z list.
        apps(main).findViewById(R.id.button2).performClick();
        Device.follow(main, null);

        ApplicationsActivity apps = apps((MainActivity) Device.launch());
        assertTrue(apps.findViewById(R.id.button2).isSelected());
        assertTrue(apps.findViewById(R.id.list_new).isShown());
        assertFalse(apps.getListView().isShown());
        // RoboMenu gives onCreateOptionsMenu a real menu to fill; the titles are joined with
        // semicolons, and the second item, About, carries an intent to AboutActivity.
        Menu menu = new RoboMenu(apps);
        apps.onCreateOptionsMenu(menu);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(menu.getItem(i).getTitle()).append(';');
        }
        assertEquals("Settings;About;Contact us;Tell a friend;", titles.toString());
        assertEquals(AboutActivity.class.getName(),
                menu.getItem(1).getIntent().getComponent().getClassName());
    }

    private void installedAt(String a_Package, long a_Time) throws PackageManager.NameNotFoundException {
        // The shadow's mutable package info sets what the package manager reports as the first
        // install time.
        shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo(a_Package).firstInstallTime = a_Time;
    }

    private static ApplicationsActivity apps(MainActivity a_Main) {
        return (ApplicationsActivity) a_Main.getLocalActivityManager().getActivity("ApplicationsActivity");
    }

    private static ViewGroup desktop(ApplicationsActivity a_Apps) {
        return (ViewGroup) ((ViewGroup) a_Apps.findViewById(R.id.workspace)).getChildAt(0);
    }

    /** The rows of a list, each with the section header it shows: "[A]AppKik,Camera". */
    private static String rows(ListView a_List) {
        Adapter adapter = a_List.getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with no view to recycle builds each row fresh; rows whose tag is not an
            // EventListItemCache are skipped.
            Object tag = adapter.getView(i, null, a_List).getTag();
            if (tag instanceof EventListItemCache) {
                EventListItemCache row = (EventListItemCache) tag;
                rows.append(rows.length() > 0 ? "," : "");
                // A header is written only when it is visible and has text, so the later rows of a
                // section show just their names.
                if (row.header.getVisibility() == View.VISIBLE && row.headerText.length() > 0) {
                    rows.append('[').append(row.headerText.getText()).append(']');
                }
                rows.append(row.nameView.getText());
            }
        }
        return rows.toString();
    }

    private void assertLaunched(String a_Package) {
        // This consumes the next started activity, which must be a launcher MAIN intent for the
        // package's Main class.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(new ComponentName(a_Package, a_Package + ".Main"), intent.getComponent());
    }

    private String column(String a_AppId, String a_Column) {
        // a_Column goes into the projection as it is, so it may be an expression; the value is
        // read as a string.
        Cursor c = mContext.getContentResolver().query(Applications.CONTENT_URI,
                new String[] {a_Column}, "_appId=?", new String[] {a_AppId}, null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    /** A long press on a_Icon, then a move to the point of a_Layer and a release there. */
    private static void drag(ViewGroup a_Layer, View a_Icon, int a_ToX, int a_ToY) {
        int[] layer = new int[2];
        int[] icon = new int[2];
        a_Layer.getLocationInWindow(layer);
        a_Icon.getLocationInWindow(icon);
        // The press starts at the icon's centre, given in the layer's own coordinates as
        // dispatchTouchEvent expects.
        int x = icon[0] - layer[0] + a_Icon.getWidth() / 2, y = icon[1] - layer[1] + a_Icon.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        a_Layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling the main looper for one second lets the long-press delay pass before the move, so
        // the touch turns into a drag.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The move and the release share the same later time at the target point; the final idle
        // runs whatever the drop posts.
        a_Layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, a_ToX, a_ToY, 0));
        a_Layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, a_ToX, a_ToY, 0));
        ShadowLooper.idleMainLooper();
    }
}
