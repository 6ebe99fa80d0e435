/*
 * Checks SmsTools' queries against two SqlProvider authorities registered before each test. Under
 * sms, the last path segment names the table or view, and inbox and sent are views of the sms
 * table for types 1 and 2. Under mms-sms, the last segment is an address looked up in threads.
 * Rows 1, 2 and 4 come from address 555 and contact 7, and row 3 from 666 and contact 8. Row 4 is
 * the only sent message. ids() turns each result cursor into its ids in order and closes it.
 */
package com.obbetia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsToolsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        SqlProvider.register("sms", a_Uri -> a_Uri.getLastPathSegment(),
                "CREATE TABLE sms (_id INTEGER PRIMARY KEY, person INTEGER, address TEXT,"
                        + " date INTEGER, read INTEGER, subject TEXT, body TEXT, type INTEGER)",
                "INSERT INTO sms VALUES (1, 7, '555', 100, 0, NULL, 'hi', 1),"
                        + " (2, 7, '555', 300, 1, NULL, 'again', 1),"
                        + " (3, 8, '666', 200, 0, NULL, 'other', 1),"
                        + " (4, 7, '555', 250, 1, NULL, 'sent', 2)",
                "CREATE VIEW inbox AS SELECT * FROM sms WHERE type = 1",
                "CREATE VIEW sent AS SELECT * FROM sms WHERE type = 2");
        SqlProvider.register("mms-sms",
                a_Uri -> "(SELECT * FROM threads WHERE address = '" + a_Uri.getLastPathSegment() + "')",
                "CREATE TABLE threads (address TEXT, thread_id INTEGER)",
                "INSERT INTO threads VALUES ('555', 42)");
    }

    @Test
    public void inboxAndSentAreReadByNumberContactAndDate() {
        // Row 4 also has address 555 but is a sent message, so the search yields only 1 and 2.
        assertEquals("1 2", ids(SmsTools.search(mContext, "555")));
        Cursor inbox = SmsTools.inbox(mContext);
        inbox.moveToFirst();
        assertEquals("again", inbox.getString(SmsTools.BODY_COLUMN_INDEX));
        // The inbox lists newest first by date: 300, 200 and 100 give ids 2, 3 and 1.
        assertEquals("2 3 1", ids(inbox));
        assertEquals("2 1", ids(SmsTools.searchInboxByContactId(mContext, 7)));
        // The dates after 150 are 300 and 200, listed newest first.
        assertEquals("2 3", ids(SmsTools.searchInboxByDate(mContext, 150)));
        // The unread rows after 50 are 1 (date 100) and 3 (date 200), listed oldest first.
        assertEquals("1 3", ids(SmsTools.searchInboxUnreadByDate(mContext, 50)));
        // Of contact 7's inbox rows 1 and 2, only row 1 is unread.
        assertEquals(1, SmsTools.countInboxUnreadByContactId(mContext, 7));
        assertEquals(2, SmsTools.countInboxByContactId(mContext, 7));
        assertEquals("4", ids(SmsTools.searchSentByDate(mContext, 0)));
    }

    @Test
    public void threadIdAndTextsAreLookedUp() {
        assertEquals(42, SmsTools.getThreadId(mContext, "555"));
        // An address with no thread gives -1.
        assertEquals(-1, SmsTools.getThreadId(mContext, "999"));
        assertEquals("hi", SmsTools.getInBoxText(mContext, 1));
        assertEquals("sent", SmsTools.getSentText(mContext, 4));
        // Row 4 is sent, so it is not in the inbox view and no text comes back.
        assertNull(SmsTools.getInBoxText(mContext, 4));
    }

    private static String ids(Cursor a_Cursor) {
        StringBuilder ids = new StringBuilder();
        // Starting from position -1 reads every row, even when the caller has already moved the
        // cursor, as with inbox above.
        for (a_Cursor.moveToPosition(-1); a_Cursor.moveToNext(); ) {
            ids.append(ids.length() > 0 ? " " : "").append(a_Cursor.getLong(SmsTools.ID_COLUMN_INDEX));
        }
        // The cursor is closed here, so callers must not read it again afterwards.
        a_Cursor.close();
        return ids.toString();
    }
}
