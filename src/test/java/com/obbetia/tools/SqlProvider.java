/*
 * Backs content provider calls in tests with SQLite. register installs the provider through
 * Robolectric under an authority and runs the given statements once and in order, so a CREATE
 * TABLE must come before the INSERTs that fill it. It also sets the Source that names the table
 * for each URI, and query, update and delete then go straight to that table.
 */
package com.obbetia.tools;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/** A device's provider (SMS, contacts, media) played by an in-memory db; a_Source maps URIs to SQL. */
public class SqlProvider extends ContentProvider {
    public interface Source {
        String from(Uri a_Uri);
    }

    private final SQLiteDatabase mDb = SQLiteDatabase.create(null);
    private Source mSource;

    public static SqlProvider register(String a_Authority, Source a_Source, String... a_Sql) {
        SqlProvider provider = Robolectric.setupContentProvider(SqlProvider.class, a_Authority);
        provider.mSource = a_Source;
        for (String sql : a_Sql) {
            provider.mDb.execSQL(sql);
        }
        return provider;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_Args,
            String a_Sort) {
        // Grouping and having are always null, and the URI picks only the table, so rows are
        // filtered by a_Selection and a_Args alone.
        return mDb.query(mSource.from(a_Uri), a_Projection, a_Selection, a_Args, null, null, a_Sort);
    }

    /** Update and delete act on the row whose _id ends the URI. */
    @Override
    public int update(Uri a_Uri, ContentValues a_Values, String a_Selection, String[] a_Args) {
        // A URI with no path makes parseId give -1, so the clause matches no row unless one has
        // _id -1. A non-numeric last segment throws NumberFormatException.
        return mDb.update(mSource.from(a_Uri), a_Values, "_id=" + ContentUris.parseId(a_Uri), null);
    }

    @Override
    public int delete(Uri a_Uri, String a_Selection, String[] a_Args) {
        return mDb.delete(mSource.from(a_Uri), "_id=" + ContentUris.parseId(a_Uri), null);
    }

    @Override
    public Uri insert(Uri a_Uri, ContentValues a_Values) {
        return null;
    }

    @Override
    public String getType(Uri a_Uri) {
        return null;
    }
}
