/*
 * Lists the running apps from the application provider, ordered so that background processes come
 * first, and lets the user kill them. startQuery reads the running processes, maps each one to a
 * package name and asks AppCommander asynchronously for the matching rows. QueryHandler wraps the
 * result in BackgroundCursor, which reorders rows using the shared mProcessInfos map. A tap kills
 * one app, either directly after a row animation or, for non-background apps on 2.2+, by opening
 * the system details screen while a watcher thread polls until the process is gone. The flags
 * mWaitKill, mAppKilled, mKeepCursor and mOnPaused carry that flow across onPause, onResume and
 * window-focus changes.
 */
package com.obbetia.appkik.ui;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Vibrator;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbetia.appkik.R;
import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.tools.Utils;
import com.obbetia.appkik.tools.os.IOs;
import com.obbetia.appkik.tools.os.OsFactory;
import com.obbetia.appkik.ui.RunningAdapter.EventListItemCache;
import com.obbetia.appkik.widget.EventItemDrawable;
import com.obbetia.tools.ProcessInfos;
import com.obbetia.widget.BAnimationDrawable;
import com.obbetia.widget.EmptyDrawable;
import com.obbetia.widget.MyListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RunningActivity extends ListActivity
        implements View.OnClickListener, MainActivity.Callback, AdapterView.OnItemLongClickListener {
    private static final String TAG = "RunningActivity - ";

    /**
     * Id handled by onCreateDialog, which builds an indeterminate, cancelable progress dialog for
     * it.
     */
    private static final int DIALOG_WAIT = 0;

    /**
     * Request code for the app details screen opened by killApp22; finishActivity(int) later
     * closes that screen using the same code.
     */
    private static final int REQUEST_CODE_APP_DETAILS = 1;

    /**
     * Menu ids are offset from Menu.FIRST, so they stay clear of the items ApplicationsMenu adds
     * to the same menu.
     */
    private static final int DISPLAY_SYSTEM_APPS = Menu.FIRST + 10;
    private static final int HIDE_SYSTEM_APPS = Menu.FIRST + 11;
    private static final int CONSO_APPS = Menu.FIRST + 12;

    /**
     * Preference key for mSysApp. It is read in onCreate and written back in onDestroy.
     */
    private static final String SHOW_SYSTEM_PARAM = "showSystem";

    private static final String FOCUS_KEY = "eventfocused";

    private static final String LIST_STATE_KEY = "eventliststate";

    private static final String PREFS_NAME = "RunningSettings";

    /**
     * Every query uses this one token, so cancelOperation drops any query still pending before a
     * new one starts or when the activity pauses.
     */
    private static final int QUERY_TOKEN_EVENTS = 43;

    /**
     * Length in milliseconds of the buzz given after each single-app kill and refresh.
     */
    private static final int VIBRATE_DURATION = 35;

    /**
     * The cursor columns follow this order. BackgroundCursor reads _appId through
     * RunningAdapter.APP_ID_COLUMN_INDEX, so a reorder here must keep that index in step.
     */
    private final static String[] PROJECTION = new String[] {
        "_id",
        "_modified",
        "_title",
        "_version",
        "_size",
        "_icon",
        "_favorite",
        "_appId",
        "_packagename",
        "_classname"
    };

    /**
     * Created on the thread that builds the activity, so every Runnable posted here runs on the UI
     * thread.
     */
    private Handler mHandler = new Handler();

    private RunningAdapter mAdapter;
    private QueryHandler mQueryHandler;

    private TextView mEmptyTextView;
    private ImageButton mKillAll;

    /**
     * Set in onPause only when the cursor was kept open; it makes onQueryComplete close and drop
     * late results.
     */
    private boolean mOnPaused;
    /**
     * True while the app details screen opened by killApp22 is in front, so onPause keeps the
     * current cursor instead of closing it.
     */
    private boolean mKeepCursor;

    private boolean mSysApp;

    private MenuItem mShowSysApp;
    private MenuItem mHideSysApp;

    /**
     * Set once the watcher thread has seen the target process die and closed the details screen;
     * onResume then skips its own query.
     */
    private boolean mAppKilled;
    private String mKillAppId;
    private String mKillAppName;

    private Parcelable mListState;
    private boolean mListHasFocus;

    private ActivityManager mActivityManager;
    private IOs mOs;

    /**
     * Package name to process snapshot, filled by startQuery and read by BackgroundCursor while it
     * sorts rows.
     */
    private Map<String, ProcessInfos> mProcessInfos;

    private Vibrator mVibrator;
    /**
     * Volatile because the waitForClose thread polls it while the UI thread clears it.
     */
    private volatile boolean mWaitKill;
    /**
     * Records whether the row being killed was a background process; updateResultsInUi only kills
     * the process itself for those rows (or on pre-2.2).
     */
    private boolean mBackground;
    private Toast mToast;
    /**
     * Frames for the one-shot kill animation that killApp builds.
     */
    private int[] mLayers;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        EventItemDrawable.init(getResources().getDisplayMetrics().scaledDensity);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.running_activity);

        mOs = OsFactory.getInstance();
        mProcessInfos = new HashMap<String, ProcessInfos>();
        mKillAll = (ImageButton) findViewById(R.id.button1);
        mQueryHandler = new QueryHandler(this);
        mSysApp = false;

        mAdapter = new RunningAdapter(this, this);
        mEmptyTextView = (TextView)findViewById(R.id.empty);
        mEmptyTextView.setText(R.string.event_no_all);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The filter choice persists across launches; it is saved again in onDestroy.
        mSysApp = settings.getBoolean(SHOW_SYSTEM_PARAM, false);

        View emptyInListView = getLayoutInflater().inflate(R.layout.list_footer, getListView(), false);
        getListView().addFooterView(emptyInListView,null,false);

        getListView().setAdapter(mAdapter);
        // List state is saved and restored by hand through onSaveInstanceState and
        // onRestoreInstanceState, so the view's own automatic saving is turned off.
        getListView().setSaveEnabled(false);
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        getListView().setFocusable(true);
        getListView().setSelector(new EmptyDrawable());
        getListView().setOnItemLongClickListener(this);
        getListView().setOnScrollListener(mAdapter);
        ((MyListView) getListView()).setDrawingListener(mAdapter);

        mKillAll.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On 2.2+ only background processes are swept, and the count is shown in
                // onAnimationEnd; older systems kill every eligible package.
                if (OsFactory.isOs22_Sup()) {
                    killAllBackground();
                } else {
                    killAll();
                }
                startQuery();
            }
        });

        mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        mLayers = new int[] { R.drawable.bullet_1, R.drawable.bullet_2,
                R.drawable.bullet_3, R.drawable.bullet_4 };
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mKeepCursor = false;
        mOnPaused = false;
        // Coming back after the watcher closed the details screen: the query is left to
        // onWindowFocusChanged, which runs the kill animation and then refreshes.
        if (mWaitKill && mAppKilled) {
            return;
        }
        mWaitKill = false;
        mAppKilled = false;
        startQuery();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only runs when mWaitKill is still set, that is, the watcher saw the process die. The
        // delayed animation and refresh then start once the list is visible again.
        if (hasFocus && mWaitKill) {
            mWaitKill = false;
            mAppKilled = false;
            mHandler.post(mWaitAndKillApp);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Cursor cursor = mAdapter.getCursor();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        mAdapter.stopRequestProcessing();

        mWaitKill = false;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SHOW_SYSTEM_PARAM, mSysApp);
        editor.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The cursor is kept while the details screen is in front, so the list still has rows when
        // the user returns; onQueryComplete uses mOnPaused to discard any result that arrives
        // meanwhile.
        if (!mKeepCursor) {
            Cursor cursor = mAdapter.getCursor();
            if (cursor != null) {
                cursor.close();
            }
        } else {
            mOnPaused = true;
        }

        mQueryHandler.cancelOperation(QUERY_TOKEN_EVENTS);
        mAdapter.pauseRequestProcessing();
    }

    /**
     * Returns null for secondary processes, whose name has a ':' after the first character.
     * Otherwise it prefers the process name when pkgList contains it and falls back to pkgList[0].
     * For example, "com.a" with pkgList {"com.b","com.a"} gives "com.a", with {"com.b"} gives
     * "com.b", "com.a:svc" gives null, and a null or empty pkgList gives null.
     */
    private String getPackageName(RunningAppProcessInfo task) {
        String pkgName = null;
        boolean find = false;

        int pos = task.processName.indexOf(':');
        if (pos <= 0) {
            pkgName = task.processName;
            if (task.pkgList != null && task.pkgList.length > 0) {
                for (int i = 0; i < task.pkgList.length; i++) {
                    if (task.pkgList[i].equals(pkgName)) {
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    pkgName = task.pkgList[0];
                    find = true;
                }
            }
            if (!find) {
                pkgName = null;
            }
        }
        return pkgName;
    }

    /**
     * Builds a selection such as _appId IN('com.a','com.b') from the live processes, so only
     * running apps are listed. It refills mProcessInfos before the query, because BackgroundCursor
     * reads it when the result arrives.
     */
    private void startQuery() {
        List<RunningAppProcessInfo> runningTasks = mActivityManager.getRunningAppProcesses();
        StringBuilder queryParams = new StringBuilder(1024);
        boolean first = true;
        mProcessInfos.clear();
        mAdapter.clearProcessInfos();

        queryParams.append(" IN(");
        for(RunningAppProcessInfo task : runningTasks) {
            String pkgName = getPackageName(task);
            if (pkgName != null) {
                if (first) {
                    first = false;
                } else {
                    queryParams.append(",");
                }
                queryParams.append("'").append(pkgName).append("'");
                // When several processes map to the same package, the later one overwrites the
                // earlier entry.
                mProcessInfos.put(pkgName, new ProcessInfos(task.processName, task.pid, task.importance));
            }
        }
        queryParams.append(")");

        mEmptyTextView.setVisibility(View.GONE);
        mAdapter.setLoading(true);
        // Cancels any earlier query so that only the newest result reaches onQueryComplete.
        mQueryHandler.cancelOperation(QUERY_TOKEN_EVENTS);
        if (mSysApp) {
            mQueryHandler.startQuery(QUERY_TOKEN_EVENTS,
                    null,
                    AppCommander.Applications.CONTENT_URI,
                    PROJECTION,
                    "_appId" + queryParams,
                    null,
                    "_title ASC");
        } else {
            mQueryHandler.startQuery(QUERY_TOKEN_EVENTS,
                    null,
                    AppCommander.Applications.CONTENT_URI,
                    PROJECTION,
                    "(_flags & 1)=0 AND "
                    + "_appId" + queryParams,
                    null,
                    "_title ASC");
        }
    }

    /**
     * Delivers results on the thread that created it (the UI thread) and swaps them into the
     * adapter.
     */
    private final class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Results that arrive while the activity is paused with a kept cursor, or while it is
            // finishing, are closed so the adapter never holds them.
            if (mOnPaused || isFinishing()) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }

            mAdapter.setLoading(false);
            if (cursor == null || cursor.getCount() == 0) {
                mEmptyTextView.setVisibility(View.VISIBLE);
            }

            // The wrapper is built before mProcessInfos is cleared, because its constructor sorts
            // rows and registers process data with the adapter from that map.
            mAdapter.changeCursor(cursor != null ? new BackgroundCursor(cursor) : null);
            mProcessInfos.clear();

            // A state saved across recreation is applied once to the first result and then
            // dropped; later refreshes scroll back to the top.
            if (mListState != null) {
                getListView().onRestoreInstanceState(mListState);
                if (mListHasFocus) {
                    getListView().requestFocus();
                }
                mListHasFocus = false;
                mListState = null;
            } else {
                getListView().setSelection(0);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        icicle.putParcelable(LIST_STATE_KEY, getListView().onSaveInstanceState());
        icicle.putBoolean(FOCUS_KEY, getListView().hasFocus());
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
        mListState = icicle.getParcelable(LIST_STATE_KEY);
        mListHasFocus = icicle.getBoolean(FOCUS_KEY);
    }

    /**
     * Handles the per-row kill button, whose tag is the row cache. The branching follows
     * onListItemClick: a direct kill for background rows on 2.2+ and on older systems, and
     * otherwise the details screen.
     */
    @Override
    public void onClick(View view) {
        EventListItemCache cache = (EventListItemCache) view.getTag();
        mKillAppId = cache.appId;
        mKillAppName = cache.nameView.getText().toString();
        if (OsFactory.isOs22_Sup()) {
            if (cache.background) {
                mBackground = cache.background;
                killApp();
            } else {
                killApp22(cache.appId);
            }
        } else {
            killApp();
        }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        EventListItemCache cache = (EventListItemCache)view.getTag();
        final Intent intent =
            new Intent(this, ApplicationsMenuActivity.class)
            .putExtra("_appid", cache.appId)
            .putExtra("_id", cache.id)
            .putExtra("_pkgname", cache.packageName)
            .putExtra("_clsname", cache.className)
            .putExtra("_init",ApplicationsMenuActivity.INIT_1);
        startActivity(intent);
        return true;
    }

    /**
     * Runs on the UI thread from mWaitAndKillApp. The 500 ms sleep blocks that thread, giving the
     * returning window time to show before the animation starts.
     */
    private void waitAndKillApp() {
        try {
            Thread.sleep(500);
        } catch (Exception e) {

        }

        killApp();
    }

    /**
     * Searches only the rows currently attached to the list. If the app's row is not among them
     * the result is null, and killApp then starts no animation, so its refresh callback does not
     * run.
     */
    private View getListItemView(String appId) {
        ListView listView = getListView();
        int count = listView.getCount();
        for (int i = 0; i < count; i++) {
            View view = listView.getChildAt(i);
            if (view != null) {
                EventListItemCache cache = (EventListItemCache) view.getTag();
                if (cache != null && cache.appId.equals(appId)) {
                    return cache.rootItem;
                }

            }
        }
        return null;
    }

    private void killApp() {
        // A redraw from the stats refresh would rebind the row and drop the animation
        mAdapter.pauseRequestProcessing();
        // Four frames of 80 ms each give a 320 ms one-shot animation; when it finishes it posts
        // mUpdateResults, which performs the kill and the refresh.
        BAnimationDrawable killAnimation = new BAnimationDrawable();
        for (int i = 0; i < mLayers.length; i++) {
            killAnimation.addFrame(getResources().getDrawable(mLayers[i]), 80);
        }
        killAnimation.setOneShot(true);
        killAnimation.setOnFinishCallback(new Runnable() {
            @Override
            public void run() {
                mHandler.post(mUpdateResults);
            }
        });

        View view = getListItemView(mKillAppId);
        if (view != null) {
            view.setBackgroundDrawable(killAnimation);
            killAnimation.start();
        }
    }

    /**
     * Used where the app cannot be killed directly: it opens the system details screen and leaves
     * the stop to the user. The flags make onPause keep the cursor and let the watcher thread
     * close the screen once the process is gone.
     */
    private void killApp22(String appId) {
        mAdapter.pauseRequestProcessing();
        mWaitKill = true;
        mKeepCursor = true;
        mAppKilled = false;

        Utils.details(this, appId, REQUEST_CODE_APP_DETAILS);
        waitForClose(appId);

        mHandler.post(mShowToast);
    }

    /**
     * Polls on its own thread: it waits 500 ms, then checks every 300 ms for a process whose name
     * equals appId exactly. It stops when that process is gone or when mWaitKill is cleared
     * (onResume, onWindowFocusChanged, onDestroy), and it closes the details screen only if still
     * waiting.
     */
    private void waitForClose(final String appId) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (Exception ex) {
                    Log.e("APPDIUNE", TAG + "waitForClose", ex);
                }
                boolean find;

                do {
                    List<RunningAppProcessInfo> runningTasks = mActivityManager.getRunningAppProcesses();
                    find = false;
                    for(RunningAppProcessInfo task : runningTasks) {
                        if (task.processName.equals(appId)) {
                            find = true;
                            break;
                        }
                    }
                    if (find && mWaitKill) {
                        try {
                            Thread.sleep(300);
                        } catch (Exception e) {

                        }
                    } else {
                        break;
                    }
                } while(true);
                // Reached with mWaitKill still set only when the process disappeared; the close is
                // posted because activities must be finished on the UI thread.
                if (mWaitKill) {
                    mHandler.post(mFinishActivity);
                }
            }
        };
        t.start();
    }

    /**
     * Called from the animation's finish callback. For direct kills it re-checks that the process
     * still runs, so an already-dead process is not killed twice. On 2.2+ it kills through IOs,
     * and on older systems through restartPackage.
     */
    public void updateResultsInUi() {

        if (!OsFactory.isOs22_Sup() || mBackground) {
            List<RunningAppProcessInfo> runningTasks = mActivityManager.getRunningAppProcesses();
            boolean find = false;
            for(RunningAppProcessInfo task : runningTasks) {
                if (task.processName.equals(mKillAppId)) {
                    find = true;
                    break;
                }
            }

            if (find) {
                if (OsFactory.isOs22_Sup()) {
                    mOs.killProcess(mActivityManager, mKillAppId);
                } else {
                    mActivityManager.restartPackage(mKillAppId);
                }
            }
        }
        // The refresh and the vibration happen in every case, including the details-screen path
        // where the user stopped the app.
        startQuery();
        // Pattern {0, 35} means no delay, then a 35 ms buzz; a repeat index of -1 plays it once.
        mVibrator.vibrate(new long[] {0, VIBRATE_DURATION}, -1);
     }

    private final Runnable mUpdateResults = new Runnable() {
        @Override
        public void run() {
            updateResultsInUi();
        }
    };

    private final Runnable mFinishActivity = new Runnable() {
        @Override
        public void run() {
           finishActivity();
        }
    };

    /**
     * Marks the kill as done before closing the details screen, so the following onResume skips
     * its query and onWindowFocusChanged drives the animation instead.
     */
    private void finishActivity() {
        mAppKilled = true;
        mAdapter.pauseRequestProcessing();
        finishActivity(REQUEST_CODE_APP_DETAILS);
    }

    private final Runnable mWaitAndKillApp = new Runnable() {
        @Override
        public void run() {
           waitAndKillApp();
        }
    };

    private final Runnable mShowToast = new Runnable() {
        @Override
        public void run() {
           showToast();
        }
    };

    private void showToast() {
        String tmp = getResources().getString(R.string.kill_app_msg);
        // The "$APPNAME" placeholder in the string resource is replaced by the name read from the
        // tapped row.
        tmp = tmp.replace("$APPNAME", mKillAppName);
        // Kept in a field so onResume can cancel it when the user returns before it expires.
        mToast = Toast.makeText(this, tmp, Toast.LENGTH_LONG);
        mToast.show();
    }

    @Override
    protected void onListItemClick(final ListView listView, final View view, final int position, final long id) {
        EventListItemCache cache = (EventListItemCache) view.getTag();
        if (cache != null) {
            mKillAppId = cache.appId;
            mKillAppName = cache.nameView.getText().toString();
            mBackground = false;
            if (OsFactory.isOs22_Sup()) {
                if (cache.background) {
                    mBackground = true;
                    killApp();
                } else {
                    killApp22(cache.appId);
                }
            } else {
                killApp();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        ApplicationsMenu.onCreateOptionsMenu(this, menu, false);
        // Build.VERSION.SDK is a string, so it is parsed before the comparison; the battery entry
        // appears only from API level 4.
        if (Integer.parseInt(Build.VERSION.SDK) >= 4) {
           menu.add(0, CONSO_APPS, Menu.NONE, R.string.menu_battery)
                    .setIcon(R.drawable.menu_icon_battery_saver);
        }

        mShowSysApp = menu.add(0, DISPLAY_SYSTEM_APPS, Menu.NONE, R.string.menu_show_sys_app)
                .setIcon(R.drawable.menu_icon_show_apps);
        mHideSysApp = menu.add(0, HIDE_SYSTEM_APPS, Menu.NONE, R.string.menu_hide_sys_app)
                .setIcon(R.drawable.menu_icon_hide_apps);

        // Only one of the show and hide entries is visible at a time, matching the current
        // mSysApp.
        if (mSysApp) {
            mShowSysApp.setVisible(false);
            mHideSysApp.setVisible(true);
        } else {
            mShowSysApp.setVisible(true);
            mHideSysApp.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        // Switching the filter requeries right away; the new choice is written to preferences in
        // onDestroy.
        case DISPLAY_SYSTEM_APPS:
            mHideSysApp.setVisible(true);
            mShowSysApp.setVisible(false);
            mSysApp = true;
            startQuery();
            return true;

        case HIDE_SYSTEM_APPS:
            mHideSysApp.setVisible(false);
            mShowSysApp.setVisible(true);
            mSysApp = false;
            startQuery();
            return true;

        case CONSO_APPS:
            Utils.conso(this);
            return true;
        }

        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog = null;

        // Ids other than DIALOG_WAIT produce null.
        switch (id) {
        case DIALOG_WAIT:
            dialog = new ProgressDialog(this);
            dialog.setMessage(getResources().getText(R.string.wait_deleting_messages));
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
        }
        return dialog;
    }

    /**
     * Cursor wrapper that lists background processes before the other ones.
     */
    public final class BackgroundCursor extends CursorWrapper {
        private int mPosition;

        private int mBackgroundPos;

        private int mForegroundPos;

        private int mBackgroundCount;

        private SparseIntArray mPositionMap;

        private Cursor mCursor;

        public BackgroundCursor(Cursor cursor) {
            super(cursor);
            mCursor = cursor;
            mPositionMap = new SparseIntArray(cursor.getCount());
            computePositions();
        }

        @Override
        public boolean requery() {
            boolean b = super.requery();
            computePositions();
            return b;
        }

        /**
         * Hands out the next slot from the background or foreground counter. Each call advances
         * one of them, so it must be called exactly once per row, in row order, after both
         * counters are reset.
         */
        private int getVirtualPosition(String appId) {
            int pos;
            ProcessInfos processInfos = mProcessInfos.get(appId);
            if (processInfos != null
                    && processInfos.Importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                pos = mBackgroundPos;
                mBackgroundPos++;
            } else {
                pos = mForegroundPos;
                mForegroundPos++;
            }
            return pos;
        }

        public int getBackgroundCount() {
            return mBackgroundCount;
        }

        /**
         * The first pass counts background rows and registers each running row's process data with
         * the adapter. Foreground slots then start right after the background ones. For example,
         * rows A(fg), B(bg), C(fg), D(bg) give a background count of 2 and the map 0→1, 1→3, 2→0,
         * 3→2, so B and D come first. Rows missing from mProcessInfos count as foreground.
         */
        private void computePositions() {
            mPositionMap.clear();
            mPosition = 0;
            mBackgroundPos = 0;
            mForegroundPos = 0;
            mBackgroundCount = 0;

            if (mCursor != null) {
                // column 7 is _appId in PROJECTION
                while (mCursor.moveToNext()) {
                    // The first loop relies on the cursor starting before its first row, as a
                    // fresh query result does.
                    String appId = mCursor.getString(RunningAdapter.APP_ID_COLUMN_INDEX);
                    ProcessInfos processInfos = mProcessInfos.get(appId);
                    if (processInfos != null) {
                        mAdapter.add(appId, processInfos);
                        if (processInfos.Importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                            mBackgroundCount++;
                        }
                    }
                }
                mForegroundPos = mBackgroundCount;

                if (mCursor.moveToFirst()) {
                    int pos = 0;
                    do {
                        String appId = mCursor.getString(RunningAdapter.APP_ID_COLUMN_INDEX);
                        mPositionMap.put(getVirtualPosition(appId), pos);
                        pos++;
                    } while(mCursor.moveToNext());
                }
            }
        }

        @Override
        public boolean moveToFirst() {
            mPosition = 0;
            return moveToPosition(mPosition);
        }

        @Override
        public boolean moveToLast() {
            mPosition = mCursor.getCount() - 1;
            return moveToPosition(mPosition);
        }

        @Override
        public boolean moveToPosition(int position) {
            mPosition = position;
            // SparseIntArray.get returns 0 for a missing key, so positions such as -1 or
            // getCount() place the underlying cursor on row 0. That is why the movement methods
            // judge success from mPosition and not from this result.
            return mCursor.moveToPosition(mPositionMap.get(position));
        }

        @Override
        public boolean move(int offset) {
            mPosition += offset;
            return moveToPosition(mPosition);
        }

        @Override
        public boolean moveToNext() {
            mPosition++;
            moveToPosition(mPosition);
            // The virtual position is always advanced, even past the end; the return value reports
            // whether it is still inside 0..getCount()-1.
            return (mPosition < mCursor.getCount());
        }

        @Override
        public int getPosition() {
            return mPosition;
        }

        @Override
        public boolean moveToPrevious() {
            mPosition--;
            moveToPosition(mPosition);
            return (mPosition >= 0);
        }

        @Override
        public boolean isAfterLast() {
            // Edge tests use only the virtual position, which may differ from the underlying
            // cursor's position.
            return mPosition == mCursor.getCount();
        }

        @Override
        public boolean isBeforeFirst() {
            return mPosition == -1;
        }

        @Override
        public boolean isFirst() {
            return mPosition == 0;
        }

        @Override
        public boolean isLast() {
            return mPosition == mCursor.getCount() - 1;
        }
    }

    @Override
    public void onAnimationEnd() {
        if (OsFactory.isOs22_Sup()) {
            Toast.makeText(this,
                    new StringBuilder()
                    .append(mKillAppsCount)
                    .append(" ")
                    .append(getResources().getString(R.string.kill_app_bck))
                    .toString(),
                    Toast.LENGTH_LONG).show();
        }
    }

    private int mKillAppsCount;
    /**
     * Kill-all path for systems before 2.2. System apps are skipped unless they are shown, and so
     * is any package starting with this app's own package name. Any exception, such as an unknown
     * package from getApplicationInfo, skips that process silently.
     */
    private void killAll() {
        List<RunningAppProcessInfo> runningTasks = mActivityManager.getRunningAppProcesses();

        PackageManager pm = getPackageManager();
        ((MainActivity) getParent()).startAnimation(this);
        for(RunningAppProcessInfo task : runningTasks) {
            try {
                String pkgName = getPackageName(task);
                if (pkgName != null) {
                    ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
                    if (!mSysApp && ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
                        continue;
                    } else if (pkgName.startsWith(getPackageName())) {
                        continue;
                    }
                    mOs.killProcess(mActivityManager, pkgName);
                }
            } catch (Exception e) { }
        }
    }

    /**
     * Like killAll, but only IMPORTANCE_BACKGROUND processes are killed. mKillAppsCount is reset
     * first and counts the kills that onAnimationEnd reports; failures are logged and skipped.
     */
    private void killAllBackground() {
        List<RunningAppProcessInfo> runningTasks = mActivityManager.getRunningAppProcesses();
        PackageManager pm = getPackageManager();
        mKillAppsCount = 0;
        ((MainActivity) getParent()).startAnimation(this);
        for(RunningAppProcessInfo task : runningTasks) {
            try {
                String pkgName = getPackageName(task);
                if (pkgName != null) {
                    ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
                    if (!mSysApp && ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
                        continue;
                    }
                    if (task.importance != RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                        continue;
                    }
                    if (pkgName.startsWith(getPackageName())) {
                        continue;
                    }
                    mKillAppsCount++;
                    mOs.killProcess(mActivityManager, pkgName);
                }
            } catch (Exception e) {
                Log.e("APPDIUNE", TAG + "killAllBackground", e);
            }
        }
    }
}
