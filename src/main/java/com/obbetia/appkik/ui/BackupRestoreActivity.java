/*
 * Shows a list of applications in one of three tabs (backup, restore, removed), chosen with three
 * checkable buttons at the top. Each tab choice sets mSelection and the adapter mode, then
 * startQuery issues an asynchronous content query. QueryHandler hands the result to
 * BackupRestoreAdapter, and a cookie makes sure only the newest query is shown. A row tap acts on
 * the row's EventListItemCache: it backs the app up to SD, restores it or opens its market page,
 * depending on the tab, and a long tap opens the per-app menu activity. The list position is saved
 * by hand and reapplied only once a query's cursor arrives.
 */
package com.obbetia.appkik.ui;

import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbetia.appkik.R;
import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.tools.Utils;
import com.obbetia.appkik.widget.EventItemDrawable;
import com.obbetia.widget.EmptyDrawable;

public class BackupRestoreActivity extends ListActivity implements View.OnClickListener,
        AdapterView.OnItemLongClickListener {
    private static final String TAG = "BackupRestoreActivity - ";

    /**
     * Column order matters here: BackupRestoreAdapter reads these columns by position, with index
     * 10 as the backup version code and 11 as the flags, so reordering or inserting entries breaks
     * binding on the backup and removed tabs.
     */
    public static final String[] PROJECTION = {
      "_id",                    // 0
      "_modified",              // 1
      "_title",                 // 2
      "_version",               // 3
      "_size",                  // 4
      "_icon",                  // 5
      "_favorite",              // 6
      "_appId",                 // 7
      "_packagename",           // 8
      "_classname",             // 9
      "_backup_version_code",   // 10
      "_flags",                 // 11
    };

    /**
     * Restore-tab projection over a join of the applications and backup tables. It only has
     * positions 0 to 8, which is why the adapter skips the class name, backup version code and
     * flags columns while the selection is the restore tab.
     */
    public static final String[] RESTORE_PROJECTION = {
        "applications._id",         // 0
        "backup._created",          // 1
        "applications._title",      // 2
        "backup._version",          // 3
        "backup._size",             // 4
        "applications._icon",       // 5
        "applications._favorite",   // 6
        "applications._appId",      // 7
        "backup._package_name",     // 8
     };

    /**
     * Bundle keys under which onSaveInstanceState stores the list view's own state and whether the
     * list had focus.
     */
    private static final String FOCUS_KEY = "eventfocused";
    private static final String LIST_STATE_KEY = "eventliststate";

    /**
     * The same token is used for every list query, so cancelOperation in startQuery can drop
     * whichever query is still pending before a new one starts.
     */
    private static final int QUERY_TOKEN_EVENTS = 43;
    private QueryHandler mQueryHandler;
    private BackupRestoreAdapter mAdapter;
    /**
     * When true, onPause leaves the cursor active and onResume skips the requery; onResume resets
     * it to false every time.
     */
    private boolean mKeepCursor;
    /**
     * Stays true until onResume has started the first query; later resumes requery the existing
     * cursor instead of issuing a new query.
     */
    private boolean mReload;
    private TextView mEmptyTextView;
    /**
     * List state and focus taken from a restored bundle; they are held until the next query
     * completes, then applied once and cleared.
     */
    private Parcelable mListState;
    private boolean mListHasFocus;
    /**
     * Incremented by each startQuery and passed as the query cookie; onQueryComplete accepts a
     * result only while its cookie still equals this value.
     */
    private int mCookie;

    private CheckedTextView mButtonBackup;
    private CheckedTextView mButtonRestore;
    private CheckedTextView mButtonRemoved;
    /**
     * mSelection picks the query and the row-tap action; mInit carries the same tab value to the
     * long-press menu activity as _init.
     */
    private int mSelection;
    private int mInit;
    private TextView mHeaderView;

    /**
     * Boxed tags stored on the three buttons. onClick compares tags by reference, which works
     * because each button holds one of these very Integer objects.
     */
    private static final Integer TAG_BUTTON_BACKUP = 2;
    private static final Integer TAG_BUTTON_RESTORE = 3;
    private static final Integer TAG_BUTTON_REMOVED = 4;

    /**
     * Public tab values. BackupRestoreAdapter compares its selection against TAG_RESTORE, and
     * these values equal the button tags, so onClick can unbox a tag straight into mSelection.
     */
    public static final int TAG_BACKUP = 2;
    public static final int TAG_RESTORE = 3;
    public static final int TAG_REMOVED = 4;

    /**
     * The row chosen for backup by onListItemClick; backupToSd consumes it and then clears it.
     */
    private EventListItemCache mCurrentCache;
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        EventItemDrawable.init(getResources().getDisplayMetrics().scaledDensity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.backup_restore_activity);

        mQueryHandler = new QueryHandler(this);
        mReload = true;
        mCookie = 0;
        mInit = TAG_BACKUP;

        // Created with no click listener and indexed by the title column; the cursor only arrives
        // later through QueryHandler.
        mAdapter = new BackupRestoreAdapter(this, null, ApplicationsAdapter.TITLE_COLUMN_INDEX);
        mAdapter.setMode(ApplicationsAdapter.MODE_SIZE);

        mEmptyTextView = (TextView) findViewById(R.id.empty);
        mEmptyTextView.setText(R.string.event_no_all);

        // Header and footer are added before setAdapter, as older ListView versions require. Both
        // are not selectable, so taps on them never reach onListItemClick.
        View footer = getLayoutInflater().inflate(R.layout.list_footer, getListView(), false);
        getListView().addFooterView(footer, null, false);

        mHeaderView = (TextView)getLayoutInflater().inflate(R.layout.list_header, getListView(), false);
        mHeaderView.setText(R.string.header_backup);
        getListView().addHeaderView(mHeaderView, null, false);
        getListView().setAdapter(mAdapter);
        // Automatic state saving is off because the list stays empty until the async query
        // returns; onSaveInstanceState saves the state by hand and onQueryComplete reapplies it
        // once rows exist.
        getListView().setSaveEnabled(false);
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        getListView().setFocusable(true);
        getListView().setSelector(new EmptyDrawable());
        getListView().setOnItemLongClickListener(this);

        mButtonBackup = (CheckedTextView)findViewById(R.id.button1);
        mButtonRestore = (CheckedTextView)findViewById(R.id.button2);
        mButtonRemoved = (CheckedTextView)findViewById(R.id.button3);
        
        mButtonBackup.setOnClickListener(this);
        mButtonBackup.setTag(TAG_BUTTON_BACKUP);
        mButtonRestore.setOnClickListener(this);
        mButtonRestore.setTag(TAG_BUTTON_RESTORE);
        mButtonRemoved.setOnClickListener(this);
        mButtonRemoved.setTag(TAG_BUTTON_REMOVED);
        
        // Backup is the starting tab, which matches mInit, the MODE_SIZE adapter mode and the
        // backup header set above.
        mSelection = TAG_BACKUP;
        mButtonBackup.setSelected(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mAdapter != null) {
            mAdapter.clearCache(false);
        }
        // Get events every time we come back to the activity
        if (mReload) {
            startQuery();
            mReload = false;
        } else {
            // Requery refreshes the cursor that onPause deactivated; if requery fails, the empty
            // view is left as it was.
            if (!mKeepCursor) {
                Cursor cursor = mAdapter.getCursor();
                if (cursor != null && cursor.requery()) {
                    if (cursor.getCount() == 0) {
                        mEmptyTextView.setVisibility(View.VISIBLE);
                    } else {
                        mEmptyTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        mKeepCursor = false;
        // Clearing this field lets the adapter's next size-mode bindView register a fresh pre-draw
        // listener.
        mAdapter.mPreDrawListener = null;
        SpaceSaverActivity.checkSize(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            // Tell the adapter to stop all background work it may be doing.
            mAdapter.stopRequestProcessing();
        }
        // Closes the adapter's current cursor if it is still open, so the last query result is
        // released along with the activity.
        Cursor c = mAdapter.getCursor();
        if (c != null && !c.isClosed()) {
            c.close();
        }
        mAdapter.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Deactivating rather than closing keeps the cursor reusable, because onResume calls
        // requery on it when the activity comes back.
        if (!mKeepCursor) {
            Cursor cursor = mAdapter.getCursor();
            if (cursor != null) {
                cursor.deactivate();
            }
        }
    }

    /**
     * Starts the asynchronous event query. The querying parameters depend on
     * the current selection.
     */
    private void startQuery() {
        // The empty view stays hidden while loading; onQueryComplete shows it again if the new
        // cursor turns out empty.
        mEmptyTextView.setVisibility(View.GONE);
        mAdapter.setLoading(true);
        mQueryHandler.cancelOperation(QUERY_TOKEN_EVENTS);
        // Example: tapping Backup and then Restore quickly gives cookies 1 and 2. If the first
        // query still returns, its cookie 1 no longer matches, so its cursor is closed unused.
        mCookie++;
        if (mSelection == TAG_BACKUP) {
            mQueryHandler.startQuery(QUERY_TOKEN_EVENTS, new Integer(mCookie),
                    AppCommander.Applications.CONTENT_URI,
                    PROJECTION, "_action!=3",
                    null, "upper(_title) ASC");
        } else if (mSelection == TAG_RESTORE) {
            mQueryHandler.startQuery(QUERY_TOKEN_EVENTS, new Integer(mCookie),
                    AppCommander.Backup.CONTENT_APP_URI,
                    RESTORE_PROJECTION, null, null,
                    "upper(applications._title) ASC");
        } else if (mSelection == TAG_REMOVED) {
            // The removed tab lists only rows with _action 3 and backup version code -1, the
            // reverse of the backup tab's _action filter. Since -1 is below zero, the adapter
            // shows no backup icon for these rows.
            mQueryHandler.startQuery(QUERY_TOKEN_EVENTS, new Integer(mCookie),
                    AppCommander.Applications.CONTENT_URI,
                    PROJECTION, "_backup_version_code=-1 AND _action=3",
                    null, "upper(_title) ASC");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        // Saved by hand because the list's automatic saving was turned off in onCreate.
        icicle.putParcelable(LIST_STATE_KEY, getListView().onSaveInstanceState());
        icicle.putBoolean(FOCUS_KEY, getListView().hasFocus());
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
        // Kept rather than applied now, because the list has no rows until the query completes.
        mListState = icicle.getParcelable(LIST_STATE_KEY);
        mListHasFocus = icicle.getBoolean(FOCUS_KEY);
    }

    /**
     * Used with the query handler to handle the results of a query. The results
     * are passed on to the adapter for display.
     */
    private final class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(Context a_Context) {
            super(a_Context.getContentResolver());
        }

        /**
         * Handles the query results.
         */
        @Override
        protected void onQueryComplete(int a_Token, Object a_Cookie, Cursor a_Cursor) {
            // Only process the results for the latest query
            if ((a_Cookie == null || ((Integer)a_Cookie).intValue() == mCookie) && !isFinishing()) {
                // The adapter learns the new tab only when its cursor arrives, so its choice of
                // columns switches together with the cursor layout.
                mAdapter.setSelection(mSelection);
                mAdapter.setLoading(false);

                // A null or empty result shows the empty text, but the cursor is still passed on
                // so that the old rows are replaced.
                if (a_Cursor == null || a_Cursor.getCount() == 0) {
                    mEmptyTextView.setVisibility(View.VISIBLE);
                }

                mAdapter.changeCursor(a_Cursor, ApplicationsAdapter.INDEX_ALPHA);
                // Now that the cursor is populated again, it's possible to
                // restore the
                // list state
                if (mListState != null) {
                    // Applied only once, after which both fields are cleared so that later queries
                    // keep the user's current position.
                    getListView().onRestoreInstanceState(mListState);
                    if (mListHasFocus) {
                        getListView().requestFocus();
                    }
                    mListHasFocus = false;
                    mListState = null;
                }
            } else if (a_Cursor != null) {
                // A stale result never reaches the adapter, so its cursor is closed here.
                a_Cursor.close();
            }
        }
    }

    @Override
    public void onClick(View a_View) {
        Object tag = a_View.getTag();
        // Only the three tab buttons are handled; any other view using this listener is ignored.
        if (tag == TAG_BUTTON_BACKUP || tag == TAG_BUTTON_RESTORE || tag == TAG_BUTTON_REMOVED) {
            if (tag == TAG_BUTTON_BACKUP) {
                mButtonBackup.setSelected(true);
                mButtonRestore.setSelected(false);
                mButtonRemoved.setSelected(false);
                mAdapter.setMode(ApplicationsAdapter.MODE_SIZE);
                mInit = TAG_BACKUP;
                mHeaderView.setText(R.string.header_backup);
            } else if (tag == TAG_BUTTON_RESTORE) {
                mButtonBackup.setSelected(false);
                mButtonRestore.setSelected(true);
                mButtonRemoved.setSelected(false);
                mAdapter.setMode(ApplicationsAdapter.MODE_VERSION);
                mInit = TAG_RESTORE;
                mHeaderView.setText(R.string.header_restore);
            } else if (tag == TAG_BUTTON_REMOVED) {
                mButtonBackup.setSelected(false);
                mButtonRestore.setSelected(false);
                mButtonRemoved.setSelected(true);
                mAdapter.setMode(ApplicationsAdapter.MODE_DATE);
                mInit = TAG_REMOVED;
                mHeaderView.setText(R.string.header_deleted);
            }
            // The tag equals TAG_BACKUP, TAG_RESTORE or TAG_REMOVED, so unboxing it gives the new
            // selection directly.
            mSelection = (Integer)tag;
            startQuery();
        }
    }

    /**
     * Runs backupToSd on the UI thread after the click handling has returned, posted through
     * mHandler by onListItemClick.
     */
    private final Runnable mBackup = new Runnable() {
        @Override
        public void run() {
            backupToSd();
        }
    };

    /**
     * Does nothing unless a row is stored in mCurrentCache. A locked app and an already backed-up
     * app are only reported; otherwise Utils.backupToSd runs and its result picks the success or
     * failure messages. The toast reads first message, app name, second message, and the row is
     * then cleared so a repeated post cannot back the app up twice.
     */
    private void backupToSd() {
        if (mCurrentCache != null) {
            int res1;
            int res2;

            if (mCurrentCache.locked) {
                res1 = R.string.app_locked1;
                res2 = R.string.app_locked2;
            } else if (!mCurrentCache.backuped) {
                boolean done = Utils.backupToSd(this, mCurrentCache.eventId, mCurrentCache.appId, null);
                res1 = done ? R.string.app_backuped1 : R.string.app_backup_failed1;
                res2 = done ? R.string.app_backuped2 : R.string.app_backup_failed2;
            } else {
                res1 = R.string.app_already_backuped1;
                res2 = R.string.app_already_backuped2;
            }

            SpaceSaverActivity.checkSize(this);
            Toast.makeText(this, getResources().getString(res1) + " "
                    + AppCommander.getApplicationName(this, mCurrentCache.appId) + " "
                    + getResources().getString(res2),
                    Toast.LENGTH_LONG).show();
            mCurrentCache = null;
        }
    }

    @Override
    protected void onListItemClick(ListView a_L, View a_View, int a_Position, long a_Id) {
        EventListItemCache cache = (EventListItemCache)a_View.getTag();
        if (cache != null) {
            // The tap's action depends on the tab: a backup is deferred through mHandler, while
            // restore and market open at once.
            if (mSelection == TAG_BACKUP) {
                mCurrentCache = cache;
                mHandler.post(mBackup);
            } else if (mSelection == TAG_RESTORE) {
               Utils.restoreFromSd(this, cache.appId, cache.packageName);
            } else if (mSelection == TAG_REMOVED) {
                Utils.market(this, cache.appId);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu a_Menu) {
        super.onCreateOptionsMenu(a_Menu);
        // Adds the shared application menu; returning true makes the menu show.
        ApplicationsMenu.onCreateOptionsMenu(this, a_Menu, true);
        return true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> a_P, View a_V, int a_Position, long a_Id) {
        EventListItemCache cache = (EventListItemCache)a_V.getTag();
        // Opens the per-app menu with both package extras set to the same package name, and with
        // _init telling it which tab was active.
        startActivity(new Intent(this, ApplicationsMenuActivity.class)
                .putExtra("_bckpkgname", cache.packageName)
                .putExtra("_pkgname", cache.packageName)
                .putExtra("_clsname", cache.className)
                .putExtra("_id", cache.eventId)
                .putExtra("_appid", cache.appId)
                .putExtra("_init", mInit));
        return true;
    }
}
