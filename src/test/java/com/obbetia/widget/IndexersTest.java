package com.obbetia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The New list's and the space saver's sections when the list becomes empty. */
@RunWith(RobolectricTestRunner.class)
public class IndexersTest {
    @Test
    public void anEmptyCursorHasNoSectionsLeftFromTheCursorBefore() {
        MatrixCursor rows = new MatrixCursor(new String[] {"_id", "value"});
        rows.addRow(new Object[] {1, System.currentTimeMillis()});
        MatrixCursor none = new MatrixCursor(new String[] {"_id", "value"});

        DateIndexer dates = new DateIndexer(rows, 1, false);
        assertEquals(1, dates.getSections().length);
        dates.setCursor(none);
        assertNull(dates.getSections());

        SizeIndexer sizes = new SizeIndexer(rows, 1, false);
        assertEquals(1, sizes.getSections().length);
        sizes.setCursor(none);
        assertNull(sizes.getSections());
        assertEquals(0, sizes.getSectionForPosition(0));
    }
}
