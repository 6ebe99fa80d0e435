/*
 * Adds group queries to MergeCursor, whose positions run through the cursors in order.
 * isGroupTitle and getSeparatorByPosition both walk the cursor counts to find the range holding a
 * position, and getLong maps DATE_COLUMN to the date column given at construction.
 */
package com.obbetia.widget;

import android.database.Cursor;
import android.database.MergeCursor;

/**
 * Merges cursors into one list of groups, one group per non-empty cursor. The first row of each
 * cursor is its group's title row. The current row's date is read as column -1002.
 */
public class MyMergeCursor extends MergeCursor {

    public static final int DATE_COLUMN = -1002;

    private Cursor[] mCursors;
    private int mDateColumn;

    public MyMergeCursor(Cursor[] a_Cursors, int a_DateColumn) {
        super(a_Cursors);
        mCursors = a_Cursors;
        mDateColumn = a_DateColumn;
    }

    /**
     * True when the current row is the first row of its cursor.
     */
    public boolean isGroupTitle() {
        int start = 0;
        // Null and empty cursors add no rows, so with counts 3, 0 and 2, positions 0 and 3 are
        // titles.
        for (Cursor cursor : mCursors) {
            int count = cursor == null ? 0 : cursor.getCount();
            if (getPosition() < start + count) {
                return getPosition() == start;
            }
            start += count;
        }
        return false;
    }

    /**
     * The title of the group holding a_Position: its id is the group's cursor index, its position
     * the title row's position and its value the title row's date.
     */
    public Separator getSeparatorByPosition(int a_Position) {
        int start = 0;
        int previous = -1;
        for (int i = 0; i < mCursors.length; i++) {
            int count = mCursors[i] == null ? 0 : mCursors[i].getCount();
            if (a_Position < start + count) {
                // The cursor is moved to the title row to read its date, then back, so callers
                // keep their row.
                int current = getPosition();
                moveToPosition(start);
                long date = getLong(DATE_COLUMN);
                moveToPosition(current);
                return new Separator(i, start, date, previous);
            }
            // previous is the first row of the last non-empty group before this one, or -1 for the
            // first group.
            if (count > 0) {
                previous = start;
            }
            start += count;
        }
        return null;
    }

    @Override
    public long getLong(int a_Column) {
        return super.getLong(a_Column == DATE_COLUMN ? mDateColumn : a_Column);
    }
}
