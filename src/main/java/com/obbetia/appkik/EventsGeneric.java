/*
 * Base for an event source that refreshes its data and keeps its last refresh date in per-type
 * settings through AppCommander. startRefresh runs the subclass refresh one pass at a time, then
 * stores the date. Subclasses can add their own fields through the loadSettings and saveSettings
 * hooks. The inner ChangeObserver waits after a content change, merges changes that arrive close
 * together, and then calls startRefresh from a background thread.
 */
package com.obbetia.appkik;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.text.format.DateUtils;

import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.provider.TSettings;

public abstract class EventsGeneric {
    @SuppressWarnings("unused")
    private static final String TAG = "EventsGeneric - ";

    /**
     * True while startRefresh is inside refresh; a second call during that time returns 0 at once.
     */
    protected boolean mProcessing;
    /**
     * Set once a refresh pass finishes; until then ChangeObserver ignores every content change.
     */
    protected boolean mNotification;
    protected EventsManager mEventsManager;
    /**
     * Stored settings are loaded only when this is above 0.
     */
    protected long mEventType;
    protected long mLastRefreshDate;
    protected IEventsProgress mEventsProgress;

    protected static final long REFRESH_DELAY_AFTER_NOTIFICATION = DateUtils.SECOND_IN_MILLIS * 10;

    public EventsGeneric(Context a_Context, EventsManager a_EventsManager, long a_EventType) {
        mEventsManager = a_EventsManager;
        mEventType = a_EventType;

        if (mEventType > 0) {
            loadLastRefresh(a_Context);
        }
    }

    public int startRefresh(Context a_Context, boolean a_GetLocation) {
        long newRefreshDate = 0L;
        int result = 0;

        if (!mProcessing) {
            if (setLastRefreshDate()) {
                // The date is taken before refresh runs, so the stored date marks the start of
                // this pass, not its end.
                newRefreshDate = System.currentTimeMillis();
            }

            mProcessing = true;
            try {
                result = refresh(a_Context, a_GetLocation);
            } catch (RuntimeException e) {
                // A failed refresh saves no date, and the next call refreshes again.
                mProcessing = false;
                throw e;
            }

            // When setLastRefreshDate is false the loaded date is kept, but the settings are still
            // saved, so saveSettings can still store subclass fields.
            if (setLastRefreshDate()) {
                mLastRefreshDate = newRefreshDate;
            }

            saveLastRefresh(a_Context);

            mNotification = true;

            mProcessing = false;
        }

        return result;
    }

    /**
     * A subclass returns false so that a pass leaves mLastRefreshDate unchanged.
     */
    protected boolean setLastRefreshDate() {
        return true;
    }

    protected abstract int refresh(Context a_Context, boolean a_GetLocation);

    public abstract void registerObserver(Context a_Context);
    public abstract void unregisterObserver(Context a_Context);

    protected void loadLastRefresh(Context a_Context) {
        if (mEventType > 0) {
            TSettings lSettings = AppCommander.loadSettings(a_Context, mEventType);
            if (lSettings == null) {
                // With no stored settings, the date is set a fixed offset in the past and
                // loadSettings is not called.
                mLastRefreshDate = System.currentTimeMillis() - 889032704L;
            } else {
                mLastRefreshDate = lSettings.LastRefresh;
                loadSettings(lSettings);
            }
        }
    }

    protected void loadSettings(TSettings a_Settings) {
    }

    protected void saveLastRefresh(Context a_Context) {
        TSettings lSettings = new TSettings(mEventType);
        saveSettings(lSettings);
        // LastRefresh is set after the hook, so any value saveSettings writes to it is
        // overwritten.
        lSettings.LastRefresh = mLastRefreshDate;
        AppCommander.saveSettings(a_Context, lSettings);
    }

    protected void saveSettings(TSettings a_Settings) {
    }

    public void setProgress(IEventsProgress a_EventsProgress) {
        mEventsProgress = a_EventsProgress;
    }

    protected class ChangeObserver extends ContentObserver implements Runnable {

        private Context mContext;
        private long mLastEvent;
        private int mCptEvent;
        private boolean mWaiting;
        private boolean mCancelEvent;
        private Thread mThread;

        public ChangeObserver(Context a_Context) {
            // new Handler() binds to the looper of the constructing thread, so onChange is
            // delivered on that thread.
            super(new Handler());
            mContext = a_Context;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (mNotification) {
                launchWithDelay();
            }
        }

        private void launchWithDelay() {
            mCancelEvent = false;

            if (mWaiting) {
                // On vient essayer de relancer l'evenement alors
                // qu'il en a deja un en attente
                long lCurrentDate = System.currentTimeMillis();
                // On ajuste la date de cet evenement par rapport
                // a la nouvelle
                // S'il s'approche trop, on preferera le dernier
                if (mLastEvent + mCptEvent * REFRESH_DELAY_AFTER_NOTIFICATION
                        - lCurrentDate < DateUtils.SECOND_IN_MILLIS * 5) {
                    // Example: a change at 0 s plans a refresh at 10 s; another change at 7 s
                    // finds 3 s left, which is under 5 s, so mCptEvent becomes 2 and the refresh
                    // moves to about 20 s. A change with 5 s or more left does nothing.
                    mCptEvent++;
                }
            } else {
                mLastEvent = System.currentTimeMillis();
                mCptEvent = 1;
                mWaiting = true;

                mThread = new Thread(this);
                mThread.setPriority(Thread.MIN_PRIORITY);
                mThread.start();
            }
        }

        public void run() {
            // This is the long running job to be done on a separate thread.

            while (!mCancelEvent && mCptEvent > 0) {
                try {
                    Thread.sleep(REFRESH_DELAY_AFTER_NOTIFICATION);
                } catch (Exception e) {
                }

                mCptEvent--;
            }

            // State is cleared before startRefresh, so a change that arrives during the refresh
            // starts a new waiting thread.
            mCptEvent = 0;
            mLastEvent = 0;
            mWaiting = false;
            mThread = null;

            if (!mCancelEvent) {
                startRefresh(mContext, true);
            }

            mCancelEvent = false;
        }
    }
}
