/*
 * Listens for the device storage low and storage OK broadcasts. On low storage it hides the app's
 * usual notification when that preference is on, then posts a memory warning that opens
 * MainActivity. On storage OK it cancels the warning and shows the usual notification again, under
 * the same preference.
 */
package com.obbetia.appkik;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.tools.os.OsFactory;
import com.obbetia.appkik.ui.MainActivity;
import com.obbetia.appkik.ui.SettingsPreferences;

public class StorageLowObserver extends BroadcastReceiver {
    @SuppressWarnings("unused")
    private static final String TAG = "StorageLowObserver - ";

    @Override
    public void onReceive(Context a_Context, Intent a_Intent) {
        if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(a_Intent.getAction())) {
            showNotification(a_Context);
        } else if (Intent.ACTION_DEVICE_STORAGE_OK.equals(a_Intent.getAction())) {
            hideNotification(a_Context);
        }
    }

    public void showNotification(Context a_Context) {
        SettingsPreferences lSettingsPreferences = new SettingsPreferences(a_Context);
        // The usual notification is removed only when the preference has it shown, which matches
        // the restore in hideNotification.
        if (lSettingsPreferences.notification()) {
            SettingsPreferences.hideNotification(a_Context);
        }

        int l_Title;
        int l_Message;
        // The SD card wording is used only when both checks pass; otherwise the text without the
        // SD card is used.
        if (OsFactory.isOs22_Sup() && AppCommander.hasAppsToMoveOnSdcard(a_Context)) {
            l_Title = R.string.on_low_memory_title;
            l_Message = R.string.on_low_memory;
        } else {
            l_Title = R.string.on_low_memory_title_without_sdcard;
            l_Message = R.string.on_low_memory_without_sdcard;
        }

        CharSequence lMsg = a_Context.getText(l_Title);
        // Opens MainActivity with ACTION_RUN, the data refresh and the low memory extra set to
        // true, in a new task.
        PendingIntent lContentIntent = PendingIntent.getActivity(a_Context, 0,
                new Intent(Intent.ACTION_RUN,
                        Uri.parse("refresh"),
                        a_Context, MainActivity.class).putExtra("com.obbetia.appkik.param_low_memory", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                0);

        Notification lNotification = new Notification(
                R.drawable.status_notification_memory_icon, lMsg,
                System.currentTimeMillis());
        lNotification.defaults |= Notification.FLAG_NO_CLEAR;
        // FLAG_NO_CLEAR keeps the warning through a clear-all until the storage OK broadcast
        // cancels it.
        lNotification.flags |= Notification.FLAG_NO_CLEAR;
        lNotification.setLatestEventInfo(a_Context, lMsg,
                a_Context.getString(l_Message), lContentIntent);

        ((NotificationManager) a_Context.
                getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(R.string.on_low_memory, lNotification);
    }

    /**
     * Cancels under the same id, R.string.on_low_memory, that showNotification posts under.
     */
    private void hideNotification(Context a_Context) {
        ((NotificationManager) a_Context.
                getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(R.string.on_low_memory);

        SettingsPreferences lSettingsPreferences = new SettingsPreferences(a_Context);
        if (lSettingsPreferences.notification()) {
            SettingsPreferences.showNotification(a_Context);
        }
    }
}
