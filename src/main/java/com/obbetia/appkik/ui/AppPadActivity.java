/*
 * Shows a detail panel for one installed app passed in the launching intent, with actions to
 * launch it, toggle it as a favorite, rate, share, open details, uninstall and back it up. On
 * creation and on each new intent, fillView resets the fields from the intent's item, reads the
 * install location, and querySizeInfo blocks on a latch until SizeObserver receives the package
 * manager's size callback. That callback forwards the stats to mHandler, whose handleMessage calls
 * updateAppSize. Separately, a low-priority background thread running run() polls the running
 * processes about once a second and posts mUpdateUi so updateUi shows running status, CPU and
 * memory. mRequestPause, set in onPause and cleared in onResume, skips polling while hidden, and
 * mDone with mLock ends the loop on destroy.
 */
package com.obbetia.appkik.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbetia.appkik.R;
import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.tools.Utils;
import com.obbetia.appkik.tools.os.OsFactory;
import com.obbetia.socialnetwork.PublishManager;
import com.obbetia.tools.ImageTools;
import com.obbetia.tools.ProcessInfos;
import com.obbetia.tools.ProcessViewer;
import com.obbetia.widget.FastBitmapDrawable;
import com.obbetia.widget.ToolbarActivity;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Implements Runnable so the activity itself is the polling thread's body, and OnClickListener so
 * one onClick routes every button by view id.
 */
public class AppPadActivity extends Activity implements Runnable, View.OnClickListener {
    private static final String TAG = "AppPadActivity - ";

    public static final String PARAM_APP_ITEM = "appItem";

    private static final String ATTR_PKG_NAME = "PackageName";

    private static final String ATTR_APP_PKG_STATS = "ApplicationPackageStats";

    /**
     * Passed to SizeObserver as the message what value; handleMessage does not check it and routes
     * only on the bundle contents.
     */
    private static final int COMPUTE_PKG_SIZE_DONE = 6;

    private static final int HANDLER_MESSAGE_BASE = 0;

    protected PackageManager mPm;

    protected Handler mHandler;

    protected SizeObserver mSizeObserver;

    private ProcessViewer mProcessViewer;

    private ActivityManager mActivityManager;

    /**
     * Set when uninstall is requested so the next onResume checks whether the package still
     * exists.
     */
    private boolean mUnInstall;

    /**
     * Monitor the polling thread waits on between passes; stopRequestProcessing notifies it so the
     * thread sees mDone without waiting out the full second.
     */
    private Object mLock = new Object();

    /**
     * Once true, startRequestProcessing starts no thread and run leaves its loop; in this class it
     * is only ever set to true.
     */
    private boolean mDone;

    /**
     * Bound to the thread that constructs the activity, so the poller's UI refreshes and the
     * deferred favorite write run there.
     */
    private Handler mUiHandler = new Handler();

    private ImageView mIconView;

    private TextView mTitleView;

    private TextView mVersionView;

    private TextView mPackageNameView;

    private TextView mSizeView;

    private TextView mMemoryView;

    private TextView mStatusView;

    private TextView mCpuView;

    private TextView mTextView;

    private TextView mInstallView;

    private View mMemoryTitleView;

    private View mCpuTitleView;

    private CheckedTextView mFavoriteView;

    /**
     * Written by the polling thread and read by updateUi; null means no running process matched
     * the app id on the last pass.
     */
    private ProcessInfos mProcessInfos;

    private boolean mRequestPause;

    /**
     * Item taken from the current intent; replaced on each new intent and read by the poller for
     * its app id.
     */
    private EventListItemCache mApp;

    /**
     * True only when the app sits in internal storage and its item flags include
     * FLAG_LOCATION_AUTO; decides whether updateAppSize fills mTextView.
     */
    private boolean mCanMove;

