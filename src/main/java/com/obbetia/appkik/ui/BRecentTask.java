/*
 * Merges the system's recent tasks with a saved list of package names to yield up to twenty
 * recently used apps, leaving out launcher entries and this app itself. Construction starts a
 * thread that loads the saved list, and close() starts another that waits for that load and then
 * writes the merged list back. makeQuery does the same merge to build an SQL IN(...) clause, fills
 * the caller's array and count, and also blocks until the load is done. mLock guards mLoadStarted
 * and mLoaded and carries the notify that releases waiters.
 */
package com.obbetia.appkik.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps a list of recently used package names, persisted one per line in recent.dat. The same
 * Runnable loads on its first run and saves on later runs, chosen by mLoadStarted.
 */
public class BRecentTask implements Runnable {

    private static final String TAG = "BRecentTask - ";
    
    private static final String FILE_NAME = "recent.dat";
    /**
     * Caps both the system query and the merged list, and sizes the working array in save.
     */
    private static final int MAX_RECENT_TASKS = 20;
    
    private final PackageManager mPackageManager;
    private final ActivityManager mActivityManager;

    /**
     * Saved package names in file order, filled only by load() and read by save() and makeQuery().
     */
    private final LinkedList<String> mAppIds = new LinkedList<String>();
    private Context mContext;
    private final String mPackageName;
    private boolean mLoaded;
    private boolean mLoadStarted;
    private final Object mLock = new Object();

    public BRecentTask(Context a_Context) {
        mContext = a_Context;

        mPackageName = mContext.getPackageName();
        mPackageManager = mContext.getPackageManager();
        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        // The load runs off the calling thread; callers that need the list block in run() or
        // makeQuery() until mLoaded is set.
        mLoaded = false;
        Thread loading = new Thread(this);
        loading.start();
    }
    
    /**
     * Starts a second run of this Runnable, which saves because the constructor's run already
     * claimed the load.
     */
    public void close() {
        Thread closing = new Thread(this);
        closing.start();
    }

    // First run loads the saved list, later runs save it
    public void run() {
        // Decided under mLock, so a close() before the load has finished saves after it instead
        // of loading again.
        boolean load;
        synchronized (mLock) {
            load = !mLoadStarted;
            mLoadStarted = true;
        }
        if (load) {
            load();
            synchronized (mLock) {
                mLoaded = true;
                mLock.notifyAll();
            }
        } else {
            // Holds the saving thread until the loader sets mLoaded and notifies, so save merges
            // the loaded list and not an empty one.
            synchronized (mLock) {
                try {
                    if (!mLoaded) {
                        mLock.wait();
                    }
                } catch (Exception ex) {
                }
            }
            save();
        }
    }

    private void load() {
        String appId = null;
        try {
            // Cleared first, so a missing or unreadable file (as on first use) leaves an empty
            // list and not stale entries.
            mAppIds.clear();
            FileInputStream fis = null;
            fis = mContext.openFileInput(FILE_NAME);

            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            do {
                appId = br.readLine();
                if (appId != null) {
                    mAppIds.add(appId);
                }
            } while (appId != null);
            fis.close();
        } catch (Exception ex) {
            // We don't care about any errors as it's just a cache.
        }
    }

