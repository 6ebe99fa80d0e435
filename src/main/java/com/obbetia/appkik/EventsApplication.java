/*
 * Mirrors the launchable packages into the applications table. registerObserver listens for
 * package broadcasts; each one clears the progress target and signals a ChangeObserver. refresh
 * wraps scan, which loads the existing rows into a map keyed by app id. It then writes one row per
 * package through writeApplication, taking each package's entry out of the map, and marks whatever
 * is left as removed. Installs and removals are passed to PublishManager only when mNotification
 * is set.
 */
package com.obbetia.appkik;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.obbetia.appkik.provider.AppCommander.Applications;
import com.obbetia.appkik.provider.TSettings;
import com.obbetia.appkik.widget.Utilities;
import com.obbetia.socialnetwork.PublishManager;
import com.obbetia.util.android.FileLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Source of the installed applications: one row per launchable package in the applications
 * table. The row of an uninstalled application stays, marked ACTION_REMOVED. Columns owned by
 * other code (favorite, launch count, last call, cell, backup version) are never written here.
 */
public class EventsApplication extends EventsGeneric {
    /**
     * This is only a prefix for log lines; the log tag itself is APPDIUNE.
     */
    private static final String TAG = "EventsApplication - ";

    /**
     * Columns of the rows as they stand before a scan, read by these indexes.
     */
    private static final String[] PROJECTION = new String[] {
        Applications._ID,
        Applications.APP_ID,
        Applications.VERSION_CODE,
        Applications.ACTION
    };

    private ChangeObserver mChangeObserver;
    /**
     * Non-null only while registered; unregisterObserver clears it, so a second call does nothing.
     */
    private BroadcastReceiver mPackageReceiver;

    public EventsApplication(Context a_Context, EventsManager a_EventsManager) {
        super(a_Context, a_EventsManager, TSettings.TYPE_APPLICATION);
    }