    public AppPadActivity() {
        // Created in the constructor so it is bound to the constructing thread's looper; size
        // results arrive on a binder thread and are handed over through it.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message a_Msg) {
                String pkgName = null;
                Bundle data = a_Msg.getData();
                if (data != null) {
                    pkgName = data.getString(ATTR_PKG_NAME);
                }
                // The observer puts a null name when the stats object itself is null, so such
                // results end here and nothing changes.
                if (pkgName == null) {
                    Log.w(TAG, "Ignoring message");
                    return;
                }
                PackageStats ps = data.getParcelable(ATTR_APP_PKG_STATS);
                // A failed query still carries the name but no stats, so the size field keeps its
                // previous text.
                if (ps == null) {
                    Log.i(TAG, "Invalid package stats for package:" + pkgName);
                } else {
                    // Update size for the package.
                    updateAppSize(pkgName, ps);
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Window features must be requested before setContentView adds content, otherwise the call
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_pad_activity);

        mIconView = (ImageView)findViewById(R.id.pad_app_icon);
        mVersionView = (TextView)findViewById(R.id.pad_app_version);
        mTitleView = (TextView)findViewById(R.id.pad_app_title);
        mPackageNameView = (TextView)findViewById(R.id.pad_app_package);
        mSizeView = (TextView)findViewById(R.id.pad_app_size);
        mMemoryView = (TextView)findViewById(R.id.pad_app_memory);
        mStatusView = (TextView)findViewById(R.id.pad_app_status);
        mCpuView = (TextView)findViewById(R.id.pad_app_cpu);
        mTextView = (TextView)findViewById(R.id.pad_app_text);
        mInstallView = (TextView)findViewById(R.id.pad_app_install);
        mFavoriteView = (CheckedTextView)findViewById(R.id.pad_favorite_icon);

        mMemoryTitleView = findViewById(R.id.pad_app_memory_title);
        mCpuTitleView = findViewById(R.id.pad_app_cpu_title);

        // Star bitmaps keyed by checked and pressed state combinations; the inactive normal image
        // is passed separately as the drawable's first argument.
        final SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>(4);
        bitmaps.put(FastBitmapDrawable.STATE_CHECKED | FastBitmapDrawable.STATE_PRESSED, BitmapFactory.decodeResource(getResources(),
                R.drawable.best_star_active_pressed));
        bitmaps.put(FastBitmapDrawable.STATE_CHECKED, BitmapFactory.decodeResource(getResources(),
                R.drawable.best_star_active_normal));
        bitmaps.put(FastBitmapDrawable.STATE_PRESSED, BitmapFactory.decodeResource(getResources(),
                R.drawable.best_star_inactive_pressed));
        mFavoriteView.setCheckMarkDrawable(new FastBitmapDrawable(ImageTools.loadRessource(this,
                R.drawable.best_star_inactive_normal),
                bitmaps, FastBitmapDrawable.STATE_CHECKED | FastBitmapDrawable.STATE_PRESSED, true, true, true));

        // All six buttons share this activity as listener; onClick tells them apart by id.
        View view = findViewById(R.id.pad_btn_backup);
        view.setOnClickListener(this);
        view = findViewById(R.id.pad_btn_details);
        view.setOnClickListener(this);
        view = findViewById(R.id.pad_btn_launch);
        view.setOnClickListener(this);
        view = findViewById(R.id.pad_btn_rate);
        view.setOnClickListener(this);
        view = findViewById(R.id.pad_btn_share);
        view.setOnClickListener(this);
        view = findViewById(R.id.pad_btn_uninstall);
        view.setOnClickListener(this);

        mFavoriteView.setOnClickListener(this);
        mIconView.setOnClickListener(this);

        // Obtain handle to Package manager
        mPm = getPackageManager();
        // Create an instance of Size Observer to get application size.
        mSizeObserver = new SizeObserver(COMPUTE_PKG_SIZE_DONE);
        mProcessViewer = new ProcessViewer(this);
        mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

        // Must come after mPm and mSizeObserver are assigned, since fillView uses both.
        fillView(getIntent());

        // Started after fillView so mApp is set before run reads mApp.appId.
        startRequestProcessing();
    }

