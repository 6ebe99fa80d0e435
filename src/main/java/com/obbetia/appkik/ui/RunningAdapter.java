/*
 * A cursor adapter for the list of running apps. Each row shows the app title, an icon, a
 * favourite button, and either live memory, CPU and thread figures or the version. On OS 2.2 and
 * later it also adds background and foreground section headers. A low-priority worker thread
 * refreshes the shared per-process map about once a second through ProcessViewer and posts REDRAW
 * to the UI handler, which calls notifyDataSetChanged unless the list is flinging or paused.
 * Callers must fill the map with clearProcessInfos and add before changeCursor, because
 * changeCursor takes its pid snapshot from that map.
 */
package com.obbetia.appkik.ui;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.obbetia.appkik.R;
import com.obbetia.appkik.tools.Utils;
import com.obbetia.appkik.tools.os.OsFactory;
import com.obbetia.tools.ProcessInfos;
import com.obbetia.tools.ProcessViewer;
import com.obbetia.widget.FastBitmapDrawable;
import com.obbetia.widget.ListItemCache;
import com.obbetia.widget.MyListView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RunningAdapter extends ResourceCursorAdapter
                                implements Runnable,
                                           AbsListView.OnScrollListener,
                                           ViewTreeObserver.OnPreDrawListener,
                                           MyListView.DrawingListener {
    private static final String TAG = "RunningAdapter - ";

    /**
     * Message codes for mAdapterHandler: REDRAW comes from the worker thread, and START_THREAD is
     * posted with a delay from onPreDraw.
     */
    private static final int REDRAW = 1;
    private static final int START_THREAD = 2;

    /**
     * Column positions read by bindView, so the cursor passed in must project its columns in
     * exactly this order.
     */
    public static final int ID_COLUMN_INDEX = 0;
    public static final int MODIFIED_COLUMN_INDEX = 1;
    public static final int TITLE_COLUMN_INDEX = 2;
    public static final int VERSION_COLUMN_INDEX = 3;
    public static final int SIZE_COLUMN_INDEX = 4;
    public static final int ICON_COLUMN_INDEX = 5;
    public static final int FAVORITE_COLUMN_INDEX = 6;
    public static final int APP_ID_COLUMN_INDEX = 7;
    public static final int PACKAGE_NAME_COLUMN_INDEX = 8;
    public static final int CLASS_NAME_COLUMN_INDEX = 9;

    private Context mContext;

    private AppIconCache mIconCache;
    /**
     * Pid snapshot rebuilt by changeCursor from the values of mProcessInfos and passed to each
     * ProcessViewer.refresh call.
     */
    private int[] mPids;
    private ProcessViewer mProcessViewer;
    private boolean mOs22Plus;
    /**
     * Set when the pre-draw listener is registered and cleared by the first onPreDraw, so the
     * thread start is scheduled only once.
     */
    private boolean mFirst;
    /**
     * True while the list is flinging; both the worker loop and the REDRAW handler skip their work
     * while it is set.
     */
    private boolean mScrollPause;
    /**
     * Set by changeCursor and pauseRequestProcessing; onEndDrawing clears it only when
     * mProcessRestart is true.
     */
    private boolean mRequestPause;
    /**
     * Tells onEndDrawing whether it may lift the pause: changeCursor sets it and
     * pauseRequestProcessing clears it.
     */
    private boolean mProcessRestart;
    private boolean mCleaning;
    /**
     * Ends the worker loop once set; startRequestProcessing and onPreDraw also check it, so no
     * thread is started after a stop.
     */
    private boolean mDone;
    /**
     * While true, isEmpty reports false, so the list does not treat the adapter as empty during a
     * load.
     */
    private boolean mLoading = true;
    private Map<String, ProcessInfos> mProcessInfos;
    private float mDensity;
    /**
     * Star bitmaps keyed by FastBitmapDrawable state flags, decoded once in the constructor.
     */
    private SparseArray<Bitmap> mBitmapStates;
    private View.OnClickListener mOnClickListener;
    /**
     * Row heights in pixels, converted from dp values using the screen density.
     */
    private int mEventDescriptionLayoutHeight;
    private int mHeaderHeight;
    private int mSeparatorHeight;
    /**
     * Stays null until the first bindView; once set, it stops the adapter registering itself as a
     * pre-draw listener again.
     */
    private ViewTreeObserver.OnPreDrawListener mPreDrawListener;

    /**
     * View holder stored as the tag of both the row and its favourite button, so the shared click
     * listener can read the row's app id, package and class from the clicked button.
     */
    public final class EventListItemCache extends ListItemCache {
        public long id;
        public View rootItem;
        public TextView nameView;
        public TextView versionView;
        public ImageView iconView;
        public View separatorView;
        public TextView headerText;
        public ImageButton bestButton;
        public RelativeLayout event;
        public boolean background;
        public String appId;
        public String packageName;
        public String className;
    }

    /**
     * Starts with no cursor and with auto-requery off; data arrives later through changeCursor.
     */
    public RunningAdapter(Context a_Context,
                          View.OnClickListener a_OnClickListener) {
        super(a_Context,
                R.layout.kill_list_item,
                null,
                false);

        mContext = a_Context;
        // Only on OS 2.2 and later does bindView add the background and foreground headers.
        mOs22Plus = OsFactory.isOs22_Sup();
        mDone = false;
        // The refresh thread reads the map while the UI thread clears and fills it on each load.
        mProcessInfos = Collections.synchronizedMap(new HashMap<String, ProcessInfos>());
        mOnClickListener = a_OnClickListener;
        mProcessViewer = new ProcessViewer(mContext);
        mIconCache = AppIconCache.getInstance();
        mDensity =  a_Context.getResources().getDisplayMetrics().density;

            // Checked and pressed maps to the active pressed star, checked alone to the active
            // normal star, and pressed alone to the inactive pressed star.
            mBitmapStates = new SparseArray<Bitmap>(4);
            mBitmapStates.put(FastBitmapDrawable.STATE_CHECKED | FastBitmapDrawable.STATE_PRESSED, BitmapFactory.decodeResource(a_Context.getResources(), R.drawable.best_star_active_pressed));
            mBitmapStates.put(FastBitmapDrawable.STATE_CHECKED, BitmapFactory.decodeResource(a_Context.getResources(), R.drawable.best_star_active_normal));
            mBitmapStates.put(FastBitmapDrawable.STATE_PRESSED, BitmapFactory.decodeResource(a_Context.getResources(), R.drawable.best_star_inactive_pressed));

            // For example, at density 1.5 the heights are 90, 30 and 1 pixels, because the int
            // cast truncates 1.5 to 1.
            mEventDescriptionLayoutHeight = (int) (mDensity * 60);
            mHeaderHeight = (int) (mDensity * 20);
            mSeparatorHeight = (int) (mDensity * 1);
    }

    public void setLoading(boolean a_Loading) {
        mLoading = a_Loading;
    }

    /**
     * The order of checks matters: mCleaning forces empty, then mLoading forces not empty, and
     * only then does the cursor count decide.
     */
    @Override
    public boolean isEmpty() {
        if (mCleaning) return true;
        if (mLoading) return false;
        return super.isEmpty();
    }

    @Override
    public int getCount() {
        if (mCleaning) return 0;
        return super.getCount();
    }

    @Override
    public View newView(Context a_Context, Cursor a_Cursor, ViewGroup a_Parent) {
        View row = super.newView(a_Context, a_Cursor, a_Parent);
        EventListItemCache cache = new EventListItemCache();
        cache.header = row.findViewById(R.id.header);
        cache.headerText = (TextView) cache.header;
        cache.headerText.setBackgroundResource(R.drawable.separator_new);
        cache.bestButton = (ImageButton) row.findViewById(R.id.best);
        cache.event = (RelativeLayout) row.findViewById(R.id.events_list_event);

        cache.rootItem = row.findViewById(R.id.root_item);
        cache.nameView = (TextView) row.findViewById(R.id.name);
        cache.versionView = (TextView) row.findViewById(R.id.version);
        cache.iconView = (ImageView) row.findViewById(R.id.icon);
        cache.separatorView = row.findViewById(R.id.separator);

        row.setTag(cache);
        cache.bestButton.setTag(cache);
        cache.bestButton.setFocusable(false);
        cache.bestButton.setOnClickListener(mOnClickListener);
        
        return row;
    }

    @Override
    public void bindView(View a_View, Context a_Context, Cursor a_Cursor) {

        final EventListItemCache cache = (EventListItemCache) a_View.getTag();

        cache.id = a_Cursor.getLong(ID_COLUMN_INDEX);
        
        // Clears any background left on the recycled row.
        cache.rootItem.setBackgroundDrawable(null);
        
        cache.nameView.setText(a_Cursor.getString(TITLE_COLUMN_INDEX));

        cache.appId = a_Cursor.getString(APP_ID_COLUMN_INDEX);
        cache.packageName = a_Cursor.getString(PACKAGE_NAME_COLUMN_INDEX);
        cache.className = a_Cursor.getString(CLASS_NAME_COLUMN_INDEX);

        // Set the version
        final ProcessInfos processInfos = mProcessInfos.get(cache.appId);

        // Stays -1 unless Header is set, and is only used in that case.
        int headerText = -1;
        boolean Header = false;

        // Row 0 gets a header: "background" if its process has background importance, otherwise
        // "foreground". Any later row whose position equals the cursor's background count gets the
        // foreground header. For example, with 3 background apps, row 0 gets the background header
        // and row 3 gets the foreground header. Rows after 0 require the cursor to be a
        // RunningActivity.BackgroundCursor, or the cast throws.
        if (mOs22Plus) {
            if (a_Cursor.getPosition() == 0) {
                if (processInfos != null && processInfos.Importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    headerText = R.string.app_background;
                }
                else {
                    headerText = R.string.app_foreground;
                }
                Header = true;
            }
            else {
                final RunningActivity.BackgroundCursor backgroundCursor = (RunningActivity.BackgroundCursor)a_Cursor;
                if (a_Cursor.getPosition() == backgroundCursor.getBackgroundCount()) {
                    headerText = R.string.app_foreground;
                    Header = true;
                }
            }
        }
        // A header row sits below the header and is 60+20 dp tall with its separator hidden. Other
        // rows sit below the separator and are 60+1 dp tall. At density 1.5 that gives 120 and 91
        // pixels.
        if (Header) {
            cache.headerText.setText(headerText);
            cache.headerText.setVisibility(View.VISIBLE);
            ((RelativeLayout.LayoutParams) cache.rootItem.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.header);
            ((RelativeLayout.LayoutParams) cache.bestButton.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.header);
            cache.event.getLayoutParams().height = mEventDescriptionLayoutHeight + mHeaderHeight;
            cache.separatorView.setVisibility(View.GONE);
            
        }
        else {
            cache.headerText.setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams) cache.rootItem.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.separator);
            ((RelativeLayout.LayoutParams) cache.bestButton.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.separator);
            cache.event.getLayoutParams().height = mEventDescriptionLayoutHeight + mSeparatorHeight;
            cache.separatorView.setVisibility(View.VISIBLE);
        }
        // Process figures replace the version text only when the stats entry is filled; otherwise
        // the row shows the version string followed by the cursor's version column.
        String info = null;
        if (processInfos != null) {
            info = getProcessInfos(processInfos);
        }
        String version;
        if (info != null) {
            version = info;
        }
        else {
            version = mContext.getString(R.string.version) + " " + a_Cursor.getString(VERSION_COLUMN_INDEX);
        }
        // Marks in the holder whether this app's process has background importance; with no stats
        // entry the row counts as not background.
        if (processInfos != null && processInfos.Importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
            cache.background = true;
        }
        else {
            cache.background = false;
        }

        cache.versionView.setText(version);

        // set the icon
        int iconKey = cache.appId.hashCode();
        // Looks the icon up in the shared icon cache, keyed by the hash of the app id and given
        // the cursor and icon column. A null result shows the generic app icon.
        Bitmap icon = mIconCache.get(iconKey, a_Cursor, ICON_COLUMN_INDEX);
        if (icon != null) {
            cache.iconView.setImageBitmap(icon);
        }
        else {
            cache.iconView.setImageResource(R.drawable.icons_48x48_apps);
        }

        // The listener is attached to the first bound row's tree observer only, and setting mFirst
        // makes the next onPreDraw schedule the worker start.
        if (mPreDrawListener == null) {
            mFirst = true;
            mPreDrawListener = this;
            a_View.getViewTreeObserver().addOnPreDrawListener(this);
        }
    }

    /**
     * The map is keyed by app id because bindView looks entries up with the APP_ID column value,
     * so callers of add must pass that value as the key.
     */
    public void clearProcessInfos() {
        mProcessInfos.clear();
    }
    
    public void add(String appName, ProcessInfos a_ProcessInfos) {
        mProcessInfos.put(appName, a_ProcessInfos);
    }

    @Override
    public void changeCursor(Cursor a_Cursor) {
        mRequestPause = true;
        mProcessRestart = true;
        mPids = new int[mProcessInfos.size()];
        int i = 0;
        for (ProcessInfos pi : mProcessInfos.values()) {
            mPids[i++] = pi.Pid;
        }

        super.changeCursor(a_Cursor);
    }

    /**
     * Builds a string of the form "<size>   CPU:<cpu>   THR:<threads>", using Utils for the memory
     * size. It returns null when the entry is not filled, and bindView then falls back to the
     * version.
     */
    private String getProcessInfos(ProcessInfos a_ProcessInfos) {
        String info = null;
        StringBuilder buffer = new StringBuilder(300);
        if (a_ProcessInfos.Filled) {
            buffer.append(Utils.getStringSize(mContext, a_ProcessInfos.TotalMemory));
            buffer.append("   CPU:");
            buffer.append(a_ProcessInfos.Cpu);
            buffer.append("   THR:");
            buffer.append(a_ProcessInfos.Threads);
            info = buffer.toString();
        }
        return info;
    }

    public void onScroll(AbsListView a_ListView, int a_FirstVisibleItem, int a_VisibleItemCount, int a_TotalItemCount) {
    }

    /**
     * Only a fling pauses refreshing; touch scrolling and idle both clear the flag.
     */
    public void onScrollStateChanged(AbsListView a_View, int a_ScrollState) {
        if (a_ScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            mScrollPause = true;
        } else {
            mScrollPause = false;
        }
    }

    @Override
    public boolean onPreDraw() {
        if (!mDone && mFirst) {
            mAdapterHandler.sendEmptyMessageDelayed(START_THREAD, 500);
            mFirst = false;
        }
        return true;
    }

    /**
     * Created on the thread that builds the adapter, so REDRAW calls notifyDataSetChanged there.
     * REDRAW is dropped while a fling or pause is active, rather than deferred.
     */
    private Handler mAdapterHandler = new Handler() {
        @Override
        public void handleMessage(Message a_Msg) {
            switch (a_Msg.what) {
            case START_THREAD:
                startRequestProcessing();
                break;
            case REDRAW:
                if (!mScrollPause && !mRequestPause) {
                    notifyDataSetChanged();
                }
                break;
            }
        }
    };

    /**
     * Does nothing after a stop or on OS 1.5 and 1.6. Each call otherwise starts a new worker
     * thread at minimum priority.
     */
    public void startRequestProcessing() {
        if (!mDone && !OsFactory.isOs15_16()) {
            Thread t = new Thread(this);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
    }

    /**
     * Waking the monitor lets a waiting worker see mDone at once instead of waiting out its
     * one-second timeout.
     */
    public void stopRequestProcessing() {
        mDone = true;
        synchronized(mLock) {
            mLock.notifyAll();
        }
    }

    /**
     * Monitor that the worker waits on between refreshes and that stopRequestProcessing notifies.
     */
    private Object mLock = new Object();

    public void onBeginDrawing(MyListView aListView) {
        
    }

    /**
     * Resumes refreshing after the list finishes drawing, but only for a pause started by
     * changeCursor.
     */
    public void onEndDrawing(MyListView a_ListView) {
        if (mProcessRestart) {
            mRequestPause = false;
        }
    }

    public void onBeginDrawingChild(MyListView a_ListView, View a_ChildView) {
        
    }

    public void onEndDrawingChild(MyListView aListView, View aChildView) {
        
    }

    /**
     * Clearing mProcessRestart keeps the worker paused through later draws until changeCursor is
     * called again.
     */
    public void pauseRequestProcessing() {
        mProcessRestart = false;
        mRequestPause = true;
    }

    @Override
    public void run() {
        while (!mDone) {
            if (!mScrollPause && !mRequestPause) {
                mProcessViewer.refresh(mPids, mProcessInfos);

                if (!mDone && !mScrollPause && !mRequestPause) {
                    mAdapterHandler.sendEmptyMessage(REDRAW);
                }
            }
            synchronized(mLock) {
                try {
                    mLock.wait(1000);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