    /**
     * Installs, updates and removals of packages start a rescan, delayed by the ChangeObserver.
     */
    @Override
    public void registerObserver(Context a_Context) {
        mChangeObserver = new ChangeObserver(a_Context);
        mPackageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context a_Context, Intent a_Intent) {
                // A rescan for a change reports no progress, like the later starts.
                setProgress(null);
                mChangeObserver.onChange(false);
            }
        };

        IntentFilter l_Filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        l_Filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        l_Filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        l_Filter.addDataScheme("package");
        a_Context.registerReceiver(mPackageReceiver, l_Filter);
    }

    @Override
    public void unregisterObserver(Context a_Context) {
        if (mPackageReceiver != null) {
            a_Context.unregisterReceiver(mPackageReceiver);
            mPackageReceiver = null;
        }
    }

    /**
     * With a progress target it reports START with the number of applications, NEXT with the
     * position (1..total) and the row id of each one written, and always END.
     */
    @Override
    protected int refresh(Context a_Context, boolean a_GetLocation) {
        // Taken once, so a change of target during the scan cannot lose the END.
        IEventsProgress l_Progress = mEventsProgress;
        int l_Count = 0;

        try {
            // If scan throws, END is still sent with count 0, and the exception goes on to the
            // caller.
            l_Count = scan(a_Context, l_Progress);
        } finally {
            if (l_Progress != null) {
                l_Progress.onProgress(IEventsProgress.END, l_Count, 0L);
            }
        }

        // The result is the number of launchable packages found, not the number of rows changed.
        return l_Count;
    }

    private int scan(Context a_Context, IEventsProgress a_Progress) {
        PackageManager l_Pm = a_Context.getPackageManager();
        ContentResolver l_Resolver = a_Context.getContentResolver();

        // The rows as they stand: app id -> {row id, version code, action}
        HashMap<String, long[]> l_Rows = new HashMap<String, long[]>();
        // There is no selection, so every row is read, including rows already marked removed.
        Cursor l_Cursor = l_Resolver.query(Applications.CONTENT_URI, PROJECTION, null, null, null);
        if (l_Cursor != null) {
            while (l_Cursor.moveToNext()) {
                // The indexes follow PROJECTION: 0 is the row id, 1 the app id, 2 the version code
                // and 3 the action. If an app id appears twice, only the last row read is kept.
                l_Rows.put(l_Cursor.getString(1), new long[] {
                        l_Cursor.getLong(0), l_Cursor.getLong(2), l_Cursor.getLong(3)});
            }
            l_Cursor.close();
        }

        // One row per application: its first launcher activity stands for it.
        Intent l_MainIntent = new Intent(Intent.ACTION_MAIN, null);
        l_MainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Flags 0 returns every launcher activity of every package, which can be several per
        // package.
        List<ResolveInfo> l_Activities = l_Pm.queryIntentActivities(l_MainIntent, 0);
        // A LinkedHashMap keeps the order the package manager returned, so progress positions
        // follow that order.
        LinkedHashMap<String, ResolveInfo> l_Apps = new LinkedHashMap<String, ResolveInfo>();
        for (ResolveInfo l_Info : l_Activities) {
            // Only the first activity found is kept. For example, a package listing activities A
            // then B is stored with A.
            if (!l_Apps.containsKey(l_Info.activityInfo.packageName)) {
                l_Apps.put(l_Info.activityInfo.packageName, l_Info);
            }
        }

        // For example, 40 launcher activities from 35 packages give a total of 35.
        int l_Size = l_Apps.size();
        if (a_Progress != null) {
            a_Progress.onProgress(IEventsProgress.START, l_Size, 0L);
        }

        int l_Position = 0;
        for (ResolveInfo l_Info : l_Apps.values()) {
            l_Position++;
            // The id stays 0 when the write fails, so NEXT then reports row id 0.
            long l_Id = 0L;
            // An application that cannot be read is logged and the scan goes on.
            try {
                // remove takes the package out of l_Rows whether or not the write succeeds, so a
                // package that fails here is not later marked removed.
                l_Id = writeApplication(a_Context, l_Pm, l_Info,
                        l_Rows.remove(l_Info.activityInfo.packageName));
            } catch (Exception e) {
                Log.e("APPDIUNE", TAG + "cannot write " + l_Info.activityInfo.packageName, e);
                FileLogger.error("APPDIUNE", TAG + "cannot write " + l_Info.activityInfo.packageName);
            }
            if (a_Progress != null) {
                a_Progress.onProgress(IEventsProgress.NEXT, l_Position, l_Id);
            }
        }

        // The rows left belong to applications no longer installed.
        long l_Now = System.currentTimeMillis();
        // Rows already marked removed are left alone, so each removal is published once.
        for (Map.Entry<String, long[]> l_Entry : l_Rows.entrySet()) {
            long[] l_Row = l_Entry.getValue();
            if (l_Row[2] != Applications.ACTION_REMOVED) {
                ContentValues l_Values = new ContentValues(2);
                l_Values.put(Applications.ACTION, Applications.ACTION_REMOVED);
                l_Values.put(Applications.MODIFIED, l_Now);
                // Only ACTION and MODIFIED change; every other column of the row stays as it was.
                l_Resolver.update(Applications.getContentUri(l_Row[0], false), l_Values, null, null);
                publish(a_Context, PublishManager.TYPE_APP_REMOVED, l_Entry.getKey());
            }
        }

        // The updates above were silent: the lists requery once, here.
        l_Resolver.notifyChange(Applications.CONTENT_URI, null);

        return l_Size;
    }

    /**
     * Inserts or updates the row of one application and returns its id. a_Row is the row as it
     * stood, or null.
     */
    private long writeApplication(Context a_Context, PackageManager a_Pm, ResolveInfo a_Info,
                                  long[] a_Row) throws PackageManager.NameNotFoundException {
        ActivityInfo l_Activity = a_Info.activityInfo;
        // This throws NameNotFoundException if the package has gone since the query; scan catches
        // it and goes on.
        PackageInfo l_Package = a_Pm.getPackageInfo(l_Activity.packageName, 0);
        ApplicationInfo l_Application = l_Package.applicationInfo;

        ContentValues l_Values = new ContentValues(13);
        // APP_ID is the key scan matches existing rows on.
        l_Values.put(Applications.APP_ID, l_Package.packageName);
        l_Values.put(Applications.PACKAGE_NAME, l_Activity.packageName);
        l_Values.put(Applications.CLASS_NAME, l_Activity.name);
        l_Values.put(Applications.TITLE, a_Info.loadLabel(a_Pm).toString());
        l_Values.put(Applications.VERSION, l_Package.versionName);
        l_Values.put(Applications.VERSION_CODE, l_Package.versionCode);
        // This is the size of the public APK file only; File.length gives 0 when the file cannot
        // be read.
        l_Values.put(Applications.SIZE, new File(l_Application.publicSourceDir).length());
        l_Values.put(Applications.FLAGS, getFlags(l_Package));
        l_Values.put(Applications.ICON, getIcon(a_Context, a_Info.loadIcon(a_Pm)));

        // New, or installed again after a removal
        boolean l_Installed = a_Row == null || a_Row[2] == Applications.ACTION_REMOVED;
        if (l_Installed) {
            l_Values.put(Applications.ACTION, Applications.ACTION_ADDED);
            l_Values.put(Applications.CREATED, l_Package.firstInstallTime);
            l_Values.put(Applications.MODIFIED, l_Package.lastUpdateTime);
        } else if (a_Row[1] != l_Package.versionCode) {
            l_Values.put(Applications.ACTION, Applications.ACTION_UPDATED);
            l_Values.put(Applications.MODIFIED, l_Package.lastUpdateTime);
        }

        long l_Id;
        if (a_Row == null) {
            // insert returns the URI of the new row, whose last segment is the id.
            l_Id = ContentUris.parseId(a_Context.getContentResolver().insert(
                    Applications.CONTENT_URI, l_Values));
        } else {
            // A row marked removed is updated in place, keeping its id and the columns not written
            // here.
            a_Context.getContentResolver().update(Applications.getContentUri(a_Row[0], false),
                    l_Values, null, null);
            l_Id = a_Row[0];
        }
        // Published once the row holds the title the texts name
        if (l_Installed) {
            publish(a_Context, PublishManager.TYPE_APP_INSTALLED, l_Package.packageName);
        }
        return l_Id;
    }

    /**
     * Only the changes a rescan finds after the first refresh are published: the first refresh
     * finds every application installed before (the first use, or a start of the service).
     */
    private void publish(Context a_Context, int a_Type, String a_AppId) {
        // mNotification comes from EventsGeneric; when it is false, nothing is published.
        if (mNotification) {
            PublishManager.publish(a_Context, a_Type, a_AppId);
        }
    }

    /**
     * Maps platform flags onto the table's own flag bits. For example, a system application
     * declared with INSTALL_LOCATION_AUTO gets FLAG_SYSTEM | FLAG_LOCATION_AUTO.
     */
    private static int getFlags(PackageInfo a_Package) {
        int l_Flags = 0;
        if ((a_Package.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            l_Flags |= Applications.FLAG_SYSTEM;
        }
        // The application may be moved to the sd-card
        if (a_Package.installLocation == PackageInfo.INSTALL_LOCATION_AUTO
                || a_Package.installLocation == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL) {
            l_Flags |= Applications.FLAG_LOCATION_AUTO;
        }
        // This bit says where the application is installed now, unlike the install-location
        // preference above.
        if ((a_Package.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
            l_Flags |= Applications.FLAG_EXTERNAL_STORAGE;
        }
        // A copy-protected (forward-locked) application shows only part of its APK to others
        if (!TextUtils.equals(a_Package.applicationInfo.sourceDir,
                a_Package.applicationInfo.publicSourceDir)) {
            l_Flags |= Applications.FLAG_LOCKED;
        }
        return l_Flags;
    }

    /**
     * The icon at the launcher's icon size, as PNG bytes.
     */
    private static byte[] getIcon(Context a_Context, Drawable a_Icon) {
        Bitmap l_Bitmap;
        // A bitmap icon is scaled from its bitmap directly. Any other drawable goes through
        // createIconThumbnail, whose result is cast to BitmapDrawable.
        if (a_Icon instanceof BitmapDrawable) {
            l_Bitmap = Utilities.createBitmapThumbnail(((BitmapDrawable) a_Icon).getBitmap(), a_Context);
        } else {
            l_Bitmap = ((BitmapDrawable) Utilities.createIconThumbnail(a_Icon, a_Context)).getBitmap();
        }
        // 2000 is only the starting buffer size; the stream grows as needed.
        ByteArrayOutputStream l_Stream = new ByteArrayOutputStream(2000);
        // PNG is lossless, so the quality argument 100 has no effect on the output.
        l_Bitmap.compress(Bitmap.CompressFormat.PNG, 100, l_Stream);
        return l_Stream.toByteArray();
    }
}
