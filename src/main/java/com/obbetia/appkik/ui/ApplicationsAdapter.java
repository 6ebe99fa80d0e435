/*
 * Binds rows of an applications cursor to list items, showing the name, the icon, and one of
 * creation time, version, stored size or last-call time depending on the mode, with header rows at
 * separator positions. In size mode each bound row queues a size request at most once per appId
 * hash. About a second after the first pre-draw, a low-priority worker thread starts and drains
 * that queue. For each request it asks PackageManager for package stats through reflection and
 * blocks on a latch until SizeObserver's callback has posted a Bundle to mHandler. mHandler then
 * runs updateAppFlagsSize on the adapter's own thread, which writes any changed size or
 * external-storage flag back through AppCommander. mRequests is both the queue's lock and its
 * wait/notify monitor, and clearCache empties it together with the dedupe cache whenever the
 * cursor changes.
 */
package com.obbetia.appkik.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbetia.appkik.R;
import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.tools.Utils;
import com.obbetia.tools.DateTools;
import com.obbetia.widget.MyResourceCursorAdapter;
import com.obbetia.widget.Separator;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;

/**
 * The adapter is also the worker's Runnable and the pre-draw listener, so one instance owns the
 * queue, the thread it starts and the listener registration.
 */
public class ApplicationsAdapter extends MyResourceCursorAdapter implements Runnable, ViewTreeObserver.OnPreDrawListener {
    
    private static final String TAG                       = "ApplicationsAdapter - ";
    
    /**
     * Positions into PROJECTION, read by bindView; SIZE_COLUMN_INDEX 4 must stay aligned with
     * "_size" at index 4, or rows show the wrong column.
     */
    public static final int     ID_COLUMN_INDEX           = 0;
    public static final int     CREATED_COLUMN_INDEX      = 1;
    public static final int     TITLE_COLUMN_INDEX        = 2;
    public static final int     VERSION_COLUMN_INDEX      = 3;
    public static final int     SIZE_COLUMN_INDEX         = 4;
    public static final int     ICON_COLUMN_INDEX         = 5;
    public static final int     FAVORITE_COLUMN_INDEX     = 6;
    public static final int     APP_ID_COLUMN_INDEX       = 7;
    public static final int     PACKAGE_NAME_COLUMN_INDEX = 8;
    public static final int     CLASS_NAME_COLUMN_INDEX   = 9;
    public static final int     LAST_CALL_COLUMN_INDEX    = 10;
    public static final int     FLAGS_COLUMN_INDEX        = 11;
    
    /**
     * Column order here must match the *_COLUMN_INDEX constants above.
     */
    public static final String[] PROJECTION = {
        "_id", "_created", "_title", "_version", "_size",
        "_icon", "_favorite", "_appId", "_packagename",
        "_classname", "_last_call", "_flags"
    };
    
    /**
     * Chooses the text bindView puts in versionView; only MODE_SIZE also triggers size lookups and
     * the pre-draw listener.
     */
    public static final int                MODE_DATE = 0;
    public static final int                MODE_VERSION = 1;
    public static final int                MODE_SIZE = 2;
    public static final int                MODE_DATE_CALL = 3;
    
    /**
     * Bundle keys shared by SizeObserver.onGetStatsCompleted (writer) and mHandler (reader).
     */
    private static final String     ATTR_PKG_NAME = "PackageName";
    private static final String     ATTR_PKG_SIZE = "PackageSize";
    private static final String     ATTR_PKG_POS  = "PackagePos";
    private static final String     ATTR_NEW_FLAGS = "NewFlags";
    private static final String     ATTR_OLD_FLAGS = "OldFlags";
    private static final String     ATTR_APP_PKG_STATS = "ApplicationPackageStats";

    private static final int       HANDLER_MESSAGE_BASE = 0;
    private static final int       REDRAW              = HANDLER_MESSAGE_BASE + 1;
    private static final int       START_THREAD        = HANDLER_MESSAGE_BASE + 2;

