/*
 * Writes single values to a content-provider row and reads typed values from a cursor row. Each
 * write method builds a one-entry ContentValues and passes it to updateRow. When a cursor is
 * given, updateRow targets the row under that cursor by appending its _id to the base URI. With a
 * null cursor, the update applies to the URI as given, with no selection. The getters read the
 * cursor's current row, so the cursor must already be positioned.
 */
package com.obbetia.tools;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

public class TDbUtils {
    public static void updateRow(ContentResolver a_ContentResolver, Uri a_Uri
            , Cursor a_Cursor, ContentValues a_Values) {
        if (a_Cursor != null) {
            a_Uri = ContentUris.withAppendedId(a_Uri,
                    a_Cursor.getLong(a_Cursor.getColumnIndexOrThrow(Contacts.People._ID)));
        }
        a_ContentResolver.update(a_Uri, a_Values, null, null);
    }

    /**
     * Targets the row the same way as updateRow; with a null cursor, the delete applies to
     * whatever a_Uri itself addresses.
     */
    public static void deleteRow(ContentResolver a_ContentResolver, Uri a_Uri
            , Cursor a_Cursor) {
        if (a_Cursor != null) {
            a_Uri = ContentUris.withAppendedId(a_Uri,
                    a_Cursor.getLong(a_Cursor.getColumnIndexOrThrow(Contacts.People._ID)));
        }
        a_ContentResolver.delete(a_Uri, null, null);
    }

    public static void setLong(ContentResolver a_ContentResolver, Uri a_Uri, Cursor a_Cursor
            , String a_Column, long a_Value) {
        ContentValues values = new ContentValues(1);
        values.put(a_Column, Long.valueOf(a_Value));
        updateRow(a_ContentResolver, a_Uri, a_Cursor, values);
    }

    public static void setInt(ContentResolver a_ContentResolver, Uri a_Uri, Cursor a_Cursor
            , String a_Column, int a_Value) {
        ContentValues values = new ContentValues(1);
        values.put(a_Column, Integer.valueOf(a_Value));
        updateRow(a_ContentResolver, a_Uri, a_Cursor, values);
    }

    /**
     * The update always runs, even for a null or empty value; the result only reports whether the
     * written value was null or empty.
     */
    public static boolean setString(ContentResolver a_ContentResolver, Uri a_Uri, Cursor a_Cursor
            , String a_Column, String a_Value) {
        ContentValues values = new ContentValues(1);
        values.put(a_Column, a_Value);
        updateRow(a_ContentResolver, a_Uri, a_Cursor, values);

        return (a_Value == null || a_Value.length() == 0);
    }

    /**
     * A null or empty value is written only when a_ForceEmpty is set; for example, "" with
     * a_ForceEmpty false writes nothing and still returns true.
     */
    public static boolean setString(ContentResolver a_ContentResolver, Uri a_Uri
            , Cursor a_Cursor, String a_Column, String a_Value, boolean a_ForceEmpty) {
        boolean result = (a_Value == null || a_Value.length() == 0);
        if (a_ForceEmpty || !result) {
            ContentValues values = new ContentValues(1);
            values.put(a_Column, a_Value);
            updateRow(a_ContentResolver, a_Uri, a_Cursor, values);
        }

        return result;
    }

    public static long getLong(Cursor a_Cursor, String a_ColumnName) {
        long result = -1;

        int column = a_Cursor.getColumnIndexOrThrow(a_ColumnName);
        if (column >= 0) {
            result = a_Cursor.getLong(column);
        }

        return result;
    }

    public static int getInt(Cursor a_Cursor, String a_ColumnName) {
        int result = -1;

        int column = a_Cursor.getColumnIndexOrThrow(a_ColumnName);
        if (column >= 0) {
            result = a_Cursor.getInt(column);
        }

        return result;
    }

    /**
     * An empty string is returned as null, the same as a SQL NULL, so callers handle one case for
     * "no value".
     */
    public static String getString(Cursor a_Cursor, String a_ColumnName) {
        int column = a_Cursor.getColumnIndexOrThrow(a_ColumnName);
        if (column >= 0) {
            String temp = a_Cursor.getString(column);
            if (temp != null && temp.length() > 0) {
                return temp;
            }
        }

        return null;
    }

    /**
     * Any positive stored integer counts as true; 0 and negative values are false.
     */
    public static boolean getBoolean(Cursor a_Cursor, String a_ColumnName) {
        return getInt(a_Cursor, a_ColumnName) > 0;
    }
}
