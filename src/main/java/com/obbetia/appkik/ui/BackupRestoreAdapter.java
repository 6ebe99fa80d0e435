/*
 * Binds each application row of the backup and restore list, filling the EventListItemCache held
 * as the row view's tag. Which columns it reads depends on the selection that
 * BackupRestoreActivity sets when a query completes, because the restore projection lacks the
 * class name, backup version code and flags. The detail line depends on the mode: date, version or
 * size. In size mode it also queues one size computation per app and hooks a pre-draw listener
 * once, until the activity clears mPreDrawListener on resume.
 */
package com.obbetia.appkik.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbetia.appkik.R;
import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.tools.Utils;
import com.obbetia.widget.Separator;

public class BackupRestoreAdapter extends ApplicationsAdapter {
    /**
     * Positions of _backup_version_code and _flags in BackupRestoreActivity.PROJECTION; they only
     * hold for cursors built from that projection.
     */
    public static final int BACKUP_VERSION_CODE_COLUMN_INDEX = 10;
    public static final int FLAGS_COLUMN_INDEX = 11;

    /**
     * Tab value that BackupRestoreActivity sets when a query completes; bindView compares it with
     * TAG_RESTORE.
     */
    private int mSelection;

    public BackupRestoreAdapter(Context a_Context, View.OnClickListener a_OnClickListener,
            int a_IndexColumn) {
        super(a_Context, a_OnClickListener, a_IndexColumn);
    }

    public void setSelection(int a_Selection) {
        mSelection = a_Selection;
    }

    @Override
    protected void initButton(EventListItemCache a_Cache) {
        a_Cache.bestButton.setVisibility(View.GONE);
        a_Cache.bestButton.setTag(a_Cache);
    }

    @Override
    public void bindView(View a_View, Context a_Context, Cursor a_Cursor, boolean a_IsSeparator,
            Separator a_SeparatorValue) {
        long size = 0;
        EventListItemCache cache = (EventListItemCache)a_View.getTag();
        if (mIndexType == -1) {
            cache.headerText.setVisibility(View.GONE);
        }

        cache.separator = mCurrentSeparator;
        TextView name = cache.nameView;
        name.setText(a_Cursor.getString(TITLE_COLUMN_INDEX));
        cache.eventId = a_Cursor.getLong(ID_COLUMN_INDEX);
        cache.appId = a_Cursor.getString(APP_ID_COLUMN_INDEX);
        cache.packageName = a_Cursor.getString(PACKAGE_NAME_COLUMN_INDEX);
        // Example: a backup version code of 3 marks the row as backed up and shows the backup
        // icon. A code of -1 falls through to the flags check, and only a set locked bit shows the
        // lock icon.
        if (mSelection != BackupRestoreActivity.TAG_RESTORE) {
            cache.className = a_Cursor.getString(CLASS_NAME_COLUMN_INDEX);
            int backupVersionCode = a_Cursor.getInt(BACKUP_VERSION_CODE_COLUMN_INDEX);
            if (backupVersionCode >= 0) {
                cache.backuped = true;
                cache.bestButton.setImageResource(R.drawable.backup_icon);
                cache.bestButton.setVisibility(View.VISIBLE);
            } else {
                cache.backuped = false;
                int flags = a_Cursor.getInt(FLAGS_COLUMN_INDEX);
                if ((flags & AppCommander.Applications.FLAG_LOCKED) > 0) {
                    cache.locked = true;
                    cache.bestButton.setImageResource(R.drawable.lock_icon);
                    cache.bestButton.setVisibility(View.VISIBLE);
                } else {
                    cache.locked = false;
                    cache.bestButton.setVisibility(View.GONE);
                }
            }
        } else {
            cache.bestButton.setVisibility(View.GONE);
        }

        // Separator rows put the line under the header and grow by the header height; all other
        // rows sit under the separator view and grow by the separator height.
        if (a_IsSeparator) {
            ((RelativeLayout.LayoutParams)cache.line.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.header);
            cache.event.getLayoutParams().height = mEventDescriptionLayoutHeight + mHeaderHeight;
            cache.separatorView.setVisibility(View.GONE);
        } else {
            ((RelativeLayout.LayoutParams)cache.line.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.separator);
            cache.event.getLayoutParams().height = mEventDescriptionLayoutHeight + mSeparatorHeight;
            cache.separatorView.setVisibility(View.VISIBLE);
        }

        // Show the date, version or size
        switch (mMode) {
            case MODE_DATE:
                cache.versionView.setText(mTimeFormat.format(a_Cursor.getLong(CREATED_COLUMN_INDEX)));
                break;

            case MODE_VERSION:
                cache.versionView.setText("Version " + a_Cursor.getString(VERSION_COLUMN_INDEX));
                break;

            case MODE_SIZE:
                // size is only read in this case, and it is the value sent with the size request
                // below, which also runs only in MODE_SIZE.
                size = a_Cursor.getLong(SIZE_COLUMN_INDEX);
                cache.versionView.setText(Utils.getStringSize(mContext, size));
                break;
        }

        // Bind the icon resource
        int pos = cache.appId.hashCode();
        Bitmap photo = mIconCache.get(pos, a_Cursor, ICON_COLUMN_INDEX);
        if (photo != null) {
            cache.iconView.setImageBitmap(photo);
        } else {
            cache.iconView.setImageResource(R.drawable.icons_48x48_apps);
        }

        if (mMode == MODE_SIZE) {
            // Each app's size is requested once: the flag is set before the request is queued, so
            // rebinding the same row does not queue it again.
            boolean size_compute = mComputeFlagsSizeCache.get(pos);
            if (!size_compute) {
                mComputeFlagsSizeCache.put(pos, true);
                enqueueRequest(cache.appId, size, -1, pos);
            }
            // Registers this adapter as the pre-draw listener only once; BackupRestoreActivity
            // sets mPreDrawListener back to null on each resume, so the next bind registers it
            // again.
            if (mPreDrawListener == null) {
                mFirst = true;
                mPreDrawListener = this;
                a_View.getViewTreeObserver().addOnPreDrawListener(this);
            }
        }
    }
}