    /**
     * Evaluates to 6 and is the what of messages sent to mHandler, which ignores it and reads only
     * the Bundle.
     */
    private static final int        COMPUTE_PKG_SIZE_DONE = START_THREAD + 4;
    
    /**
     * One pending lookup: AppId is the package name passed to getPackageSizeInfo, Size and Flags
     * are the cursor's stored values kept for comparison, and Pos is appId.hashCode().
     */
    private static final class SizeRequest {
        String AppId;
        long Size; 
        int Flags;
        int Pos;
    }
    
    protected View.OnClickListener mOnClickListener;
    protected PackageManager       mPm;
    protected SizeObserver         mSizeObserver;
    /**
     * Starts true, so isEmpty reports false and hides the empty state until setLoading(false).
     */
    protected boolean              mLoading = true;
    /**
     * Ends the worker loop; once true, startRequestProcessing does nothing, and nothing here sets
     * it back to false.
     */
    protected boolean              mDone;
    /**
     * Set by bindView when it registers the pre-draw listener and cleared by onPreDraw, so
     * START_THREAD is scheduled once.
     */
    protected boolean              mFirst;
    protected Handler              mHandler;         
    protected Handler              mAdapterHandler;
    protected LinkedList<SizeRequest> mRequests;
    /**
     * Dedupe set keyed by appId.hashCode(); an entry stays until clearCache, so rebinding the same
     * row does not queue it again.
     */
    protected SparseBooleanArray   mComputeFlagsSizeCache;
    protected ViewTreeObserver.OnPreDrawListener mPreDrawListener;
    protected AppIconCache         mIconCache;
    
    protected SimpleDateFormat     mTimeFormat;
    protected SimpleDateFormat     mDateNewFormat;
    
    protected float                mDensity;
    protected int                  mHeaderHeight;
    protected int                  mSeparatorHeight;
    protected String               mResVersion;
    protected String               mResToday;
    protected String               mResYesterday;

    protected int                  mCurrentSeparator;
    protected int                  mEventDescriptionLayoutHeight;
    /**
     * Time snapshot taken in clearCache, used as "now" for the relative-day labels in
     * MODE_DATE_CALL.
     */
    protected long                 mNow;

    protected int                  mMode;
    protected int                  mIndexColumn;
    /**
     * When true, getCount returns 0 and isEmpty returns true, whatever the cursor holds.
     */
    protected boolean              mCleaning;

