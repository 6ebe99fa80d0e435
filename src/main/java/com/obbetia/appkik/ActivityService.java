/*
 * Keeps the device watchers running in the background. onCreate builds the EventsManager, a single
 * low-priority worker thread and a receiver for the storage low and storage ok broadcasts. Each
 * onStartCommand queues one refresh on that worker. onDestroy unregisters the receiver, stops the
 * worker and closes the manager.
 */
package com.obbetia.appkik;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.obbetia.appkik.tools.LowPriorityThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background service. It owns the only EventsManager, whose sources watch the device while the
 * service lives, and refreshes them on each start. It also watches for low storage.
 */
public class ActivityService extends Service {
    @SuppressWarnings("unused")
    private static final String TAG = "ActivityService - ";

    private EventsManager mEventsManager;
    private StorageLowObserver mStorageLowObserver;
    /**
     * One worker, so refreshes never overlap: each start queues one more.
     */
    ExecutorService mExecutor;

    private final Runnable mRefresh = new Runnable() {
        public void run() {
            mEventsManager.refresh();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Built on the main thread: the sources' observers need its looper.
        mEventsManager = new EventsManager(this);
        mExecutor = Executors.newSingleThreadExecutor(new LowPriorityThreadFactory());

        mStorageLowObserver = new StorageLowObserver();
        IntentFilter l_Filter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
        l_Filter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
        // Both storage actions go to the one StorageLowObserver, which stays registered until
        // onDestroy.
        registerReceiver(mStorageLowObserver, l_Filter);
    }

    @Override
    public int onStartCommand(Intent a_Intent, int a_Flags, int a_StartId) {
        // The refresh is queued, not run here: onStartCommand runs on the main thread, and the
        // refresh runs on the worker after any earlier one.
        mExecutor.execute(mRefresh);
        // Kept running, so the observers go on watching.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mStorageLowObserver);
        mExecutor.shutdown();
        mEventsManager.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent a_Intent) {
        // The service is only started, never bound, so no interface is returned.
        return null;
    }
}