    @Override
    public void onResume() {
        super.onResume();

        mRequestPause = false;

        // On return from an uninstall request, a package that can no longer be found means it was
        // removed, so the hosting ToolbarActivity parent closes this child; if the user cancelled,
        // the panel stays.
        if (mUnInstall) {
            mUnInstall = false;

            PackageManager manager = getPackageManager();

            ApplicationInfo info = null;
            try {
                info = manager.getApplicationInfo(mApp.appId, 0);
            } catch (PackageManager.NameNotFoundException e) {
                info = null;
            }

            if (info == null) ((ToolbarActivity)getParent()).closeChildActivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mRequestPause = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Sets mDone and wakes the poller so its thread ends promptly instead of after its next
        // wait.
        stopRequestProcessing();
    }

    @Override
    public void onNewIntent(Intent a_NewIntent) {
        // Refreshes every field and re-queries the size for the new item; the poller picks up the
        // new app id on its next pass.
        fillView(a_NewIntent);
    }


    public void updateAppSize(String a_PkgName, PackageStats a_Ps) {
        // Update display with actual size.
        long size = a_Ps.cacheSize + a_Ps.codeSize + a_Ps.dataSize;
        String tmp = Utils.getStringSize(this, size);
        mSizeView.setText(tmp);
        // The text is app_text1, the formatted size and app_text2 joined by spaces; otherwise the
        // field is cleared.
        if (mCanMove) {
            final StringBuffer buffer = new StringBuffer(300);
            buffer.append(getResources().getText(R.string.app_text1)).append(" ").append(
                    tmp).append(" ").append(getResources().getText(R.string.app_text2));

            mTextView.setText(buffer.toString());
        } else {
            mTextView.setText("");
        }
    }

    private void fillView(Intent a_NewIntent) {

        // Placeholders until the poller's first updateUi overwrites them.
        mStatusView.setText("-");
        mCpuView.setText("-");
        mMemoryView.setText("-");
        mTextView.setText("");

        mCanMove = false;

        // The intent must carry a parcelable item under PARAM_APP_ITEM, because the lines below
        // dereference it directly.
        mApp = a_NewIntent.getParcelableExtra(PARAM_APP_ITEM);

        mPackageNameView.setText(mApp.appId);
        mTitleView.setText(mApp.appName);

        mVersionView.setText(getResources().getString(R.string.version) + " " + mApp.appVersion);
        mIconView.setImageBitmap(AppCommander.getIconAndName(this, mApp.eventId, null));
        mFavoriteView.setChecked(mApp.favorite);

        try {
            ApplicationInfo ai = mPm.getApplicationInfo(mApp.appId, 0);
            if (ai != null) {
               // A clear FLAG_EXTERNAL_STORAGE bit means internal storage; only then can mCanMove
               // become true, and only if the item's flags have FLAG_LOCATION_AUTO set.
               if ((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 0) {
                  mInstallView.setText(R.string.app_title_install_memory);
                  if ((mApp.flags & AppCommander.Applications.FLAG_LOCATION_AUTO) > 0) {
                      mCanMove = true;
                  }
               } else {
                    mInstallView.setText(R.string.app_title_install_sdcard);
               }
            }
        } catch (Exception e) {
            // Any lookup failure is only logged: the install text is left as it was and mCanMove
            // stays false.
            Log.w("APPDIUNE", "AppPadActivity - Invalid package name", e);
        }

        // Get Size information for this package
        querySizeInfo(mApp.appId);
    }

    @Override
    public void onClick(View a_View) {
        switch (a_View.getId()) {
        case R.id.pad_app_icon:
            // Start activity to launch application.
            Utils.launchApp(this, mApp.appId, mApp.packageName, mApp.className);
            break;
        case R.id.pad_favorite_icon:
            favorite();
            break;
        case R.id.pad_btn_rate:
            Utils.market(this, mApp.appId);
            break;
        case R.id.pad_btn_uninstall:
            mUnInstall = true;
            Utils.uninstall(this, mApp.appId, -1);
            break;
        case R.id.pad_btn_share:
            Utils.share(this, mApp.appId);
            break;
        case R.id.pad_btn_details:
            Utils.details(this, mApp.appId);
            break;
        case R.id.pad_btn_launch:
            Utils.launchApp(this, mApp.appId, mApp.packageName, mApp.className);
            break;
        case R.id.pad_btn_backup:
            backupToSd();
            break;
        }
    }

    /**
     * Stops silently if the package is no longer installed, skips the backup when an archive for
     * this exact versionCode already exists, and otherwise backs up; each outcome picks a prefix
     * and suffix string for the toast around the app name.
     */
    private void backupToSd() {
        PackageManager manager = getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = manager.getPackageInfo(mApp.appId, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        int res1;
        int res2;
        if (AppCommander.isArchived(this, mApp.appId, packageInfo.versionCode)) {
            res1 = R.string.app_already_backuped1;
            res2 = R.string.app_already_backuped2;
        } else {
            if (Utils.backupToSd(this, mApp.eventId, mApp.appId, packageInfo)) {
                res1 = R.string.app_backuped1;
                res2 = R.string.app_backuped2;
            } else {
                res1 = R.string.app_backup_failed1;
                res2 = R.string.app_backup_failed2;
            }
        }

        Toast.makeText(this, getResources().getString(res1) + " "
                + AppCommander.getApplicationName(this, mApp.appId) + " "
                + getResources().getString(res2), Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Flips the flag and the checkmark at once, then posts the stored update so it runs after the
     * click handling returns.
     */
    private void favorite() {
        if (mApp.favorite) {
            mApp.favorite = false;
        } else {
            mApp.favorite = true;
        }

        mFavoriteView.setChecked(mApp.favorite);

        mUiHandler.post(mUpdateFavorite);
    }

    private void updateFavorite() {
        AppCommander.setApplicationFavorite(this, mApp.eventId, mApp.favorite, true);
        // Only a change to favorite is published; clearing it is stored but not published.
        if (mApp.favorite) PublishManager.publish(this, PublishManager.TYPE_APP_FAVORITE, mApp.appId);
    }

    /**
     * A latch of one, released either by onGetStatsCompleted or directly by getPackageSizeInfo
     * when no callback can come. The display update arrives later as a handler message, processed
     * after this method returns.
     */
    private void querySizeInfo(String a_AppId) {
        CountDownLatch count = new CountDownLatch(1);

        mSizeObserver.invokeGetSize(a_AppId, count);
        try {
            count.await();
        } catch (InterruptedException e) {
            Log.i(TAG, "Failed computing size for pkg : " + a_AppId);
        }
    }


    private final Runnable mUpdateUi = new Runnable() {
        public void run() {
            updateUi();
        }
    };

    private final Runnable mUpdateFavorite = new Runnable() {
        public void run() {
            updateFavorite();
        }
    };

    /**
     * Binder stub that receives size results; it keeps the latch of the latest invokeGetSize, so a
     * second query overwrites the first one's latch.
     */
    class SizeObserver extends IPackageStatsObserver.Stub {
        private int mMsgId;

        private CountDownLatch mCount;

        SizeObserver(int a_MsgId) {
            mMsgId = a_MsgId;
        }

        public void invokeGetSize(String a_PackageName, CountDownLatch a_Count) {
            mCount = a_Count;
            getPackageSizeInfo(a_PackageName);
        }

        /**
         * Looks up the package manager's size method by reflection and uses the first public
         * method with that name taking (package name, observer), not the variant that also takes
         * a user id. If no method is found, or the call throws, the latch is counted down here so
         * the waiting caller is released.
         */
        private void getPackageSizeInfo(String a_PackageName) {
            try {
                // getMethods lists only public methods, including inherited ones, of the runtime
                // class.
                Method[] methods = mPm.getClass().getMethods();
                Method getSizeInfo = null;
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals("getPackageSizeInfo")
                            && methods[i].getParameterTypes().length == 2) {
                        getSizeInfo = methods[i];
                        break;
                    }
                }
                if (getSizeInfo != null) {
                    getSizeInfo.setAccessible(true);
                    getSizeInfo.invoke(mPm, a_PackageName, this);
                } else {
                    // No callback will come, release the waiting caller.
                    mCount.countDown();
                }
            } catch (Exception e) {
                // No callback will come, release the waiting caller.
                mCount.countDown();
            }
        }

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean pSucceeded) {
            Bundle data = new Bundle();
            // A null stats object yields a null name, which handleMessage drops.
            data.putString(ATTR_PKG_NAME, pStats != null ? pStats.packageName : null);
            if (pSucceeded && (pStats != null)) {
                data.putParcelable(ATTR_APP_PKG_STATS, pStats);
            } else {
                Log.w("APPDIUNE", "AppPadActivity - Invalid package stats from PackageManager");
            }
            // The bundle is also attached with setData because handleMessage reads it through
            // getData.
            Message msg = mHandler.obtainMessage(mMsgId, data);
            msg.setData(data);
            mHandler.sendMessage(msg);

            // Counted down after sending, so the message is already queued when the waiting caller
            // resumes.
            mCount.countDown();
        }
    }

    /**
     * Finds the first running process whose name equals the app id exactly; for a package named
     * com.example.app, a process named com.example.app:remote does not match. Leaves mProcessInfos
     * null when nothing matches.
     */
    private void setProcessInfos(String a_AppName) {
        List<ActivityManager.RunningAppProcessInfo> runningTasks = mActivityManager
                .getRunningAppProcesses();

        mProcessInfos = null;

        for (ActivityManager.RunningAppProcessInfo task : runningTasks) {
            if (task.processName.equals(a_AppName)) {
                mProcessInfos = new ProcessInfos(a_AppName, task.pid, task.importance);
                break;
            }
        }
    }

    public void startRequestProcessing() {
        // When OsFactory.isOs15_16() returns true no poller starts, so the status, CPU and memory
        // fields keep the placeholders set by fillView.
        if (!mDone && !OsFactory.isOs15_16()) {
            Thread processingThread = new Thread(this);
            processingThread.setPriority(Thread.MIN_PRIORITY);
            processingThread.start();
        }
    }

    /**
     * Setting mDone before notifying ensures the woken thread sees it and exits.
     */
    public void stopRequestProcessing() {
        mDone = true;
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    /**
     * Same effect as onPause: the poller keeps looping and waiting but skips process lookups until
     * the flag is cleared.
     */
    public void pauseRequestProcessing() {
        mRequestPause = true;
    }

    public void updateUi() {
        // Read once: the polling thread may reset the field to null at any time.
        final ProcessInfos processInfos = mProcessInfos;
        if (processInfos != null) {
            mStatusView.setText(R.string.app_running);

            mCpuView.setText(processInfos.Cpu);
            mMemoryView.setText(Utils.getStringSize(this, processInfos.TotalMemory));

            mCpuView.setVisibility(View.VISIBLE);
            mCpuTitleView.setVisibility(View.VISIBLE);
            mMemoryView.setVisibility(View.VISIBLE);
            mMemoryTitleView.setVisibility(View.VISIBLE);
        } else {
            mStatusView.setText(R.string.app_not_running);

            mCpuView.setVisibility(View.INVISIBLE);
            mCpuTitleView.setVisibility(View.INVISIBLE);
            mMemoryView.setVisibility(View.INVISIBLE);
            mMemoryTitleView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void run() {
        // Each pass refreshes unless paused, then waits up to 1000 ms or until
        // stopRequestProcessing notifies the lock.
        while (!mDone) {
            if (!mRequestPause) {
                setProcessInfos(mApp.appId);

                if (mProcessInfos != null) {
                    // Only a found process gets its figures refreshed by the viewer.
                    mProcessViewer.refresh(mProcessInfos);
                }

                // Checked again because a pause or stop may have happened during the refresh; in
                // that case no UI update is posted.
                if (!mDone && !mRequestPause) mUiHandler.post(mUpdateUi);
            }
            synchronized (mLock) {
                try {
                    mLock.wait(1000);
                } catch (java.lang.InterruptedException ie) {
                    // ignore it.
                }
            }
        }
    }

}