    public ApplicationsAdapter(Context a_Context, View.OnClickListener a_OnClickListener, int a_IndexColumn) {
        super(a_Context, R.layout.events_list_item, null, INDEX_ALPHA, a_IndexColumn, ID_COLUMN_INDEX);

        // Created on the constructing thread, so updateAppFlagsSize runs there even though the
        // stats callback arrives on another thread.
        mHandler = new Handler() {
            public void handleMessage(Message a_Msg) {
                String pkgName = null;
                long   pkgSize = 0;
                int    pkgPos = 0;
                int    newFlags = -1;
                int    oldFlags = -1;
                Bundle data = a_Msg.getData();
                if (data != null) {
                    pkgName = data.getString(ATTR_PKG_NAME);
                    pkgSize = data.getLong(ATTR_PKG_SIZE);
                    pkgPos = data.getInt(ATTR_PKG_POS);
                    newFlags = data.getInt(ATTR_NEW_FLAGS);
                    oldFlags = data.getInt(ATTR_OLD_FLAGS);
                }
                // pkgName stays null only when the message carries no Bundle.
                if (pkgName == null) {
                    Log.w(TAG, "Ignoring message");
                } else {
                    // The stats parcelable is absent when the lookup reported failure, and then
                    // the row is not updated.
                    PackageStats ps = data.getParcelable(ATTR_APP_PKG_STATS);
                    if (ps == null) {
                        Log.i(TAG, "Invalid package stats for package:" + pkgName);
                    } else {
                        updateAppFlagsSize(pkgName, pkgSize, pkgPos, ps, oldFlags, newFlags);
                    }
                }
            }
        };
        
        // Handles UI-side control messages: REDRAW refreshes the list, and START_THREAD (sent 1000
        // ms after the first pre-draw) launches the worker.
        mAdapterHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch(msg.what) {
                case REDRAW:
                    notifyDataSetChanged();
                    break;
                case START_THREAD:
                    startRequestProcessing();
                    break;
                }
            }
        };

        mContext = a_Context;
        mMode = MODE_VERSION;
        mDone = false;
        mIndexColumn = a_IndexColumn;
        mOnClickListener = a_OnClickListener;
        mIconCache = AppIconCache.getInstance();
        
        mRequests = new LinkedList<SizeRequest>();
        mComputeFlagsSizeCache = new SparseBooleanArray();
        
        // Twelve-hour clock with an AM/PM marker in the default locale; the second format prefixes
        // the month and day.
        mTimeFormat = new SimpleDateFormat("hh:mm a");
        mDateNewFormat = new SimpleDateFormat("MMM dd '@' hh:mm a");
        
        mDensity = a_Context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels; at density 1.5, the header is 30 px, the separator 6 px and the
        // row body 87 px.
        mHeaderHeight = (int)(20.0f * mDensity);
        mSeparatorHeight = (int)(4.0f * mDensity);
        
        mResVersion = a_Context.getResources().getString(R.string.version);
        mResToday = a_Context.getResources().getString(R.string.dateutils_today);
        mResYesterday = a_Context.getResources().getString(R.string.dateutils_yesterday);

        // Base row height; bindView adds either mHeaderHeight or mSeparatorHeight on top of it.
        mEventDescriptionLayoutHeight = (int)(58.0f * mDensity);
    }

    @Override
    public boolean onPreDraw() {
        // Fires once after bindView registers the listener in size mode; the listener is never
        // removed, so later frames only return true, which lets drawing go on.
        if (!mDone && mFirst) {
            mAdapterHandler.sendEmptyMessageDelayed(START_THREAD, 1000);
            mFirst = false;
        }
        return true;
    }

    /**
     * Each call launches a new thread while mDone is false.
     */
    public void startRequestProcessing() {
        if (!mDone) {
            Thread processingThread = new Thread(this);
            processingThread.setPriority(Thread.MIN_PRIORITY);
            processingThread.start();
        }
    }
    
    /**
     * Stops the request processing thread loop.
     */
    public void stopRequestProcessing() {
        // mDone is set before the notify, so a worker woken from wait sees it and leaves the loop;
        // a worker blocked on a lookup latch finishes that lookup first.
        mDone = true;
        synchronized(mRequests) {
            mRequests.notifyAll();
        }
    }
    
    /**
     * The head of the queue is taken under the lock and the lookup runs outside it, so
     * enqueueRequest is not blocked by a slow query; when the queue is empty, the loop waits up to
     * 1 s and rechecks mDone.
     */
    public void run() {
        while (!mDone) {
            SizeRequest request = null;
            synchronized(mRequests) {
                if (!mRequests.isEmpty()) {
                    request = mRequests.removeFirst();
                } else {
                    try {
                        // Wait for requests... check every second.
                        mRequests.wait(1000);
                    } catch (InterruptedException ie) {
                        // Ignore and continue processing requests
                    }
                }
            }
            if (!mDone && request != null) {
                querySizeInfo(request);
            }
        }
    }

    /**
     * Blocks until onGetStatsCompleted, or a call that brings no callback, counts down the latch,
     * so only one lookup is ever in flight. SizeObserver keeps the per-request values in its
     * fields and depends on this.
     */
    private void querySizeInfo(final SizeRequest a_Request) {
        // One count per request: released by the stats callback, or directly when the reflective
        // call cannot be made.
        CountDownLatch count = new CountDownLatch(1);
        // mSizeObserver exists only after setMode(MODE_SIZE) has run.
        mSizeObserver.invokeGetSize(a_Request.AppId, count, a_Request.Size, a_Request.Flags, a_Request.Pos);
        try {
            // An interrupt ends the wait early; the request is logged and dropped, not retried.
            count.await();
        } catch (InterruptedException interupt) {
            Log.i(TAG, "Failed computing size for pkg : " + a_Request.AppId);
        }
    }
    
    /**
     * Runs from bindView; notifyAll wakes a worker waiting on an empty queue right away instead of
     * after its 1 s timeout.
     */
    protected void enqueueRequest(String a_AppId, long a_Size, int a_Flags, int a_Pos) {
        SizeRequest request = new SizeRequest();
        
        request.AppId = a_AppId;
        request.Size = a_Size;
        request.Flags = a_Flags;
        request.Pos = a_Pos;
        synchronized (mRequests) {
            mRequests.add(request);
            mRequests.notifyAll();
        }
    }
    
    public void clear() {
        clearCache();
    }
    
    public void setLoading(boolean loading) {
        mLoading = loading;
    }

    /**
     * mCleaning takes precedence over mLoading; only when both are false is the real cursor state
     * reported.
     */
    @Override
    public boolean isEmpty() {
        if (mCleaning) {
            return true;
        } else if (mLoading) {
            // We don't want the empty state to show when loading.
            return false;
        } else {
            return super.isEmpty();
        }
    }

    @Override
    public int getCount() {
        if (mCleaning) {
            return 0;
        } else {
            return super.getCount();
        }
    }
    
    /**
     * PackageManager and SizeObserver are created lazily on the first switch to size mode and kept
     * when the mode changes again.
     */
    public void setMode(int a_Mode) {
        mMode = a_Mode;
        if (mMode == MODE_SIZE) {
            if (mPm == null) mPm = mContext.getPackageManager();
            if (mSizeObserver == null) mSizeObserver = new SizeObserver(COMPUTE_PKG_SIZE_DONE);
        }
    }
    
    @Override
    protected void clearCache() {
        super.clearCache();
        clearCache(true);
    }
    
    /**
     * Refreshes mNow so today/yesterday labels are measured from the latest reset, and empties the
     * queue and dedupe set so rows bound afterwards are looked up again; a lookup already in
     * progress still completes.
     */
    public void clearCache(boolean a_RefreshSeparator) {
        mNow = System.currentTimeMillis(); 
        if (a_RefreshSeparator) mCurrentSeparator = 0;
        synchronized(mRequests) {
            mRequests.clear();
        }
        synchronized(mComputeFlagsSizeCache) {
            mComputeFlagsSizeCache.clear();
        }
    }
    
    @Override
    public View newView(Context a_Context, ViewGroup a_Parent, int a_ViewType) {
        // Builds the view holder once per inflated view and stores it as the tag; both bind
        // methods read it back.
        View view = super.newView(a_Context, a_Parent, a_ViewType);
        EventListItemCache event = new EventListItemCache();
        event.separatorView = view.findViewById(R.id.separator);
        event.header = view.findViewById(R.id.header);
        event.headerText = (TextView) event.header;
        event.bestButton = (ImageView) view.findViewById(R.id.details);
        event.event = (RelativeLayout) view.findViewById(R.id.events_list_event);
        event.line = (RelativeLayout) view.findViewById(R.id.line);
        event.nameView = (TextView) view.findViewById(R.id.name);
        event.versionView = (TextView) view.findViewById(R.id.version);
        event.iconView = (ImageView) view.findViewById(R.id.icon);
        view.setTag(event);
        view.setId(ID_ITEM);
        initButton(event);
        return view;
    }

    /**
     * With no listener the details button is hidden; otherwise its tag is the row cache so the
     * listener can reach the row's data, and it is made non-focusable so it doesn't take focus
     * from the list row.
     */
    protected void initButton(EventListItemCache a_Cache) {
        if (mOnClickListener != null) {
            a_Cache.bestButton.setTag(a_Cache);
            a_Cache.bestButton.setFocusable(false);
            a_Cache.bestButton.setOnClickListener(mOnClickListener);
        } else {
           a_Cache.bestButton.setVisibility(View.GONE);
        }
        
    }
    
    /**
     * Records this separator's position so rows bound after it copy it into cache.separator; for
     * INDEX_SIZE the separator's Value is used as a string resource id, and for other non-alpha
     * types a relative-day label is built from its Id.
     */
    @Override
    public boolean bindSeparatorView(View a_View, Context a_Context, Cursor a_Cursor, Separator a_SeparatorValue) {
        EventListItemCache cache = (EventListItemCache) a_View.getTag();
        cache.Previous = a_SeparatorValue.Previous;
        cache.Position = a_SeparatorValue.Position;
        mCurrentSeparator = a_SeparatorValue.Position;
        
        if (mIndexType == INDEX_ALPHA) {
            cache.Value = a_SeparatorValue.sValue;
        } else if (mIndexType == INDEX_SIZE) {
            cache.Value = mContext.getResources().getString((int)a_SeparatorValue.Value);
        } else {
            cache.Value = DateTools.getRelativeTimeByDayRessource(a_Context, a_SeparatorValue.Id);
        }
        cache.headerText.setText(cache.Value);
        // Date and size groupings share one header background; alphabetical grouping uses another.
        if (mIndexType == INDEX_DATE || mIndexType == INDEX_SIZE) {
            cache.headerText.setBackgroundResource(R.drawable.separator_new);
        } else {
            cache.headerText.setBackgroundResource(R.drawable.separator_az);
        }
        return true;
    }

    @Override
    public void bindView(View a_View, Context a_Context, Cursor a_Cursor, boolean a_IsSeparator, Separator a_SeparatorValue) {
        long size = 0;
        EventListItemCache cache = (EventListItemCache) a_View.getTag();
        // An index type of -1 means no grouping, so the header is hidden.
        if (mIndexType == -1) {
            cache.headerText.setVisibility(View.GONE);
        }
        cache.separator = mCurrentSeparator;
        cache.appName = a_Cursor.getString(TITLE_COLUMN_INDEX);
        cache.eventId = a_Cursor.getLong(ID_COLUMN_INDEX);
        cache.appId = a_Cursor.getString(APP_ID_COLUMN_INDEX);
        cache.packageName = a_Cursor.getString(PACKAGE_NAME_COLUMN_INDEX);
        cache.className = a_Cursor.getString(CLASS_NAME_COLUMN_INDEX);
        cache.flags = a_Cursor.getInt(FLAGS_COLUMN_INDEX);
        cache.appVersion = a_Cursor.getString(VERSION_COLUMN_INDEX);

        cache.nameView.setText(cache.appName);
        
        if (a_Cursor.getInt(FAVORITE_COLUMN_INDEX) > 0) {
            cache.favorite = true;
        } else {
            cache.favorite = false;
        }
        
        // Recycled views keep their layout params, so each bind sets the BELOW anchor and the row
        // height again: header rows anchor the line under the header and hide the thin separator,
        // and plain rows do the reverse.
        if (a_IsSeparator) {
            // Place the line below the header
            ((RelativeLayout.LayoutParams)cache.line.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.header);
            cache.event.getLayoutParams().height = mEventDescriptionLayoutHeight + mHeaderHeight;
            cache.separatorView.setVisibility(View.GONE);
        } else {
            // Place the line below the separator
            ((RelativeLayout.LayoutParams)cache.line.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.separator);
            cache.event.getLayoutParams().height = mEventDescriptionLayoutHeight + mSeparatorHeight;
            cache.separatorView.setVisibility(View.VISIBLE);
        }
        
        // In MODE_DATE_CALL the absolute day difference picks the prefix: 0 gives the today label
        // plus the formatted time, 1 the yesterday label, and 2 or more shows only the formatted
        // date.
        switch(mMode) {
            case MODE_DATE: {
                cache.versionView.setText(mTimeFormat.format(a_Cursor.getLong(CREATED_COLUMN_INDEX)));
                break;
            }
            case MODE_VERSION: {
                cache.versionView.setText(mResVersion+" "+cache.appVersion);
                break;
            }
            case MODE_SIZE: {
                size = a_Cursor.getLong(SIZE_COLUMN_INDEX);
                cache.versionView.setText(Utils.getStringSize(mContext, size));
                break;
            }
            case MODE_DATE_CALL: {
                long last_call = a_Cursor.getLong(LAST_CALL_COLUMN_INDEX);
                int days = Math.abs(DateTools.getRelativeDays(mNow, last_call));
                if (days < 2) {
                    String prefix = null;
                    if (days == 0) {
                        prefix = mResToday;
                    } else {
                        prefix = mResYesterday;
                    }
                    cache.versionView.setText(prefix + " - " + mDateNewFormat.format(last_call));
                } else {
                    cache.versionView.setText(mDateNewFormat.format(last_call));
                }
            }
        }

        // Load the icon, if available
        int pos = cache.appId.hashCode();
        // The icon cache uses the same appId hash as the dedupe set and the request's Pos.
        Bitmap photo = mIconCache.get(pos, a_Cursor, ICON_COLUMN_INDEX);
        if (photo != null) {
            cache.iconView.setImageBitmap(photo);
        } else {
            // Falls back to a bundled icon; if decoding it runs out of memory, the icon is left
            // blank rather than failing the bind.
            try {
                cache.iconView.setImageResource(R.drawable.icons_48x48_apps);
            } catch (OutOfMemoryError ex) {
                cache.iconView.setImageBitmap(null);
            }
        }
        
        // The listener is registered only on the first row bound in size mode, because
        // mPreDrawListener is never reset.
        if (mMode == MODE_SIZE) {
            // Fetch size and flags if not fetched previously. Since 
            // this update could happen several times. We make best efforts not to
            // queue duplicate requests.
            boolean computed = mComputeFlagsSizeCache.get(pos);
            // The entry is marked before enqueueing, and the cursor's stored size and flags travel
            // with the request for the later comparison.
            if (!computed) {
                mComputeFlagsSizeCache.put(pos, true);
                enqueueRequest(cache.appId, size, cache.flags, pos);
            }
            
            if (mPreDrawListener == null) {
                mFirst = true;
                mPreDrawListener = this;
                a_View.getViewTreeObserver().addOnPreDrawListener(this);
            }
        }

    }

    /**
     * Dropping queued requests and dedupe entries first keeps lookups for the old cursor's rows
     * out of the new list.
     */
    @Override
    public void changeCursor(Cursor a_Cursor) {
        clearCache();
        super.changeCursor(a_Cursor);
    }
    
    /**
     * Only alphabetical, date and size indexing use the configured column; any other type passes
     * -1 to disable grouping.
     */
    public void changeCursor(Cursor a_Cursor, int a_IndexType) {
        clearCache();
        super.changeCursor(a_Cursor, a_IndexType, (a_IndexType == INDEX_ALPHA
                || a_IndexType == INDEX_DATE
                || a_IndexType == INDEX_SIZE)
                ? mIndexColumn
                : -1);
    }
    
    /**
     * Binder callback stub that holds one request's values in fields, which is valid only because
     * querySizeInfo lets a single lookup run at a time.
     */
    class SizeObserver extends IPackageStatsObserver.Stub {
        private int mMsgId;
        private CountDownLatch mCount;
        private long mSize;
        private int  mFlags;
        private int  mPos;
        
        SizeObserver(int a_MsgId) {
            mMsgId = a_MsgId;
        }
        
        /**
         * Fields are stored before the call because the callback may arrive on another thread and
         * reads them there.
         */
        public void invokeGetSize(String a_PackageName, CountDownLatch a_Count, long a_Size, int a_Flags, int a_Pos) {
            mCount = a_Count;
            mSize = a_Size;
            mFlags = a_Flags;
            mPos = a_Pos;
            getPackageSizeInfo(a_PackageName);
        }
        
        private void getPackageSizeInfo(String a_PackageName) {
            try {
                // The first public method with this name taking (package name, observer) is taken.
                // If there is none, or the call throws, no callback comes, so the latch is counted
                // down here to release the waiting worker.
                Method[] methods = mPm.getClass().getMethods();
                Method method = null;
                for (int i=0; i<methods.length; i++) {
                    if (methods[i].getName().equals("getPackageSizeInfo")
                            && methods[i].getParameterTypes().length == 2) {
                        method = methods[i];
                        break;
                    }
                }
                
                if (method != null) {
                    method.setAccessible(true);
                    // The result arrives later through onGetStatsCompleted, which counts down the
                    // latch.
                    method.invoke(mPm, a_PackageName, this);
                } else {
                    mCount.countDown();
                }
            } catch (Exception ex) {
                mCount.countDown();
            }
        }
        
        /**
         * The Bundle always carries the name, stored size, position and old flags, but the stats
         * only when the lookup succeeded. New flags come from ApplicationInfo when mFlags is not
         * -1; if that lookup throws, the key is absent, and getInt on the handler side reads 0.
         */
        public void onGetStatsCompleted(PackageStats a_Ps, boolean a_Succeeded) {
            Bundle data = null;
            data = new Bundle();

            data.putString(ATTR_PKG_NAME, a_Ps.packageName);
            data.putLong(ATTR_PKG_SIZE, mSize);
            data.putInt(ATTR_PKG_POS, mPos);
            data.putInt(ATTR_OLD_FLAGS, mFlags);
            if (a_Succeeded && a_Ps != null) {
                data.putParcelable(ATTR_APP_PKG_STATS, a_Ps);
            } else {
                Log.w("APPDIUNE", TAG + "Invalid package stats from PackageManager");
            }
            if (mFlags != -1) {
                // If the valid flags were already passed, pass it along
                try {
                    ApplicationInfo info = mPm.getApplicationInfo(a_Ps.packageName, 0);
                    if (info != null) {
                        data.putInt(ATTR_NEW_FLAGS, info.flags);
                    }
                } catch (Exception ex) {
                    Log.w("APPDIUNE", TAG + "Invalid package name", ex);
                }
            } else {
                data.putInt(ATTR_NEW_FLAGS, -1);
            }
            // The latch is counted down last, so the worker cannot start the next request and
            // overwrite these fields before this Bundle is complete.
            Message msg = mHandler.obtainMessage(mMsgId, data);
            msg.setData(data);
            mHandler.sendMessage(msg);
            mCount.countDown();
        }
    }
    
    /**
     * The new size is the sum of cache, code and data bytes; for example, 200 + 5000 + 800 = 6000
     * against a stored 5000 makes the method write _size.
     */
    public void updateAppFlagsSize(String a_PkgName, long a_PkgSize, int a_PkgPos, PackageStats a_Ps, int a_OldFlags, int a_NewFlags) {
        if (a_PkgName != null) {
            long size = a_Ps.cacheSize+a_Ps.codeSize+a_Ps.dataSize;
            int flags = a_OldFlags;
            // The stored flags mark external storage with 0x10
            if ((a_NewFlags&ApplicationInfo.FLAG_EXTERNAL_STORAGE) != (a_OldFlags&AppCommander.Applications.FLAG_EXTERNAL_STORAGE)) {
                // Copies the platform's external-storage bit into the stored flag bit, leaving
                // every other stored bit as it was.
                if ((a_NewFlags&ApplicationInfo.FLAG_EXTERNAL_STORAGE) > 0) {
                    flags |= AppCommander.Applications.FLAG_EXTERNAL_STORAGE;
                } else {
                    flags &= ~AppCommander.Applications.FLAG_EXTERNAL_STORAGE;
                }
            }
            // Writes only the columns that changed, and redraws only when something was written.
            if (size != a_PkgSize || flags != a_OldFlags) {
                ContentValues values = new ContentValues(2);
                if (size != a_PkgSize) values.put("_size", size);
                if (a_OldFlags != flags) values.put("_flags", flags);
                AppCommander.update(mContext, a_PkgName, values);
                notifyDataSetChanged();
            }
        }
    }


}
