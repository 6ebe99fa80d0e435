/*
 * Checks TMethodsField and TDbUtils against SqlProvider. Each test registers a provider under a
 * content authority, passing a function that maps each request Uri to a SQL table or subquery,
 * plus the statements that build its data. The first test serves the legacy Contacts people paths
 * from a phones table and a contact_methods table, then loads, labels and parcels a person's
 * entries. The second test updates the row under a cursor and deletes a row by its id Uri, then
 * reads all names back.
 */
package com.obbetia.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.provider.Contacts;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TMethodsField and TDbUtils on providers of the test's own. */
@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class ContactToolsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The rows of person 1 are the ones the contacts provider below returns for this Uri.
     */
    private final Uri mContact = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, 1);

    @Test
    public void aContactsPhonesEmailsAndAddressesAreLoaded() {
        // content://contacts/people/<person>/<phones or contact_methods>
        SqlProvider.register("contacts", a_Uri -> "(SELECT * FROM " + a_Uri.getPathSegments().get(2)
                        + " WHERE person = " + a_Uri.getPathSegments().get(1) + ")",
                "CREATE TABLE phones (_id INTEGER, person INTEGER, number TEXT, type INTEGER,"
                        + " isprimary INTEGER)",
                "INSERT INTO phones VALUES (10, 1, '111', 1, 0), (11, 1, '', 2, 0),"
                        + " (12, 1, '222', 2, 1), (13, 2, '333', 3, 1)",
                "CREATE TABLE contact_methods (_id INTEGER, person INTEGER, kind INTEGER,"
                        + " type INTEGER, data TEXT)",
                "INSERT INTO contact_methods VALUES (1, 1, 1, 1, 'a@b.c'), (2, 1, 2, 1, '1 Road'),"
                        + " (3, 1, 3, 1, 'im'), (4, 2, 1, 1, 'x@y.z')");

        TMethodsField[] phones = TMethodsField.loadPhones(mContext, mContact);
        // Person 1 has '111', '' and the primary '222'. The primary number comes first, and the
        // empty number is not among the results.
        assertArrayEquals(new String[] {"222", "111"}, TMethodsField.toString(phones));
        assertEquals(12, phones[0].Id);
        assertEquals(TMethodsField.KING_NUMBER, phones[0].King);
        // Type 2 is the Contacts mobile phone type, labelled "Mobile".
        assertEquals("Mobile", TMethodsField.getPhoneLabel(mContext, phones[0].Type));
        // Passed through a parcel, the entry keeps its phone row
        Parcel parcel = Parcel.obtain();
        phones[0].writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(12, TMethodsField.CREATOR.createFromParcel(parcel).Id);
        parcel.recycle();

        ArrayList<TMethodsField> emails = new ArrayList<TMethodsField>();
        ArrayList<TMethodsField> addresses = new ArrayList<TMethodsField>();
        // Person 1 has three method rows and the call returns 3, yet the two lists hold only two
        // entries. Kind 1 gives the email, kind 2 gives the address, and the kind 3 row goes into
        // neither list.
        assertEquals(3, TMethodsField.loadMethods(mContext, mContact, emails, addresses));
        assertEquals("a@b.c", emails.get(0).Value);
        assertEquals("1 Road", addresses.get(0).Value);
        assertEquals(2, emails.size() + addresses.size());
    }

    @Test
    public void theCursorsRowIsUpdatedAndTheNamedRowDeleted() {
        // Every Uri under this authority reads the people table, whatever its path.
        SqlProvider.register("rows", a_Uri -> "people",
                "CREATE TABLE people (_id INTEGER PRIMARY KEY, name TEXT)",
                "INSERT INTO people VALUES (1, 'Ann'), (2, 'Bob'), (3, 'Cy')");
        ContentResolver resolver = mContext.getContentResolver();
        Uri people = Uri.parse("content://rows/people");

        // The cursor sits on Bob's row when setString runs, so that is the row renamed.
        Cursor cursor = resolver.query(people, null, "_id = 2", null, null);
        cursor.moveToFirst();
        TDbUtils.setString(resolver, people, cursor, "name", "Bo");
        cursor.close();
        TDbUtils.deleteRow(resolver, ContentUris.withAppendedId(people, 3), null);

        // Reading all rows ordered by _id shows Ann untouched, Bob renamed to Bo and Cy deleted.
        cursor = resolver.query(people, null, null, null, "_id");
        StringBuilder names = new StringBuilder();
        while (cursor.moveToNext()) {
            names.append(TDbUtils.getString(cursor, "name")).append(' ');
        }
        cursor.close();
        assertEquals("Ann Bo ", names.toString());
    }
}
