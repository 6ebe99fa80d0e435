/*
 * Represents one contact detail (a phone number, email or postal address) read from the legacy
 * Contacts provider, and can be passed between components as a Parcelable. loadPhones and
 * loadMethods query a contact's sub-directories and build these objects. Each object is tagged
 * with a King category code and the provider's type code. toString pulls out just the values, and
 * getPhoneLabel maps a phone type to a localized label. writeToParcel and the private Parcel
 * constructor must keep the same field order.
 */
package com.obbetia.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Contacts;
import android.provider.Contacts.ContactMethods;
import android.text.TextUtils;

import com.obbetia.appkik.R;

import java.util.ArrayList;

public class TMethodsField implements Parcelable {
    public static final int       PHONES_ID_COLUMN          = 0;
    public static final int       PHONES_NUMBER_COLUMN      = 1;
    public static final int       PHONES_TYPE_COLUMN        = 2;
    public static final int       PHONES_LABEL_COLUMN       = 3;
    public static final int       PHONES_ISPRIMARY_COLUMN   = 4;

    /**
     * Positions in METHODS_PROJECTION, read by loadMethods.
     */
    public static final int       METHODS_ID_COLUMN         = 0;
    public static final int       METHODS_KING_COLUMN       = 1;
    public static final int       METHODS_TYPE_COLUMN       = 2;
    public static final int       METHODS_DATA_COLUMN       = 3;

    /**
     * Category codes stored in King; loadPhones sets KING_NUMBER, and loadMethods sets KING_EMAIL
     * or KING_ADDRESS.
     */
    public static final int        KING_NONE                   = 0;
    public static final int        KING_NUMBER                 = 1;
    public static final int        KING_ADDRESS                = 2;
    public static final int        KING_EMAIL                  = 3;
    public static final int        KING_ADDRESS_LOCATION       = 4;
    public static final int        KING_COMPANY                = 5;
    public static final int        KING_TITLE                  = 6;
    public static final int        KING_BIRTHDAY               = 7;
    public static final int        KING_URL                    = 8;

    /**
     * The order matches PHONES_ID_COLUMN, PHONES_NUMBER_COLUMN and PHONES_TYPE_COLUMN.
     */
    public static final String [] PHONES_PROJECTION         = new String [] {
            Contacts.Phones._ID, Contacts.Phones.NUMBER, Contacts.Phones.TYPE };

    public static final String [] METHODS_PROJECTION        = new String [] {
            Contacts.ContactMethods._ID, Contacts.ContactMethods.KIND
            , Contacts.ContactMethods.TYPE, ContactMethods.DATA };

    /**
     * Value holds the number, email or address text and Type holds the provider's type code for
     * that kind; Id is set by loadPhones but not by loadMethods.
     */
    public String Value;
    public int IconId;
    public Bitmap Icon;
    public int Type;
    public int King;
    public long Id;

    public static TMethodsField [] loadPhones(Context a_Context, Uri a_ContactUri) {
        ContentResolver resolver = a_Context.getContentResolver();
        Uri phonesUri = Uri.withAppendedPath(a_ContactUri, Contacts.People.Phones.CONTENT_DIRECTORY);
        Cursor phonesCursor;
        TMethodsField[] result = null;

        // Primary numbers sort first, so the first array element is the primary number when one is
        // marked.
        phonesCursor = resolver.query(phonesUri, PHONES_PROJECTION, null, null, Contacts.PhonesColumns.ISPRIMARY+ " DESC");
        ArrayList<TMethodsField> numbers = new ArrayList<TMethodsField>(3);
        String number;
        int type;
        if (phonesCursor != null) {
            while (phonesCursor.moveToNext()) {
                long phoneId = phonesCursor.getLong(PHONES_ID_COLUMN);
                type = phonesCursor.getInt(PHONES_TYPE_COLUMN);
                number = phonesCursor.getString(PHONES_NUMBER_COLUMN);
                // Rows whose number is null or empty are skipped, so the array can be shorter than
                // the cursor.
                if (!TextUtils.isEmpty(number)) {
                    TMethodsField value = new TMethodsField();
                    value.Value = number;
                    value.Type = type;
                    value.King = KING_NUMBER;
                    value.Id = phoneId;
                    numbers.add(value);
                }
            }

            phonesCursor.close();
        }

        // Returns null, not an empty array, when no usable number was found or the query gave no
        // cursor.
        if (numbers.size() > 0) {
            result = new TMethodsField[numbers.size()];
            numbers.toArray(result);
        }

        return result;
    }

