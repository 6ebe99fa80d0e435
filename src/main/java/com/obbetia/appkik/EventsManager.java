/*
 * Owns the event sources, here a single EventsApplication, registers their content observers on
 * creation and removes them in close. refresh runs startRefresh on each source, one pass at a
 * time. When no first-use marker is stored, it also attaches itself as their progress listener,
 * saves the marker afterwards and imports an older backup. The progress callbacks drive a status
 * bar progress notification and broadcast the ACTION_ constants with value, max and appid extras.
 */
package com.obbetia.appkik;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.provider.TSettings;
import com.obbetia.appkik.tools.Utils;
import com.obbetia.appkik.ui.FirstUseActivity;
import com.obbetia.appkik.ui.MainActivity;
import com.obbetia.util.android.FileLogger;
import com.obbetia.widget.MyNotificationProgressBar;

public class EventsManager implements IEventsProgress {
    private static final String TAG = "EventsManager - ";

    public static final String ACTION_STARTING = "com.obbetia.eventflow.STARTING";
    public static final String ACTION_REFRESHING = "com.obbetia.eventflow.REFRESH_STATE";
    public static final String ACTION_END_FIRST_USE = "com.obbetia.eventflow.END_FIRST_USE";
    public static final String ACTION_END_REFRESH = "com.obbetia.eventflow.END_REFRESH";

    private NotificationManager mNotificationManager;
    private Context mContext;
    private MyNotificationProgressBar mNotificationProgressBar;
    /**
     * Total from the last START, sent as max in every later broadcast.
     */
    private int mAppCount;

    private EventsGeneric mEventsItems[];

    private boolean mRefreshing;
    /**
     * Counts skipped NEXT steps. It is not reset on START, so the parity carries over from one
     * scan to the next.
     */
    private int mSend;

    public EventsManager(Context a_Context) {
        super();

        mContext = a_Context;

        // Sent without value or max extras, unlike the broadcast sent on START.
        mContext.sendBroadcast(new Intent(ACTION_STARTING));

        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        mEventsItems = new EventsGeneric[1];
        mEventsItems[0] = new EventsApplication(a_Context, this);

        int l_Size = mEventsItems.length;
        for (int l_Cpt = 0; l_Cpt < l_Size; l_Cpt++) {
            // A source that fails is logged, and the others are still registered.
            try {
                mEventsItems[l_Cpt].registerObserver(mContext);
            } catch (Exception e) {
                Log.e("APPDIUNE", TAG + "cannot register observer on " + mEventsItems[l_Cpt].getClass().toString());
                FileLogger.error("APPDIUNE", TAG + "cannot register observer on " + mEventsItems[l_Cpt].getClass().toString());
            }
        }
    }

