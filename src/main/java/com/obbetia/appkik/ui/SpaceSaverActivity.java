/*
 * Lists installed applications from the AppCommander content provider, largest first, under three
 * filter tabs, and shows used and total space for the internal data partition and for external
 * storage. Queries run through an AsyncQueryHandler, and onQueryComplete hands the cursor to
 * ApplicationsAdapter and applies any saved list position once. In the "for sdcard" tab, tapping a
 * row starts a polling thread and launches a details activity for result. When the polled
 * application gains FLAG_EXTERNAL_STORAGE, the thread stores the new flags and closes that
 * activity. In the other tabs a tap starts an uninstall instead. The volatile mWaitMove is set on
 * the tap and cleared in onResume and onDestroy, and clearing it stops the poll.
 */
package com.obbetia.appkik.ui;

import android.app.Activity;
import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StatFs;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetia.appkik.R;
import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.tools.Utils;
import com.obbetia.appkik.tools.os.OsFactory;
import com.obbetia.appkik.widget.EventItemDrawable;
import com.obbetia.widget.Bar2DView;
import com.obbetia.widget.EmptyDrawable;

public class SpaceSaverActivity extends ListActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Bundle keys under which the list's scroll state and focus are saved by hand, because the
     * list's own state saving is turned off.
     */
    private static final String LIST_STATE_KEY = "eventliststate";
    private static final String FOCUS_KEY = "eventfocused";
    
    private static final int REQUEST_CODE_APP_DETAILS = 1;

    private static final String TAG = "SpaceSaverActivity - ";

    /**
     * Parameters for activity as they will be passed from Intent.
     */
    public static final String PARAM_TAG = "tag";

    /**
     * Tab values used for the intent extra, for mSelection and, boxed below, as button tags.
     */
    public static final int TAG_ALL = 2;
    public static final int TAG_ON_SDCARD = 3;
    public static final int TAG_FOR_SDCARD = 4;
    /**
     * onClick compares tags by reference, so the buttons must carry these exact Integer instances.
     */
    private static final Integer TAG_BUTTON_ALL = Integer.valueOf(TAG_ALL);
    private static final Integer TAG_BUTTON_ON_SDCARD = Integer.valueOf(TAG_ON_SDCARD);
    private static final Integer TAG_BUTTON_FOR_SDCARD = Integer.valueOf(TAG_FOR_SDCARD);
    /**
     * The token for every list query; startQuery cancels a pending query with this token before
     * starting a new one.
     */
    private static final int QUERY_TOKEN_EVENTS = 43;

    private ApplicationsAdapter mAdapter;
    private QueryHandler mQueryHandler;
    private Handler mHandler = new Handler();
    /**
     * Incremented on each startQuery. onQueryComplete drops any result whose Integer cookie
     * differs from it, while a null cookie skips that check.
     */
    private int mCookie;
    
    private PackageManager mPm;
    
    private CheckedTextView mButtonAll, mButtonOnSdcard, mButtonForSdcard;
    private TextView mEmptyView;
    private TextView mHeaderView;
    
    /**
     * Saved list state and focus, kept from onRestoreInstanceState until the first query result
     * arrives, because the list is empty before then.
     */
    private Parcelable mListState;
    private boolean mListHasFocus;

    /**
     * The current tab, one of the TAG_ values; it picks the query in startQuery and the tap action
     * in onListItemClick.
     */
    private int mSelection;

    /**
     * Volatile because the main thread writes it and the polling thread in waitForClose reads it
     * in its loop.
     */
    private volatile boolean  mWaitMove;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Initialises the item drawable's scaling from the screen density before the layout and
        // adapter are created.
        EventItemDrawable.init(getResources().getDisplayMetrics().scaledDensity);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.space_saver_activity);
        
        mPm = getPackageManager();
        
        mQueryHandler = new QueryHandler(this);
        // The adapter starts with no cursor; QueryHandler supplies one when each query completes.
        mAdapter = new ApplicationsAdapter(this, null, ApplicationsAdapter.SIZE_COLUMN_INDEX);
        mAdapter.setMode(ApplicationsAdapter.MODE_SIZE);
        
        // The header and footer are added before setAdapter, which older ListView versions
        // require; passing false keeps them from being selectable.
        View view = getLayoutInflater().inflate(R.layout.list_footer, getListView(), false);
        getListView().addFooterView(view, null, false);
        
        mEmptyView = (TextView) findViewById(R.id.empty);
        mHeaderView = (TextView) getLayoutInflater().inflate(R.layout.list_header, getListView(), false);
        mHeaderView.setText(R.string.header_space_saver);
        getListView().addHeaderView(mHeaderView, null, false);
        
        getListView().setAdapter(mAdapter);
        // The list does not save its own state; onSaveInstanceState stores it instead, so it can
        // be applied after the asynchronous load.
        getListView().setSaveEnabled(false);
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        
        getListView().setFocusable(true);
        getListView().setSelector(new EmptyDrawable());
        
        getListView().setOnItemLongClickListener(this);
        
        mButtonAll = (CheckedTextView) findViewById(R.id.button1);
        mButtonOnSdcard = (CheckedTextView) findViewById(R.id.button2);
        mButtonForSdcard = (CheckedTextView) findViewById(R.id.button3);
        
        mButtonAll.setOnClickListener(this);
        mButtonAll.setTag(TAG_BUTTON_ALL);
        mButtonOnSdcard.setOnClickListener(this);
        mButtonOnSdcard.setTag(TAG_BUTTON_ON_SDCARD);
        mButtonForSdcard.setOnClickListener(this);
        mButtonForSdcard.setTag(TAG_BUTTON_FOR_SDCARD);

        // On older systems no tab is chosen through setTag; the empty view shows the old-OS text
        // with its #MODEL#, #VERSION# and #BRAND# placeholders filled from Build, and the list
        // falls back to TAG_ALL.
        if (OsFactory.isOs22_Sup()) {
            onNewIntent(getIntent());
        } else {
            String tmp = getResources().getString(R.string.space_saver_old_os);
            tmp = tmp.replaceFirst("#MODEL#", Build.MODEL);
            tmp = tmp.replaceFirst("#VERSION#", Build.VERSION.RELEASE);
            tmp = tmp.replaceFirst("#BRAND#", Build.BRAND);
            mEmptyView.setText(tmp);
            getListView().setEmptyView(mEmptyView);
            mSelection = TAG_ALL;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Every resume queries again and measures storage again, so changes made while the screen
        // was hidden show up. Clearing mWaitMove stops a poll started before the details activity
        // was opened.
        startQuery();
        checkSize(this);
        
        mWaitMove = false;
    }
    
    @Override
    protected void onNewIntent(Intent a_Intent) {
        // The tab defaults to TAG_FOR_SDCARD and falls back to TAG_ALL when AppCommander reports
        // no applications to move; onCreate also routes the launching intent through here.
        int tag = a_Intent.getIntExtra(PARAM_TAG, TAG_FOR_SDCARD);
        if (tag == TAG_FOR_SDCARD) {
            if (!AppCommander.hasAppsToMoveOnSdcard(this)) {
                tag = TAG_ALL;
            }
        }
        setTag(tag);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Stops the adapter's work, closes its cursor if it is still open and clears the adapter.
        if (mAdapter != null) mAdapter.stopRequestProcessing();
        Cursor cursor = mAdapter.getCursor();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        mAdapter.clear();
        
        mWaitMove = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only deactivates the cursor; onResume starts a fresh query rather than reusing this one.
        Cursor cursor = mAdapter.getCursor();
        if (cursor != null) {
            cursor.deactivate();
        }
    }
    
    /**
     * Selects exactly one of the three buttons and sets the header, and TAG_FOR_SDCARD gets its
     * own header text. A value outside the three still lands in mSelection, and startQuery then
     * starts no query for it.
     */
    private void setTag(int a_Tab) {
        switch (a_Tab) {
            case (TAG_ALL) : {
                mButtonAll.setSelected(true);
                mButtonOnSdcard.setSelected(false);
                mButtonForSdcard.setSelected(false);
                mHeaderView.setText(R.string.header_space_saver);
                break;
            }
            case (TAG_ON_SDCARD) : {
                mButtonAll.setSelected(false);
                mButtonOnSdcard.setSelected(true);
                mButtonForSdcard.setSelected(false);
                mHeaderView.setText(R.string.header_space_saver);
                break;
            }
            case (TAG_FOR_SDCARD) : {
                mButtonAll.setSelected(false);
                mButtonOnSdcard.setSelected(false);
                mButtonForSdcard.setSelected(true);
                mHeaderView.setText(R.string.header_space_saver_for_sdcard);
                break;
            }
        }
        mSelection = a_Tab;
    }

    public void onClick(View a_View) {
        // Views whose tag is not one of the three button constants are ignored.
        Object tag = a_View.getTag();
        if (tag == TAG_BUTTON_ALL || tag == TAG_BUTTON_ON_SDCARD || tag == TAG_BUTTON_FOR_SDCARD) {
            setTag((Integer) tag);
            startQuery();
        }
    }
    
    private void finishActivity() {
        // Closes the activity this screen started for result with REQUEST_CODE_APP_DETAILS, which
        // is the details activity launched from onListItemClick.
        finishActivity(REQUEST_CODE_APP_DETAILS);
    }

    /**
     * Posted through mHandler so the poll thread's request to close the activity runs on the main
     * thread.
     */
    private final Runnable mFinishActivity = new Runnable() {
        public void run() {
            finishActivity();
        }
    };
    
    /**
     * Polls on a worker thread while the details activity is open. a_Flags are the row's flags at
     * tap time, and the stored flags become those plus FLAG_EXTERNAL_STORAGE.
     */
    private void waitForClose(final String a_AppId, final int a_Flags) {
        Thread t = new Thread() {
            public void run() {
                // wait activity AppDetails to start
                try {
                    Thread.sleep(500);
                } catch (Exception ex) {
                    Log.e("APPDIUNE", TAG + "waitForMove", ex);
                }
                

                // poll until the application has been moved to external storage
                ApplicationInfo appInfo = null;
                // Checks the package every 300 ms and leaves the loop once FLAG_EXTERNAL_STORAGE
                // is set or mWaitMove has been cleared; a move that takes about two seconds is
                // seen within one poll interval after it happens.
                do {
                    try {
                        appInfo = mPm.getApplicationInfo(a_AppId, 0);
                        if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                            break;
                        } else if (!mWaitMove) {
                            break;
                        }
                    } catch (Exception ex) {
                        Log.e("APPDIUNE", TAG + "waitForMove", ex);
                        continue;
                    }
                    try {
                        Thread.sleep(300);
                    } catch (Exception ex)  { }
                } while (appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 0 && mWaitMove);
                
                // mWaitMove is still true only if this screen has not resumed or been destroyed
                // since the tap; in that case the provider row is updated and the details activity
                // is closed from the main thread.
                if (mWaitMove) {
                    ContentValues values = new ContentValues(1);
                    values.put("_flags", a_Flags | AppCommander.Applications.FLAG_EXTERNAL_STORAGE);
                    AppCommander.update(SpaceSaverActivity.this, a_AppId, values);
                    mHandler.post(mFinishActivity);
                }
            }
        };
        t.start();
    }

    /**
     * Created in onCreate on the main thread, so onQueryComplete runs there and may touch the
     * adapter and list directly.
     */
    private final class QueryHandler extends AsyncQueryHandler {
        
        public QueryHandler(Context a_Context) {
            super(a_Context.getContentResolver());
        }
        
        @Override
        protected void onQueryComplete(int a_Token, Object a_Cookie, Cursor a_Cursor) {
            if (a_Cookie != null) {
                int token = ((Integer) a_Cookie).intValue();
                if (token != mCookie) {
                    if (a_Cursor != null) {
                        a_Cursor.close();
                    }
                    return;
                }
            }
            
            // While the activity is finishing, no adapter takes the cursor, so it is closed here.
            if (!isFinishing()) {
                mAdapter.setLoading(false);
                mAdapter.changeCursor(a_Cursor, ApplicationsAdapter.INDEX_SIZE);

                // The saved list state is applied only to the first load after a restore, then
                // cleared. setSelection(0) runs on every other load.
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
            } else if (a_Cursor != null) {
                a_Cursor.close();
            }
        }
    }

    /**
     * Clears the adapter cache and marks it loading, then cancels any pending query so only the
     * newest result arrives. Every tab filters on "_action!=3 AND (_flags & 1) = 0" and sorts by
     * "_size DESC". TAG_ON_SDCARD also requires bit 16 to be set, while TAG_FOR_SDCARD requires
     * bit 4 set and bit 16 clear. A row with _flags 20 (16 + 4) passes ON_SDCARD but not
     * FOR_SDCARD, and a row with _flags 4 passes FOR_SDCARD.
     */
    private void startQuery() {
        mAdapter.clearCache(false);
        mAdapter.setLoading(true);
        mQueryHandler.cancelOperation(QUERY_TOKEN_EVENTS);
        mCookie++;
        if (mSelection == TAG_ALL) {
            mQueryHandler.startQuery(
                    QUERY_TOKEN_EVENTS,
                    null,                                                               // cookie
                    AppCommander.Applications.CONTENT_URI,                              // uri
                    ApplicationsAdapter.PROJECTION,
                    "_action!=3 AND (_flags & 1) = 0",
                    null,
                    "_size DESC"
                    );
        } else if (mSelection == TAG_ON_SDCARD) {
            mQueryHandler.startQuery(
                    QUERY_TOKEN_EVENTS,
                    null,                                                               // cookie
                    AppCommander.Applications.CONTENT_URI,                              // uri
                    ApplicationsAdapter.PROJECTION,
                    "_action!=3 AND (_flags & 1) = 0 AND (_flags & 16) > 0",
                    null,
                    "_size DESC"
                    );
        } else if (mSelection == TAG_FOR_SDCARD) {
            mQueryHandler.startQuery(
                    QUERY_TOKEN_EVENTS,
                    null,                                                               // cookie
                    AppCommander.Applications.CONTENT_URI,                              // uri
                    ApplicationsAdapter.PROJECTION,
                    "_action!=3 AND (_flags & 1) = 0 AND (_flags & 4) > 0 AND (_flags & 16) = 0",
                    null,
                    "_size DESC"
                    );
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        // Stores the list's scroll and selection state and whether it had focus, to be applied by
        // the first query result after a restore.
        icicle.putParcelable(LIST_STATE_KEY, getListView().onSaveInstanceState());
        icicle.putBoolean(FOCUS_KEY, getListView().hasFocus());
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
        mListState = icicle.getParcelable(LIST_STATE_KEY);
        mListHasFocus = icicle.getBoolean(FOCUS_KEY);
    }

    @Override
    protected void onListItemClick(ListView a_L, View a_View, int a_Position, long a_Id) {
        // Rows carry an EventListItemCache as their tag, and a tap on a view without one does
        // nothing.
        EventListItemCache cache = (EventListItemCache) a_View.getTag();
        if (cache != null) {
            if (mSelection == TAG_FOR_SDCARD) {
                // mWaitMove is set before the thread starts so its first check sees it; the
                // details activity is started for result so finishActivity can close it by request
                // code.
                mWaitMove = true;
                waitForClose(cache.appId, cache.flags);
                Utils.details(this, cache.appId, REQUEST_CODE_APP_DETAILS);
            } else {
                Utils.uninstall(this, cache.appId, -1);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> a_Parent, View a_View, int a_Position, long a_Id) {
        EventListItemCache cache = (EventListItemCache) a_View.getTag();

        int init;
        // INIT_6 is chosen only when FLAG_LOCATION_AUTO is set and FLAG_EXTERNAL_STORAGE is clear
        // in the row's flags; every other combination gets INIT_5.
        if (((cache.flags & AppCommander.Applications.FLAG_LOCATION_AUTO) > 0)
            && ((cache.flags & AppCommander.Applications.FLAG_EXTERNAL_STORAGE) == 0)) {
            init = ApplicationsMenuActivity.INIT_6;
        } else {
            init = ApplicationsMenuActivity.INIT_5;
        }
        
        Intent intent = new Intent(this, ApplicationsMenuActivity.class)
        .putExtra("_pkgname", cache.packageName)
        .putExtra("_clsname", cache.className)
        .putExtra("_id", cache.eventId)
        .putExtra("_appid", cache.appId)
        .putExtra("_init", init);
        
        startActivity(intent);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu a_Menu) {
        super.onCreateOptionsMenu(a_Menu);
        // The shared ApplicationsMenu builds the options menu, and returning true lets it be
        // shown.
        ApplicationsMenu.onCreateOptionsMenu(this, a_Menu, true);
        return true;
    }

    @SuppressWarnings("deprecation")
    public static void checkSize(Activity a_Activiy) {
        TextView text2memory =  (TextView) a_Activiy.findViewById(R.id.text1);
        Bar2DView best1 = (Bar2DView) a_Activiy.findViewById(R.id.best1);
        
        TextView text2sdcard =  (TextView) a_Activiy.findViewById(R.id.text2);
        Bar2DView best2 = (Bar2DView) a_Activiy.findViewById(R.id.best2);
        
        StatFs stat = null;
        // External storage is measured only when a card is present; otherwise text2 shows
        // "unavailable" and best2 is left unchanged.
        if (com.obbetia.tools.Utils.hasSdCard()) {
            stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
    
            int total = stat.getBlockCount();
            int available = stat.getAvailableBlocks();
            int blockSize = stat.getBlockSize();
            
            // Converting to double before multiplying avoids int overflow: 1,000,000 blocks of
            // 4096 bytes is 4,096,000,000, above the int limit of 2,147,483,647. With 250,000
            // blocks free, used comes to 3,072,000,000 bytes.
            double totalByte = (double) total * (double) blockSize;
            double availableByte = (double) available * (double) blockSize;
            double usedByte = totalByte - availableByte;
            
            text2sdcard.setText(Utils.getStringSize(a_Activiy, usedByte) + "/" + Utils.getStringSize(a_Activiy, totalByte));
            best2.setMax(totalByte);
            best2.setCurrent(usedByte);
            best2.setLinearGradientColor(0xFF0180A2, 0xFF143F5C);
            best2.setBckLinearGradientColor(0xFF8F8F8F, 0xFFFFFFFF);
        } else {
            text2sdcard.setText(R.string.unavailable);
        }

        // Measure data
        if (stat == null) {
            // The StatFs object from the card measurement is reused through restat when one
            // exists; otherwise a new one is created for the data directory.
            stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        } else {
            stat.restat(Environment.getDataDirectory().getAbsolutePath());
        }
        
        int total = stat.getBlockCount();
        int available = stat.getAvailableBlocks();
        int blockSize = stat.getBlockSize();

        double totalByte = (double) total * (double) blockSize;
        double availableByte = (double) available * (double) blockSize;
        double usedByte = totalByte - availableByte;
        
        text2memory.setText(Utils.getStringSize(a_Activiy, usedByte) + "/" + Utils.getStringSize(a_Activiy, totalByte));
        // The bar's maximum is the total size and its current value is the used size, matching the
        // "used/total" text above.
        best1.setMax(totalByte);
        best1.setCurrent(usedByte);
        best1.setLinearGradientColor(0xFFFBBE15, 0xFFF54516);
        best1.setBckLinearGradientColor(0xFF8F8F8F, 0xFFFFFFFF);
    }
}
