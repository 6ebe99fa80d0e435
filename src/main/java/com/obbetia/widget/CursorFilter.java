/*
 * Adapts a CursorFilterClient to Filter: performFiltering runs the client's query off the UI
 * thread, publishResults hands the cursor back on the UI thread, and convertResultToString
 * delegates to the client.
 */
package com.obbetia.widget;

import android.database.Cursor;
import android.widget.Filter;

/**
 * Runs the client's query for a constraint on the filter thread and swaps the new cursor in.
 */
class CursorFilter extends Filter {

    interface CursorFilterClient {
        CharSequence convertToString(Cursor a_Cursor);

        Cursor runQueryOnBackgroundThread(CharSequence a_Constraint);

        Cursor getCursor();

        void changeCursor(Cursor a_Cursor);
    }

    private CursorFilterClient mClient;

    CursorFilter(CursorFilterClient a_Client) {
        mClient = a_Client;
    }

    @Override
    public CharSequence convertResultToString(Object a_Result) {
        return mClient.convertToString((Cursor) a_Result);
    }

    @Override
    protected FilterResults performFiltering(CharSequence a_Constraint) {
        Cursor cursor = mClient.runQueryOnBackgroundThread(a_Constraint);
        FilterResults results = new FilterResults();
        results.values = cursor;
        // A null cursor counts as zero rows.
        results.count = cursor != null ? cursor.getCount() : 0;
        return results;
    }

    @Override
    protected void publishResults(CharSequence a_Constraint, FilterResults a_Results) {
        // A null result keeps the current cursor, and the cursor already held is never handed back
        // to changeCursor.
        if (a_Results.values != null && a_Results.values != mClient.getCursor()) {
            mClient.changeCursor((Cursor) a_Results.values);
        }
    }
}
