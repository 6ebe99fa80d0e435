/*
 * Host stand-in for Robolectric: Android's SQLite has the _TOKENIZE function that the provider's
 * triggers call, Robolectric's has not. The given SQL stays: statements calling _TOKENIZE are
 * skipped, and an insert into applications, or an update of its _title, writes the title's search
 * tokens as the trigger does: one applicationLookup row per space-separated word, its hex
 * collation key as token and the row's _id as source.
 */
package com.obbetia.appkik.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(SQLiteDatabase.class)
public class ShadowTokenizingSQLiteDatabase {
    private static final String TABLE = "applications";
    private static final String TITLE = "_title";

    @RealObject
    private SQLiteDatabase mDatabase;

    @Implementation
    protected void execSQL(String a_Sql) {
        if (!a_Sql.contains("_TOKENIZE")) {
            direct().execSQL(a_Sql);
        }
    }

    @Implementation
    protected long insertWithOnConflict(String a_Table, String a_NullColumnHack,
            ContentValues a_Values, int a_ConflictAlgorithm) {
        long id = direct().insertWithOnConflict(a_Table, a_NullColumnHack, a_Values,
                a_ConflictAlgorithm);
        // A failed insert returns -1, so no tokens are written for it.
        if (TABLE.equals(a_Table) && id > 0) {
            tokenize(id, a_Values.getAsString(TITLE));
        }
        return id;
    }

    @Implementation
    protected int updateWithOnConflict(String a_Table, ContentValues a_Values, String a_Where,
            String[] a_WhereArgs, int a_ConflictAlgorithm) {
        // The _id values are read before the update runs, because a where clause on the old title
        // would match nothing once the title has changed.
        if (!TABLE.equals(a_Table) || !a_Values.containsKey(TITLE)) {
            return direct().updateWithOnConflict(a_Table, a_Values, a_Where, a_WhereArgs,
                    a_ConflictAlgorithm);
        }
        List<Long> ids = new ArrayList<Long>();
        Cursor c = mDatabase.query(TABLE, new String[] { "_id" }, a_Where, a_WhereArgs, null, null,
                null);
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        int count = direct().updateWithOnConflict(a_Table, a_Values, a_Where, a_WhereArgs,
                a_ConflictAlgorithm);
        for (long id : ids) {
            mDatabase.delete("applicationLookup", "source = ?", new String[] { Long.toString(id) });
            tokenize(id, a_Values.getAsString(TITLE));
        }
        return count;
    }

    private void tokenize(long a_Id, String a_Title) {
        if (a_Title == null) {
            return;
        }
        // Splitting on single spaces gives empty words where spaces repeat, so "Street  Maps"
        // gives three parts, and the empty one is skipped.
        for (String word : a_Title.split(" ")) {
            if (word.length() > 0) {
                ContentValues token = new ContentValues();
                token.put("token", DatabaseUtils.getHexCollationKey(word));
                token.put("source", a_Id);
                direct().insertWithOnConflict("applicationLookup", null, token,
                        SQLiteDatabase.CONFLICT_NONE);
            }
        }
    }

    private DatabaseReflector direct() {
        return reflector(DatabaseReflector.class, mDatabase);
    }

    @ForType(value = SQLiteDatabase.class, direct = true)
    interface DatabaseReflector {
        void execSQL(String a_Sql);

        long insertWithOnConflict(String a_Table, String a_NullColumnHack, ContentValues a_Values,
                int a_ConflictAlgorithm);

        int updateWithOnConflict(String a_Table, ContentValues a_Values, String a_Where,
                String[] a_WhereArgs, int a_ConflictAlgorithm);
    }
}
