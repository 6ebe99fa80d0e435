/*
 * Covers the ways MainActivity starts and how it reacts to tabs, the search key and a low-storage
 * broadcast. setUp installs Mail and Street Maps, and the scan also lists AppKik itself, which
 * makes three applications in all. A first start, with no first-use settings saved, goes through
 * FirstUseActivity; the test samples that activity's progress and notification from the launch
 * callback. The other tests save the first-use settings first, through launchLater or directly, so
 * the launch makes a later start straight into the tabs.
 */
package com.obbetia.appkik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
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
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Notifications are looked up through this manager's shadow by their ids, which here are
     * string resource ids.
     */
    private final NotificationManager mNotifications =
            (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        Device.install("com.example.mail", "Mail", "2.1", 0xFF4285F4, 0,
                PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY, 3000);
        Device.install("com.example.maps", "Street Maps", "5.0", 0xFF34A853, 0,
                PackageInfo.INSTALL_LOCATION_AUTO, 9000);
    }

    @Test
    public void firstStartScansTheApplicationsThenOpensTheMainWindow() {
        // The scan is paced before the launch so that the callback can observe FirstUseActivity
        // and its progress while the scan runs.
        Device.paceScan(300);
        // The lambda can only capture effectively final locals, so the sampled values go into a
        // set and arrays. names gathers every message seen, while bar and notice keep the last
        // values sampled.
        final Set<String> names = new HashSet<>();
        final int[] bar = new int[2];
        final String[] notice = new String[1];
        // The notification check runs on every callback, whichever activity is on top, so the
        // final ticker text is caught even after FirstUseActivity has gone.
        Activity main = Device.launch(top -> {
            if (top instanceof FirstUseActivity) {
                names.add(text(top, R.id.first_progress_message));
                ProgressBar progress = (ProgressBar) top.findViewById(R.id.first_progress);
                bar[0] = progress.getProgress();
                bar[1] = progress.getMax();
            }
            Notification n = shadowOf(mNotifications).getNotification(R.string.status_first_use);
            if (n != null) {
                notice[0] = String.valueOf(n.tickerText);
            }
        });

        // Messages that are not one of the three titles are dropped, including a null from text()
        // when the view is absent. Exactly one title must remain.
        names.retainAll(Set.of("Mail", "Street Maps", "AppKik"));
        assertEquals(1, names.size());
        // The bar's maximum is 3, one per application, and its last sampled progress equals that
        // maximum.
        assertEquals(3, bar[1]);
        assertEquals(3, bar[0]);
        assertEquals("Scanning complete", notice[0]);
        assertTrue(main instanceof MainActivity);
        assertTrue(main.getIntent().getBooleanExtra(MainActivity.PARAM_FIRST_USE, false));
        assertNotNull(((MainActivity) main).getTabHost());
        // The first-use settings exist once the first start is over, and a later start depends on
        // them.
        assertNotNull(AppCommander.loadSettings(mContext, TSettings.TYPE_FIRST_USE));

        // Sorting by APP_ID puts com.example.maps at position 1, right after com.example.mail.
        Cursor c = mContext.getContentResolver().query(Applications.CONTENT_URI, new String[] {
                Applications.APP_ID, Applications.PACKAGE_NAME, Applications.CLASS_NAME,
                Applications.TITLE, Applications.VERSION, Applications.VERSION_CODE,
                Applications.SIZE, Applications.ACTION, Applications.FLAGS, Applications.ICON},
                null, null, Applications.APP_ID);
        assertEquals(3, c.getCount());
        c.moveToPosition(1);
        assertEquals("com.example.maps", c.getString(0));
        assertEquals("com.example.maps", c.getString(1));
        assertEquals("com.example.maps.Main", c.getString(2));
        assertEquals("Street Maps", c.getString(3));
        assertEquals("5.0", c.getString(4));
        // Version "5.0" is stored as version code 500. The size is the 9000 given to install, and
        // INSTALL_LOCATION_AUTO becomes FLAG_LOCATION_AUTO.
        assertEquals(500, c.getInt(5));
        assertEquals(9000, c.getLong(6));
        assertEquals(Applications.ACTION_ADDED, c.getInt(7));
        assertEquals(Applications.FLAG_LOCATION_AUTO, c.getInt(8));
        // The icon column must hold bytes that decode to a bitmap.
        assertNotNull(BitmapFactory.decodeByteArray(c.getBlob(9), 0, c.getBlob(9).length));
        c.close();
    }

    @Test
    public void aLaterStartShowsTheDefaultPageAndThePersistentNotification() {
        AppCommander.saveSettings(mContext, new TSettings(TSettings.TYPE_FIRST_USE));
        // The "page" value in settings.preferences picks the tab shown at start. Page 1 is the tab
        // hosting RunningActivity, as the next assertions check.
        mContext.getSharedPreferences("settings.preferences", 0).edit().putInt("page", 1).commit();

        MainActivity main = (MainActivity) Device.launch();

        assertTrue(!main.isFinishing());
        assertEquals(1, main.getTabHost().getCurrentTab());
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof RunningActivity);
        Notification n = shadowOf(mNotifications).getNotification(R.string.appkik_notification);
        // Masking checks that FLAG_NO_CLEAR is set whatever other flags the notification carries.
        assertEquals(Notification.FLAG_NO_CLEAR, n.flags & Notification.FLAG_NO_CLEAR);
        // The silent rescan of a later start filled the table without any progress
        assertNull(shadowOf(mNotifications).getNotification(R.string.status_first_use));
        // A later start still fills the table, so the name of Mail can be read from it.
        assertEquals("Mail", AppCommander.getApplicationName(mContext, "com.example.mail"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tappingATabShowsItsScreenAndMovesTheCursorUnderIt() {
        MainActivity main = launchLater();
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tab_item);

        tabs.getChildAt(2).performClick();
        // Device.follow lets the tab switch finish before the frame and the selection are checked.
        Device.follow(main, null);

        assertEquals(2, main.getTabHost().getCurrentTab());
        Activity settings = main.getLocalActivityManager().getActivity("SettingsActivity");
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.child_screen);
        // The child screen draws its last child on top, so the settings window must be that last
        // child.
        assertSame(settings.getWindow().getDecorView(), frame.getChildAt(frame.getChildCount() - 1));
        assertTrue(tabs.getChildAt(2).isSelected() && !tabs.getChildAt(0).isSelected());
        Bitmap bar = Bitmap.createBitmap(tabs.getWidth(), tabs.getHeight(), Bitmap.Config.ARGB_8888);
        tabs.draw(new Canvas(bar));
        View tab = tabs.getChildAt(2);
        // The cursor is sampled at the middle of the tab, 2 px above its bottom edge. It must have
        // the expected pixel value under tab 2 and a different one under tab 0.
        assertEquals(0xFFFFA726, bar.getPixel((tab.getLeft() + tab.getRight()) / 2, tab.getBottom() - 2));
        tab = tabs.getChildAt(0);
        assertTrue(bar.getPixel((tab.getLeft() + tab.getRight()) / 2, tab.getBottom() - 2) != 0xFFFFA726);
    }

    @Test
    public void theSearchKeyOnAnotherTabOpensTheFilterOfTheFirstTab() {
        MainActivity main = launchLater();
        main.getTabHost().setCurrentTab(2);
        Device.follow(main, null);

        // Only a key-down is sent, and the switch back to tab 0 and the filter focus must follow
        // from it alone.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        Device.follow(main, null);

        assertEquals(0, main.getTabHost().getCurrentTab());
        Activity applications = main.getLocalActivityManager().getCurrentActivity();
        // The filter field in the Applications tab takes the focus after the switch.
        assertTrue(applications.findViewById(R.id.filter_header_app).isFocused());
    }

    @Test
    public void theLowStorageNotificationOpensTheSpaceSaverForTheSdCard() {
        MainActivity main = launchLater();

        // The broadcast posts the on_low_memory notification. Its content intent is then delivered
        // to main, the same as tapping the notification.
        mContext.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        Device.follow(main, null);
        Notification n = shadowOf(mNotifications).getNotification(R.string.on_low_memory);
        Device.deliver(main, shadowOf(n.contentIntent).getSavedIntent());

        Activity child = main.getLocalActivityManager().getActivity("SpaceSaverActivity");
        assertTrue(child instanceof SpaceSaverActivity);
        // The Space saver is opened with tag 4.
        assertEquals(4, child.getIntent().getIntExtra("tag", 0));
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.child_screen);
        assertSame(child.getWindow().getDecorView(), frame.getChildAt(frame.getChildCount() - 1));
        // Street Maps can move to the SD card: the list is the "For SD card" one
        assertTrue(child.findViewById(R.id.button3).isSelected());
    }

    /**
     * Saves the first-use settings first so that the launch is a later start with no scan screen.
     */
    private MainActivity launchLater() {
        AppCommander.saveSettings(mContext, new TSettings(TSettings.TYPE_FIRST_USE));
        return (MainActivity) Device.launch();
    }

    private static String text(Activity a_Activity, int a_Id) {
        View view = a_Activity.findViewById(a_Id);
        // Returns null when the view is absent instead of failing, because the launch callback can
        // run before the FirstUseActivity layout is in place.
        return view == null ? null : String.valueOf(((TextView) view).getText());
    }
}