    public void close() {
        int l_Size = mEventsItems.length;
        for (int l_Cpt = 0; l_Cpt < l_Size; l_Cpt++) {
            mEventsItems[l_Cpt].unregisterObserver(mContext);
        }
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    public void refresh() {
        // Guards against re-entry: a nested call while the sources refresh returns without doing
        // anything.
        if (!mRefreshing) {
            mRefreshing = true;

            // Settings of type TYPE_FIRST_USE mark that the first use has already been done
            TSettings lSettings = AppCommander.loadSettings(mContext, TSettings.TYPE_FIRST_USE);
            // A missing marker means first use; only then do the sources report progress to this
            // manager.
            boolean l_FirstUse = lSettings == null;

            int l_Size = mEventsItems.length;
            for (int l_Cpt = 0; l_Cpt < l_Size; l_Cpt++) {
                if (l_FirstUse) {
                    mEventsItems[l_Cpt].setProgress(this);
                } else {
                    mEventsItems[l_Cpt].setProgress(null);
                }

                try {
                    // Passes false for location, while ChangeObserver passes true. A thrown
                    // exception is logged and the loop moves on to the next source.
                    mEventsItems[l_Cpt].startRefresh(mContext, false);
                } catch (Exception e) {
                    Log.e("APPDIUNE", TAG + "cannot refresh " + mEventsItems[l_Cpt].getClass().toString(), e);
                    FileLogger.error("APPDIUNE", TAG + "cannot refresh " + mEventsItems[l_Cpt].getClass().toString());
                }
            }

            mRefreshing = false;

            if (l_FirstUse) {
                // The marker is saved after all sources have run, even if some failed, so the next
                // refresh is not a first use.
                lSettings = new TSettings(TSettings.TYPE_FIRST_USE);
                AppCommander.saveSettings(mContext, lSettings);

                Utils.importOldBackup(mContext);
            }
        }
    }

    @Override
    public void onProgress(int a_What, int a_iParam, long a_lParam) {
        // Built on every call; END replaces it with one that opens MainActivity.
        PendingIntent lContentIntent = PendingIntent.getActivity(mContext, 0,
                new Intent(mContext, FirstUseActivity.class), 0);

        switch (a_What) {
            case START: {
                // For START, a_iParam is the number of items to scan.
                mAppCount = a_iParam;
                showProgressNotification(lContentIntent, mAppCount);
                mContext.sendBroadcast(new Intent(ACTION_STARTING)
                        .putExtra("value", 0).putExtra("max", mAppCount));
                break;
            }
            case NEXT: {
                // Only every second step is reported
                if (mSend < 1) {
                    // Example: with mSend at 0, steps 1, 2, 3 and 4 report only 2 and 4.
                    mSend++;
                    break;
                }
                mSend = 0;
                // For NEXT, a_iParam is the current position and a_lParam is sent as appid. START
                // must come first, because the progress bar is created there.
                updateProgressNotification(a_iParam);
                mContext.sendBroadcast(new Intent(ACTION_REFRESHING)
                        .putExtra("value", a_iParam)
                        .putExtra("max", mAppCount)
                        .putExtra("appid", a_lParam));
                break;
            }
            case END: {
                lContentIntent = PendingIntent.getActivity(mContext, 0,
                        new Intent(mContext, MainActivity.class), 0);
                // Uses the same id as the progress notification, so the completion message
                // replaces it.
                showNotification(lContentIntent,
                        mContext.getString(R.string.scanning_complete));
                mContext.sendBroadcast(new Intent(ACTION_END_FIRST_USE).putExtra("max", mAppCount));
                break;
            }
        }
    }

    public void showNotification(PendingIntent a_ContentIntent,
                                 CharSequence a_Msg) {
        Notification lNotification = new Notification(
                R.drawable.status_notification_icon, a_Msg,
                System.currentTimeMillis());
        lNotification.setLatestEventInfo(mContext, mContext.getText(R.string.status_first_use),
                a_Msg, a_ContentIntent);

        mNotificationManager.notify(R.string.status_first_use, lNotification);
    }

    public void showProgressNotification(PendingIntent a_ContentIntent, int total) {
        CharSequence lMsg = mContext.getText(R.string.scanning_app);
        if (mNotificationProgressBar == null) {
            mNotificationProgressBar = new MyNotificationProgressBar(
                    R.drawable.status_notification_icon, lMsg,
                    System.currentTimeMillis());
        } else {
            // A reused bar only gets a new time stamp, so one object serves every scan.
            mNotificationProgressBar.when = System.currentTimeMillis();
        }
        mNotificationProgressBar.setLatestEventInfo(mContext,
                mContext.getText(R.string.status_first_use),
                lMsg, a_ContentIntent);
        mNotificationProgressBar.setTotal(total);

        mNotificationManager.notify(R.string.status_first_use,
                mNotificationProgressBar);
    }

    private void updateProgressNotification(int a_Pos) {
        // showProgressNotification must have run first, or the bar is still null.
        mNotificationProgressBar.setProgression(a_Pos);
        mNotificationManager.notify(R.string.status_first_use,
                mNotificationProgressBar);
    }
}