    /**
     * Writes system recent tasks first, then saved names not yet written, one per line, replacing
     * the file.
     */
    public void save() {
        String tasks[] = new String[MAX_RECENT_TASKS];

        List<ActivityManager.RecentTaskInfo> recentTasks = mActivityManager.getRecentTasks(
                MAX_RECENT_TASKS, 0 /* flag */);

        int recentTasksLength = 0;
        PrintWriter pw = null;
        try {
            FileOutputStream fos = mContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);

            pw = new PrintWriter(fos);

            for (ActivityManager.RecentTaskInfo taskInfo : recentTasks) {
                Intent intent = taskInfo.baseIntent;

                // Only launcher-style tasks count: MAIN action, not the home screen, resolvable to
                // an activity and not this app.
                if (Intent.ACTION_MAIN.equals(intent.getAction())
                        && !intent.hasCategory(Intent.CATEGORY_HOME)) {
                    ResolveInfo info = mPackageManager.resolveActivity(intent, 0);
                    if (info == null) {
                        continue;
                    }

                    if (!info.activityInfo.packageName.equals(mPackageName)) {
                        tasks[recentTasksLength] = info.activityInfo.packageName;

                        pw.println(tasks[recentTasksLength]);

                        recentTasksLength++;
                    }
                }
            }

            // Saved names fill the remaining slots: with 15 written from recent tasks and 10 saved
            // names of which 3 repeat, 5 of the 7 new names are added to reach 20 and the last 2
            // are dropped.
            for (String appId : mAppIds) {
                if (recentTasksLength >= MAX_RECENT_TASKS) {
                    break;
                }

                if (!isTaskExist(tasks, recentTasksLength, appId)) {
                    tasks[recentTasksLength] = appId;
                    pw.println(tasks[recentTasksLength]);
                    recentTasksLength++;
                }
            }

            pw.flush();
            pw.close();
        } catch (Exception ex) {
            Log.e("APPDIUNE", "BRecentTask - save", ex);
        }
    }

    /**
     * Linear scan over only the first a_RecentTasksCount slots; the slots after them are still
     * unfilled.
     */
    private boolean isTaskExist(String a_RecentTasks[], int a_RecentTasksCount, String a_Task) {
        boolean exist = false;
        
        for (int i = 0; i < a_RecentTasksCount; i++) {
            if (a_RecentTasks[i].equals(a_Task)) {
                exist = true;
                break;
            }
        }
        
        return exist;
    }
    
    /**
     * a_RecentTasks must hold at least MAX_RECENT_TASKS entries; the count written is returned in
     * a_RecentTasksCount[0]. The result begins with a space, e.g. " IN('a','b')", or " IN()" when
     * nothing qualifies.
     */
    public String makeQuery(String a_RecentTasks[], int[] a_RecentTasksCount) {
        List<ActivityManager.RecentTaskInfo> recentTasks = mActivityManager.getRecentTasks(
                MAX_RECENT_TASKS, 0 /* flag */);

        int recentTasksLength = 0;
        StringBuilder params = new StringBuilder(1024);
        boolean firstParam = true;

        params.append(" IN(");
        for (ActivityManager.RecentTaskInfo taskInfo : recentTasks) {
            Intent intent = taskInfo.baseIntent;

            if (Intent.ACTION_MAIN.equals(intent.getAction())
                    && !intent.hasCategory(Intent.CATEGORY_HOME)) {
                ResolveInfo info = mPackageManager.resolveActivity(intent, 0);
                if (info == null) {
                    continue;
                }

                if (!info.activityInfo.packageName.equals(mPackageName)) {
                    if (firstParam) {
                        firstParam = false;
                    } else {
                        params.append(",");
                    }
                    a_RecentTasks[recentTasksLength++] = info.activityInfo.packageName;
                    params.append("'");
                    // Doubles single quotes so each name forms one SQL string literal, e.g. a'b
                    // becomes 'a''b'.
                    params.append(info.activityInfo.packageName.replace("'", "''"));
                    params.append("'");
                }
            }
        }

        // Waits for the load only after the system scan, so the scan can overlap the file read.
        synchronized (mLock) {
            try {
                if (!mLoaded) {
                    mLock.wait();
                }
            } catch (Exception ex) {
            }
        }

        for (String appId : mAppIds) {
            if (recentTasksLength >= MAX_RECENT_TASKS) {
                break;
            }

            if (!isTaskExist(a_RecentTasks, recentTasksLength, appId)) {
                if (firstParam) {
                    firstParam = false;
                } else {
                    params.append(",");
                }
                a_RecentTasks[recentTasksLength++] = appId;
                params.append("'");
                params.append(appId.replace("'", "''"));
                params.append("'");                
            }
        }

        params.append(")");
        a_RecentTasksCount[0] = recentTasksLength;

        return params.toString();
    }
}
