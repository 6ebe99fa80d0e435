/*
 * Groups the rows of a cursor into date sections for a list's fast-scroll index. One pass over the
 * cursor turns each row's date into a day value through DateTools and opens a section at each row
 * whose value is higher than every earlier one. The map from a section's first row position to its
 * section backs both lookup methods. The indexer registers itself on the cursor it holds, so a
 * data change rebuilds the sections and an invalidation empties them.
 */
package com.obbetia.widget;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.widget.SectionIndexer;

import com.obbetia.tools.DateTools;

public class DateIndexer extends DataSetObserver implements SectionIndexer {
    @SuppressWarnings("unused")
    private static final String TAG = "DateIndexer - ";
    
    protected Cursor mDataCursor;
    protected int mColumnIndex;
    private boolean mMergeCursor;
    /**
     * Keys are the position of each section's first row in ascending order, so keyAt and valueAt
     * follow section order.
     */
    private SparseArray<DateInf> mPositionToDatesMap;
    private int mDatesCount;
    /**
     * Null when no cursor is set or it has no rows, and then getSections returns null.
     */
    private DateInf[] mDatesArray;

    public class DateInf {
        public int resId;
        public long date;
        
        public DateInf(int a_ResId, long a_Date) {
            this.resId = a_ResId;
            this.date = a_Date;
        }
    }
    
    public DateIndexer(Cursor a_Cursor, int a_SortedColumnIndex, boolean a_MergeCursor) {
        super();

        mColumnIndex = a_SortedColumnIndex;
        mMergeCursor = a_MergeCursor;
        mPositionToDatesMap = new SparseArray<DateInf>();

        setCursor(a_Cursor);
    }

    @Override
    public Object[] getSections() {
        return mDatesArray;
    }
    
    private void checkDistinctDates() {
        // One timestamp for the whole pass, so every row is measured against the same instant.
        long l_Now = System.currentTimeMillis();
        int index = 0;
        // Starting at -1 lets the first row open a section whenever its value is 0 or more.
        int oldResId = -1;
        int resId = 0;
        long date;

        mPositionToDatesMap.clear();
        mDatesCount = 0;
        mDatesArray = null;
        
        if (mDataCursor != null && mDataCursor.moveToFirst()) {
            do {
                if (mMergeCursor) {
                    date = mDataCursor.getLong(MyMergeCursor.DATE_COLUMN);
                } else {
                    date = mDataCursor.getLong(mColumnIndex);
                }
                
                resId = DateTools.getRelativeTimeByDay(l_Now, date);

                // A row whose value is equal to or lower than the highest so far joins the current
                // section. For values 0, 0, 1, 1, 3 at rows 0 to 4, the keys are 0, 2 and 4.
                if (resId > oldResId) {
                    mPositionToDatesMap.put(index, new DateInf(resId, date));
                    oldResId = resId;
                }
                index++;
            } while (mDataCursor.moveToNext());
            
            mDatesCount = mPositionToDatesMap.size();
            
            mDatesArray = new DateInf[mDatesCount];
            for (index = 0; index < mDatesCount; index++) {
                mDatesArray[index] = mPositionToDatesMap.valueAt(index);
            }
        }
    }

    public void setCursor(Cursor a_Cursor) {
        // Remove ourself as observer
        if (mDataCursor != null && !mDataCursor.isClosed()) {
            mDataCursor.unregisterDataSetObserver(this);
        }

        // Keep cursor locally
        mDataCursor = a_Cursor;

        // Add ourself as observer
        if (a_Cursor != null) {
            mDataCursor.registerDataSetObserver(this);
        }

        // Find all distinct dates present in cursor
        checkDistinctDates();
    }

    @Override
    public int getPositionForSection(int a_SectionIndex) {
        // In that example, section 2 starts at row 4.
        return mPositionToDatesMap.keyAt(a_SectionIndex);
    }
    
    @Override
    public int getSectionForPosition(int a_Position) {
        // Scans back from the last section to the first one whose start is at or before the
        // position: with keys 0, 2 and 4, position 3 gives section 1. An empty index gives 0.
        for (int index = mDatesCount - 1; index >= 0; index--) {
            int value = mPositionToDatesMap.keyAt(index);
            if (a_Position >= value) {
                return index;
            }
        }
        return 0;
    }

    @Override
    public void onChanged() {
        super.onChanged();
        checkDistinctDates();
    }

    @Override
    public void onInvalidated() {
        super.onInvalidated();
        // Empties the sections. They come back on the next onChanged or setCursor.
        mPositionToDatesMap.clear();
        mDatesCount = 0;
        mDatesArray = null;
    }
}
