/*
 * Tests the section indexers and MyResourceCursorAdapter on small MatrixCursors built by rows().
 * An indexer must drop its sections when it is given an empty cursor or when its cursor is
 * deactivated. The adapter must bind a separator through bindSeparatorView at the start of each
 * section and map list positions back to cursor rows, counting the separator positions it inserts.
 */
package com.obbetia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lists' sections (New list, space saver, A-Z) and the adapter's separators and rows. */
@RunWith(RobolectricTestRunner.class)
public class IndexersTest {
    private static final Context CONTEXT = RuntimeEnvironment.getApplication();
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void anEmptyCursorHasNoSectionsLeftFromTheCursorBefore() {
        MatrixCursor rows = new MatrixCursor(new String[] {"_id", "value"});
        rows.addRow(new Object[] {1, System.currentTimeMillis()});
        MatrixCursor none = new MatrixCursor(new String[] {"_id", "value"});

        DateIndexer dates = new DateIndexer(rows, 1, false);
        // One row dated now gives one date section, and setting the empty cursor must clear it
        // rather than keep it.
        assertEquals(1, dates.getSections().length);
        dates.setCursor(none);
        assertNull(dates.getSections());

        SizeIndexer sizes = new SizeIndexer(rows, 1, false);
        assertEquals(1, sizes.getSections().length);
        sizes.setCursor(none);
        assertNull(sizes.getSections());
        // With no sections, any position maps to section 0 instead of failing.
        assertEquals(0, sizes.getSectionForPosition(0));
    }

    @Test
    public void anInvalidatedCursorLeavesNoSections() {
        MatrixCursor rows = rows();
        SectionIndexer[] indexers = {new AlphaIndexer(rows, 1, false), new DateIndexer(rows, 2, false),
                new SizeIndexer(rows, 3, false)};
        // deactivate invalidates the cursor all three indexers read, so each one must drop its
        // sections at once.
        rows.deactivate();
        for (SectionIndexer indexer : indexers) {
            assertNull(indexer.getSections());
            // Position 2 is a valid row before the deactivation, so the 0 comes from the cleared
            // state.
            assertEquals(0, indexer.getSectionForPosition(2));
        }
    }

    @Test
    public void theAdapterDrawsAndNamesTheRowsOfTheCursorItIsBuiltWith() {
        FrameLayout list = new FrameLayout(CONTEXT);
        Rows plain = new Rows(rows());
        plain.getView(0, null, list);
        plain.changeCursor(rows());
        // The plain adapter adds no separators, so after changeCursor its count is the new
        // cursor's three rows.
        assertEquals(3, plain.getCount());

        Rows letters = new Rows(rows(), MyResourceCursorAdapter.INDEX_ALPHA, 1);
        for (int i = 0; i < 3; i++) {
            letters.getView(i, null, list);
        }
        // Drawing positions 0 to 2 binds headers for Apple and Bob only, because Avocado shares
        // Apple's letter. Bob is reached at position 2, so in this mode the headers ride on the
        // rows and add no list positions.
        assertEquals("[A, B]", letters.mHeaders.toString());

        // Date separators at list rows 0 and 3: today's two rows, then the one of ten days ago
        Rows dates = new Rows(rows(), 2);
        assertEquals(5, dates.getCount());
        // Each row's position is its cursor index plus the separators before it: Avocado (_id 12)
        // is at 2 and Bob (_id 13) is at 4.
        assertEquals(12, dates.getItemId(2));
        assertEquals(13, dates.getItemId(4));
        // getItem yields a Cursor placed on Bob's row, whose _id column reads 13.
        assertEquals(13, ((Cursor) dates.getItem(4)).getLong(0));
    }

    /** Apple and Avocado today, 5 MB and 2.5 MB; Bob ten days ago, 500 KB. */
    private static MatrixCursor rows() {
        // All rows share one now, so Apple and Avocado fall in one date section, and Bob, 10 * DAY
        // back, falls in another.
        long now = System.currentTimeMillis();
        MatrixCursor rows = new MatrixCursor(new String[] {"_id", "name", "date", "size"});
        rows.addRow(new Object[] {11, "Apple", now, 5 << 20});
        rows.addRow(new Object[] {12, "Avocado", now, 5 << 19});
        rows.addRow(new Object[] {13, "Bob", now - 10 * DAY, 500 << 10});
        return rows;
    }

    /** A list's adapter whose rows are text views, keeping the headers it binds. */
    private static class Rows extends MyResourceCursorAdapter {
        /**
         * The list fills in the order bindSeparatorView is called, so it shows which headers were
         * drawn.
         */
        final List<String> mHeaders = new ArrayList<String>();

        Rows(Cursor a_Cursor) {
            super(CONTEXT, 0, 0, a_Cursor);
        }

        Rows(Cursor a_Cursor, int a_IndexType, int a_Column) {
            super(CONTEXT, 0, a_Cursor, a_IndexType, a_Column, 0);
        }

        Rows(Cursor a_Cursor, int a_DateColumn) {
            super(CONTEXT, 0, 0, a_Cursor, a_DateColumn, 0);
        }

        @Override
        public View newView(Context a_Context, ViewGroup a_Parent, int a_ViewType) {
            TextView row = new TextView(a_Context);
            ListItemCache cache = new ListItemCache() {};
            cache.header = row;
            row.setTag(cache);
            return row;
        }

        @Override
        public boolean bindSeparatorView(View a_View, Context a_Context, Cursor a_Cursor,
                Separator a_Separator) {
            // sValue is the section's label, for example "A".
            mHeaders.add(a_Separator.sValue);
            return true;
        }

        @Override
        public void bindView(View a_View, Context a_Context, Cursor a_Cursor, boolean a_IsSeparator,
                Separator a_Separator) {
        }
    }
}
