/*
 * Holds one list row's views and the app data bound to it. The adapter stores it as the row view's
 * tag, and the activity reads it back on taps. Only the data fields are parcelled, not the views,
 * so a row's values can travel in a Parcel.
 */
package com.obbetia.appkik.ui;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbetia.widget.ListItemCache;

public class EventListItemCache extends ListItemCache implements Parcelable {

    public ImageView bestButton;
    public TextView headerText;

    public RelativeLayout event;
    public TextView nameView;
    public TextView versionView;
    public ImageView iconView;
    public RelativeLayout line;
    public View separatorView;

    public String appId;
    public String appName;
    public String appVersion;
    public String packageName;
    public String className;
    public int flags;

    public Long eventId;

    public int separator;

    public boolean favorite;
    public boolean backuped;
    public boolean locked;

    public EventListItemCache() {
    }

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(Parcel a_Out, int flags) {
        // The Parcel constructor must read fields in exactly this order. eventId is a Long that
        // writeLong unboxes, so it must be set before writing.
        a_Out.writeLong(eventId);
        a_Out.writeInt(separator);
        a_Out.writeInt(this.flags);
        a_Out.writeString(appId);
        a_Out.writeString(appName);
        a_Out.writeString(appVersion);
        a_Out.writeString(packageName);
        a_Out.writeString(className);
        // The three flags go out as one array; the reader preallocates a length of three, so the
        // count must stay the same on both sides.
        a_Out.writeBooleanArray(new boolean[] { favorite, backuped, locked } );
    }

    public static final Creator<EventListItemCache> CREATOR = new Creator<EventListItemCache>() {
        @Override
        public EventListItemCache createFromParcel(Parcel a_In) {
            return new EventListItemCache(a_In);
        }

        @Override
        public EventListItemCache[] newArray(int a_Size) {
            return new EventListItemCache[a_Size];
        }
    };

    private EventListItemCache(Parcel a_In) {
        eventId = a_In.readLong();
        separator = a_In.readInt();
        flags = a_In.readInt();
        appId = a_In.readString();
        appName = a_In.readString();
        appVersion = a_In.readString();
        packageName = a_In.readString();
        className = a_In.readString();
        boolean[] tmp = new boolean[3];
        a_In.readBooleanArray(tmp);
        favorite = tmp[0];
        backuped = tmp[1];
        locked = tmp[2];
    }
}
