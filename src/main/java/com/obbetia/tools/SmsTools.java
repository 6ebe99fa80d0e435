/*
 * Runs queries against the SMS content provider: each method gets the ContentResolver from the
 * given Context and runs one query on the inbox, sent or conversation URI. Any selection value is
 * passed as a bound argument. Methods that return a Cursor hand it to the caller, who must close
 * it. The count, thread and text helpers read what they need and close their own cursor. The
 * *_COLUMN_INDEX constants follow the order of PROJECTIONS, so they fit cursors from inbox,
 * searchInboxByContactId, searchInboxByDate and searchSentByDate.
 */
package com.obbetia.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

@SuppressWarnings("deprecation")
public class SmsTools {
    public static final String ADDRESS = "address";

    public static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");
    public static final Uri SMS_URI = Uri.parse("content://sms");
    public static final Uri SMS_SENT_URI = Uri.parse("content://sms/sent");
    public static final Uri MMS_SMS_URI = Uri.parse("content://mms-sms");
    public static final Uri MMS_SMS_BY_PHONE_URI = Uri.parse("content://mms-sms/messages/byphone/");

    /**
     * Positions of the columns in PROJECTIONS; PHONE_COLUMN_INDEX points at the ADDRESS column,
     * since the sender's number is stored there.
     */
    public static final int ID_COLUMN_INDEX = 0;
    public static final int PERSON_COLUMN_INDEX = 1;
    public static final int PHONE_COLUMN_INDEX = 2;
    public static final int DATE_COLUMN_INDEX = 3;
    public static final int READ_COLUMN_INDEX = 4;
    public static final int SUBJECT_COLUMN_INDEX = 5;
    public static final int BODY_COLUMN_INDEX = 6;

    private static final String ID = "_id";
    public static final String PERSON_ID = "person";
    public static final String DATE = "date";
    public static final String READ = "read";
    public static final String SUBJECT = "subject";
    public static final String BODY = "body";

    /**
     * This order defines the *_COLUMN_INDEX constants above, so reordering it shifts every indexed
     * read; PERSON_PROJECTIONS keeps the same first three positions.
     */
    public static final String[] PROJECTIONS = {
            ID, PERSON_ID, ADDRESS, DATE, READ, SUBJECT, BODY
    };

    public static final String[] PERSON_PROJECTIONS = {
            ID, PERSON_ID, ADDRESS
    };
    public static final String[] MIN_PROJECTIONS = {
            ID
    };

    public static final String THREAD_ID = "thread_id";
    public static final String[] THREAD_PROJECTIONS = {
            THREAD_ID
    };

    public static final int SMS_INBOX = 0;
    public static final int SMS_SENT = 1;

    public static Cursor search(Context a_Context, String a_Number) {
        ContentResolver resolver = a_Context.getContentResolver();
        // A null projection returns every column in the provider's own order, so the index
        // constants do not apply here; the number is compared with = on the address column and
        // must match the stored string as written.
        return resolver.query(SMS_INBOX_URI, null, ADDRESS + "=?", new String[] {a_Number}, null);
    }

    public static Cursor inbox(Context a_Context) {
        ContentResolver resolver = a_Context.getContentResolver();
        // Sorted newest first by the date column.
        return resolver.query(SMS_INBOX_URI, PROJECTIONS, null, null, DATE + " DESC");
    }

    public static Cursor searchInboxByContactId(Context a_Context, long a_PersonId) {
        ContentResolver resolver = a_Context.getContentResolver();
        return resolver.query(SMS_INBOX_URI, PROJECTIONS, PERSON_ID +"=?",
                new String[] {Long.toString(a_PersonId)}, DATE + " DESC");
    }

    public static Cursor searchInboxByDate(Context a_Context, long a_Date) {
        ContentResolver resolver = a_Context.getContentResolver();
        // Only messages strictly later than a_Date are returned, compared as the provider's stored
        // date values.
        return resolver.query(SMS_INBOX_URI, PROJECTIONS, DATE +">?",
                new String[] {Long.toString(a_Date)}, DATE + " DESC");
    }

    public static Cursor searchInboxUnreadByDate(Context a_Context, long a_Date) {
        ContentResolver resolver = a_Context.getContentResolver();
        // Unread means read=0, joined by "and" with the bound date test; no sort order is
        // requested, so row order is left to the provider.
        return resolver.query(SMS_INBOX_URI, PERSON_PROJECTIONS, READ + "=0 and " + DATE +">?",
                new String[] {Long.toString(a_Date)}, null);
    }

    public static int countInboxUnreadByContactId(Context a_Context, long a_ContactId) {
        int count = 0;
        ContentResolver resolver = a_Context.getContentResolver();
        // Only _id is fetched because the method uses nothing but the row count.
        Cursor cursor = resolver.query(SMS_INBOX_URI, MIN_PROJECTIONS,
                READ+ "=0 and " + PERSON_ID + "=?",
                new String[] {Long.toString(a_ContactId)}, null);
        // A null cursor gives 0, the same result as no matching messages.
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    public static int countInboxByContactId(Context a_Context, long a_ContactId) {
        int count = 0;
        ContentResolver resolver = a_Context.getContentResolver();
        Cursor cursor = resolver.query(SMS_INBOX_URI, MIN_PROJECTIONS, PERSON_ID + "=?",
                new String[] {Long.toString(a_ContactId)}, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    public static Cursor searchSentByDate(Context a_Context, long a_Date) {
        ContentResolver resolver = a_Context.getContentResolver();
        return resolver.query(SMS_SENT_URI, PROJECTIONS, DATE +">?",
                new String[] {Long.toString(a_Date)}, DATE + " DESC");
    }

    public static long getThreadId(Context a_Context, String a_Number) {
        // -1 is returned when the query gives no cursor or finds no row.
        long threadId = -1;
        ContentResolver resolver = a_Context.getContentResolver();
        // The number becomes the final path segment of the by-phone URI.
        Uri smsUri = Uri.withAppendedPath(MMS_SMS_BY_PHONE_URI, a_Number);
        Cursor cursor = resolver.query(smsUri, THREAD_PROJECTIONS, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first row is read; THREAD_PROJECTIONS puts thread_id at position 0.
                threadId = cursor.getLong(0);
            }
            cursor.close();
        }

        return threadId;
    }

    public static String getInBoxText(Context a_Context, long a_SmsId) {
        // Returns null both when no inbox row has that _id and when the query gives no cursor.
        String text = null;
        ContentResolver resolver = a_Context.getContentResolver();
        Cursor cursor = resolver.query(SMS_INBOX_URI, new String[] { BODY }
                , ID + "=?", new String[] { Long.toString(a_SmsId) }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                text = cursor.getString(0);
            }
            cursor.close();
        }

        return text;
    }

    public static String getSentText(Context a_Context, long a_SmsId) {
        // Same lookup as getInBoxText, but run against the sent box URI.
        String text = null;
        ContentResolver resolver = a_Context.getContentResolver();
        Cursor cursor = resolver.query(SMS_SENT_URI, new String[] { BODY }
                , ID + "=?", new String[] { Long.toString(a_SmsId) }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                text = cursor.getString(0);
            }
            cursor.close();
        }

        return text;
    }
}