    /**
     * Returns -1 when there is no cursor and 0 when there are no rows; otherwise it returns the
     * full row count, including rows that were discarded. For example, 2 emails and 1 other kind
     * give 3.
     */
    public static int loadMethods(Context a_Context, Uri a_ContactUri
            , ArrayList<TMethodsField> a_Emails, ArrayList<TMethodsField> a_Address) {
        ContentResolver resolver = a_Context.getContentResolver();
        // Contact methods are read from the contact's "contact_methods" sub-path.
        Uri emailUri = a_ContactUri.buildUpon().appendPath("contact_methods").build();
        Cursor cursor = resolver.query(emailUri, METHODS_PROJECTION, null, null, null);
        int result;
        if (cursor == null) {
            result = -1;
        } else {
            if (cursor.moveToFirst()) {
                result = cursor.getCount();
                int kind;
                do {
                    kind = cursor.getInt(METHODS_KING_COLUMN);
                    TMethodsField value = new TMethodsField();
                    value.Type = cursor.getInt(METHODS_TYPE_COLUMN);
                    value.Value = cursor.getString(METHODS_DATA_COLUMN);
                    // Rows of other kinds, or rows whose target list is null, are read and then
                    // dropped.
                    if (a_Emails != null && kind == Contacts.KIND_EMAIL) {
                        value.King = KING_EMAIL;
                        a_Emails.add(value);
                    } else if (a_Address != null && kind == Contacts.KIND_POSTAL) {
                        value.King = KING_ADDRESS;
                        a_Address.add(value);
                    }
                } while (cursor.moveToNext());
                cursor.close();
            } else {
                result = 0;
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns null for null or empty input; otherwise returns each Value in the same order.
     */
    public static String [] toString(TMethodsField [] a_MethodsField) {
        String [] result = null;

        if (a_MethodsField != null && a_MethodsField.length > 0) {
            result = new String[a_MethodsField.length];
            for(int i = 0; i < a_MethodsField.length; i++) {
                result[i] = a_MethodsField[i].Value;
            }
        }

        return result;
    }

    /**
     * Any type other than work or mobile falls back to the home label.
     */
    public static String getPhoneLabel(Context aContext, int a_Type) {
        int id;
        switch (a_Type) {
            case android.provider.Contacts.Phones
                    .TYPE_WORK:
                // WORK
                id = R.string.phone_label_work;
                break;
            case android.provider.Contacts.Phones.TYPE_MOBILE:
                // MOBILE
                id = R.string.phone_label_mobile;
                break;
            case android.provider.Contacts.Phones.TYPE_HOME:
            default:
                // HOME
                id = R.string.phone_label_home;
                break;
        }

        return aContext.getResources().getString(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Icon is not written, so it is null after unparcelling; the order here must match the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(Value);
        out.writeInt(IconId);
        out.writeInt(Type);
        out.writeInt(King);
        out.writeLong(Id);
    }

    public TMethodsField() {
    }

    /**
     * Id and IconId keep their default of 0.
     */
    public TMethodsField(String a_Value, int a_King, int a_Type) {
        Value = a_Value;
        Type = a_Type;
        King = a_King;
    }

    public static final Parcelable.Creator<TMethodsField> CREATOR
            = new Parcelable.Creator<TMethodsField>() {
        public TMethodsField createFromParcel(Parcel in) {
            return new TMethodsField(in);
        }

        public TMethodsField[] newArray(int size) {
            return new TMethodsField[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them.
     */
    private TMethodsField(Parcel in) {
        Value = in.readString();
        IconId = in.readInt();
        Type = in.readInt();
        King = in.readInt();
        Id = in.readLong();
    }
}
