/*
 * Holds two settings, the default page index and whether the notification is on, read from a
 * private shared-preferences file. Changes stay in memory until save writes them back. When a key
 * is missing, the defaults are page 0 and notification on. Static helpers post or cancel an
 * ongoing notification that opens MainActivity.
 */
package com.obbetia.appkik.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obbetia.appkik.R;

public class SettingsPreferences {
    private static final String TAG = "SettingsPreferences - ";

    private static final String NAME = "settings.preferences";

    private int mDefaultPage;
    private boolean mNotification;

    public SettingsPreferences(Context a_Context) {
        SharedPreferences preferences = a_Context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        refresh(preferences);
    }

    /**
     * Reloads both fields from the given preferences and replaces any unsaved in-memory changes.
     */
    public void refresh(SharedPreferences a_Preferences) {
        mDefaultPage = a_Preferences.getInt("page", 0);
        mNotification = a_Preferences.getBoolean("notification", true);
    }

    public int getDefaultPage() {
        return mDefaultPage;
    }

    public void setDefaultPage(int a_DefaultPage) {
        mDefaultPage = a_DefaultPage;
    }

    public void notification(boolean a_Notification) {
        mNotification = a_Notification;
    }

    public boolean notification() {
        return mNotification;
    }

    /**
     * Writes both fields together; commit blocks until the values are stored.
     */
    public void save(Context a_Context) {
        SharedPreferences preferences = a_Context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("page", mDefaultPage);
        editor.putBoolean("notification", mNotification);

        // Commit the edits!
        editor.commit();
    }

    /**
     * The notification id is the appkik_notification string resource id, and hideNotification
     * cancels the same notification with that id. Tapping it opens MainActivity.
     */
    public static void showNotification(Context a_Context) {
        Intent i = new Intent(a_Context, MainActivity.class);
        
        CharSequence text = a_Context.getText(R.string.appkik_notification_title);
        PendingIntent contentIntent = PendingIntent.getActivity(a_Context, 0, i, 0);
        Notification notification = new Notification(R.drawable.status_notification_icon, text, System.currentTimeMillis());
        notification.defaults |= Notification.FLAG_NO_CLEAR;
        // FLAG_NO_CLEAR stops the clear-all action from removing the notification, so only
        // hideNotification removes it.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.setLatestEventInfo(a_Context, text, a_Context.getString(R.string.appkik_notification), contentIntent);
        NotificationManager notificationManager = (NotificationManager) a_Context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(R.string.appkik_notification, notification);
    }

    public static void hideNotification(Context a_Context) {
        NotificationManager notificationManager = (NotificationManager) a_Context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(R.string.appkik_notification);
    }
}
