/*
 * Drives the favorites desktop through the content provider and real touch events. Each test
 * inserts rows into the Applications table, starts the FavoritesLauncher, then reads each row's
 * favorite flag, screen and cell back as one string. setUp docks a 40-pixel-high DeleteZone at the
 * bottom of a DragLayer that also holds one Workspace, makes that layer the activity's content
 * view, and hands all of them to the launcher. Rows are inserted before start() so the launcher
 * finds them when it places icons, and tearDown stops the launcher's request processing after
 * every test.
 */
package com.obbetia.appkik.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.obbetia.appkik.provider.AppCommander.Applications;
import com.obbetia.appkik.ui.FavoritesLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The favorites desktop as ApplicationsActivity wires it: FavoritesLauncher over a DragLayer
 * holding the Workspace and the DeleteZone.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesDesktopTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own activity, layer
     * and workspace.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    private final DragLayer mDragLayer = new DragLayer(mActivity, null);
    private final Workspace mWorkspace = new Workspace(mActivity, null);
    private FavoritesLauncher mLauncher;

    @Before
    public void setUp() {
        DeleteZone deleteZone = new DeleteZone(mActivity, null);
        mDragLayer.addView(mWorkspace);
        // The -1 width is MATCH_PARENT, so the zone spans the full width with a height of 40
        // pixels. The second drag releases 20 pixels above the bottom edge so that it lands inside
        // this zone.
        mDragLayer.addView(deleteZone, new FrameLayout.LayoutParams(-1, 40, Gravity.BOTTOM));
        mActivity.setContentView(mDragLayer);
        mLauncher = new FavoritesLauncher(mActivity, mActivity.getLayoutInflater(), mWorkspace,
                new GridView(mActivity), new Button(mActivity), new CheckBox(mActivity), mDragLayer, deleteZone, null);
    }

    @After
    public void tearDown() {
        // Runs after every test, so the processing begun by start() does not carry on into the
        // next test.
        mLauncher.stopRequestProcessing();
    }

    @Test
    public void newFavoritesTakeTheFirstFreeCellAndStoredOnesKeepTheirScreen() {
        add("far", 2, 0, 0);
        // Eleven apps fill screen 0 row by row, four to a row: (0..3,0), (0..3,1) and (0..2,2).
        // That leaves (3,2) as the screen's only free cell.
        for (int i = 0; i < 11; i++) {
            add("app" + i, 0, i % 4, i / 4);
        }
        // Screen and cells of -1 mean the row has no stored place, so start() must assign one.
        add("new1", -1, -1, -1);
        add("new2", -1, -1, -1);
        mLauncher.start();

        // new1 takes the one free cell on screen 0. new2 then finds screen 0 full and is placed at
        // 0,0 on screen 1. far keeps its stored screen 2, even though screen 1 still had room.
        assertEquals("1 0,3,2", position("new1"));
        assertEquals("1 1,0,0", position("new2"));
        assertEquals("1 2,0,0", position("far"));
        // Screen 0 ends with 12 icons, and screen 2 holds far alone.
        assertEquals(12, ((ViewGroup) mWorkspace.getChildAt(0)).getChildCount());
        assertEquals(1, ((ViewGroup) mWorkspace.getChildAt(2)).getChildCount());
    }

    @Test
    public void aDropOnACellMovesTheIconThereAndOneOnTheDeleteZoneUnfavoritesIt() {
        add("app", 0, 0, 0);
        mLauncher.start();
        // Runs the main looper's pending work before the workspace size is read to aim the
        // touches.
        ShadowLooper.idleMainLooper();
        int w = mWorkspace.getWidth(), h = mWorkspace.getHeight();

        // With screen 0 split into four columns and three rows, (w/8, h/6) is the centre of cell
        // 0,0. (5w/8, h/2) falls in column 2, since 5/8 lies between 2/4 and 3/4, and in row 1,
        // since 1/2 lies between 1/3 and 2/3.
        drag(w / 8, h / 6, 5 * w / 8, h / 2);
        assertEquals("1 0,2,1", position("app"));

        drag(5 * w / 8, h / 2, w / 2, h - 20);
        // A drop on the delete zone clears the favorite flag and resets screen and cell to -1, and
        // the icon leaves screen 0.
        assertEquals("0 -1,-1,-1", position("app"));
        assertEquals(0, ((ViewGroup) mWorkspace.getChildAt(0)).getChildCount());
    }

    /**
     * Inserts one favorite row, using the id as its title. Screen and cells are stored as given,
     * with -1 meaning unplaced.
     */
    private void add(String a_AppId, int a_Screen, int a_CellX, int a_CellY) {
        ContentValues values = new ContentValues();
        values.put(Applications.APP_ID, a_AppId);
        values.put(Applications.TITLE, a_AppId);
        values.put(Applications.FAVORITE, 1);
        values.put(Applications.ACTION, 1);
        values.put(Applications.SCREEN, a_Screen);
        values.put(Applications.CELLX, a_CellX);
        values.put(Applications.CELLY, a_CellY);
        mActivity.getContentResolver().insert(Applications.CONTENT_URI, values);
    }

    /** "favorite screen,cellX,cellY" of the row. */
    private String position(String a_AppId) {
        // The projection joins the four columns in SQL, so a single getString returns a value such
        // as "1 0,3,2". moveToFirst assumes the id was inserted.
        Cursor c = mActivity.getContentResolver().query(Applications.CONTENT_URI,
                new String[] { "_favorite || ' ' || _screen || ',' || _cellX || ',' || _cellY" },
                "_appId=?", new String[] { a_AppId }, null);
        c.moveToFirst();
        String position = c.getString(0);
        c.close();
        return position;
    }

    /** A long press at the first point, then a move to the second and a release there. */
    private void drag(int a_FromX, int a_FromY, int a_ToX, int a_ToY) {
        long t = SystemClock.uptimeMillis();
        mDragLayer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a_FromX, a_FromY, 0));
        // Advancing the clock by a second lets the long-press timeout fire, which starts the drag
        // before MOVE arrives.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // MOVE and UP keep t as their down time and use t+1000 as their event time, matching the
        // clock after the idle.
        mDragLayer.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, a_ToX, a_ToY, 0));
        mDragLayer.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, a_ToX, a_ToY, 0));
        // Runs the work posted by the drop, so its effects are in place before the caller reads
        // the row.
        ShadowLooper.idleMainLooper();
    }
}
