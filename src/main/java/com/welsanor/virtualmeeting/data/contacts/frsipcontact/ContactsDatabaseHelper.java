/*
 * Owns a version-1 SQLite database named contacts with one contacts table, and turns substring
 * searches over it into cursors of contact rows. One helper is kept in a static field and made on
 * the first getOrCreate call. searchContacts fills every queryContacts argument except the search
 * text through the mask wrapper, and queryContacts builds one LIKE clause per search column.
 * Callers turn each row into a BaseContact with Companion.cursorToContact, which reads by
 * ALL_COLUMNS position.
 */
package com.welsanor.virtualmeeting.data.contacts.frsipcontact;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welsanor.virtualmeeting.data.contacts.BaseContact;

import kotlin.NotImplementedError;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.functions.Function1;

public final class ContactsDatabaseHelper extends SQLiteOpenHelper {
    public static final Companion Companion = new Companion(null);
    /**
     * Order fixes the cursor positions that cursorToContact reads: 0 id, 1 FirstName, 2 LastName,
     * 3 PhoneNumber, 4 MobileNumber, 5 Email.
     */
    public static final String[] ALL_COLUMNS = {"id", "FirstName", "LastName", "PhoneNumber", "MobileNumber", "Email"};
    public static final String[] SEARCH_COLUMNS = {"FirstName", "LastName", "PhoneNumber", "MobileNumber", "Email"};
    public static ContactsDatabaseHelper instance;

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Synchronized on the Companion so two racing first calls cannot each build a helper;
         * setInstance does not take this lock, and whatever it stored last is returned.
         */
        public final synchronized ContactsDatabaseHelper getOrCreate(Context context) {
            ContactsDatabaseHelper current;
            Intrinsics.checkNotNullParameter(context, "context");
            current = ContactsDatabaseHelper.instance;
            if (current == null) {
                current = new ContactsDatabaseHelper(context, (DefaultConstructorMarker) null);
                ContactsDatabaseHelper.instance = current;
            }
            return current;
        }

        public final BaseContact cursorToContact(Cursor cursor, String tag) {
            Intrinsics.checkNotNullParameter(cursor, "cursor");
            Intrinsics.checkNotNullParameter(tag, "tag");
            // Reads by position, so the cursor must have been queried with ALL_COLUMNS or the same
            // column order; a null id, first name, last name or email throws.
            String id = cursor.getString(0);
            Intrinsics.checkNotNullExpressionValue(id, "getString(...)");
            String firstName = cursor.getString(1);
            Intrinsics.checkNotNullExpressionValue(firstName, "getString(...)");
            String lastName = cursor.getString(2);
            Intrinsics.checkNotNullExpressionValue(lastName, "getString(...)");
            // Falls back to the mobile number when no phone number is stored.
            String phoneNumber = cursor.getString(3);
            if (phoneNumber == null) {
                phoneNumber = cursor.getString(4);
            }
            // Throws when both PhoneNumber and MobileNumber are null.
            Intrinsics.checkNotNull(phoneNumber);
            String email = cursor.getString(5);
            Intrinsics.checkNotNullExpressionValue(email, "getString(...)");
            // The tag becomes the contact's source, and mask 64 builds the full name from first
            // and last, so "Ada" and "Lee" give "Ada Lee".
            return new BaseContact(tag, id, firstName, lastName, phoneNumber, email, null, 64, null);
        }
    }

    public ContactsDatabaseHelper(Context context, DefaultConstructorMarker marker) {
        this(context);
    }

    public static final ContactsDatabaseHelper getInstance() {
        return instance;
    }

    public static final void setInstance(ContactsDatabaseHelper helper) {
        instance = helper;
    }

    /**
     * Each mask bit swaps one argument for its default: 1 readable database, 2 distinct true, 4
     * table contacts, 8 ALL_COLUMNS, 16 no query, 32 SEARCH_COLUMNS, 64 no grouping.
     */
    public static Cursor queryContactsWithDefaults$default(ContactsDatabaseHelper helper, SQLiteDatabase db, boolean distinct, String table, String[] columns, String query, String[] searchColumns, String groupBy, int mask, Object unused) {
        if ((mask & 1) != 0) {
            db = helper.getReadableDatabase();
        }
        if ((mask & 2) != 0) {
            distinct = true;
        }
        if ((mask & 4) != 0) {
            table = "contacts";
        }
        if ((mask & 8) != 0) {
            columns = ALL_COLUMNS;
        }
        if ((mask & 16) != 0) {
            query = null;
        }
        if ((mask & 32) != 0) {
            searchColumns = SEARCH_COLUMNS;
        }
        if ((mask & 64) != 0) {
            groupBy = null;
        }
        return helper.queryContacts(db, distinct, table, columns, query, searchColumns, groupBy);
    }

    public static final CharSequence toLikeClause(String it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // "Email" becomes "Email LIKE ? COLLATE NOCASE", a case-insensitive match whose pattern
        // comes from the bound argument.
        return it + " LIKE ? COLLATE NOCASE";
    }

    public final Cursor searchContacts(String query) {
        // Mask 111 is 1+2+4+8+32+64, so every argument takes its default except query (bit 16).
        // The false passed for distinct is replaced by true, and a null or empty query returns
        // every row.
        return queryContactsWithDefaults$default(this, (SQLiteDatabase) null, false, (String) null, (String[]) null, query, (String[]) null, (String) null, 111, (Object) null);
    }

    public final Cursor queryContacts(SQLiteDatabase db, boolean distinct, String table, String[] columns, String query, String[] searchColumns, String groupBy) {
        String selection;
        String[] selectionArgs;
        // No term means no WHERE clause and no arguments.
        if (query == null || query.length() == 0) {
            selection = null;
            selectionArgs = null;
        } else if (searchColumns == null) {
            String message = "whereColumns cannot be null when term:" + query + " is provided";
            throw new IllegalStateException(message.toString());
        } else {
            // With SEARCH_COLUMNS this gives "FirstName LIKE ? COLLATE NOCASE OR LastName LIKE ?
            // COLLATE NOCASE OR ..." through Email; limit -1 keeps every column.
            selection = ArraysKt.joinToString(searchColumns, " OR ", "", "", -1, "...", (Function1<String, CharSequence>) column -> toLikeClause(column));
            // One argument per placeholder, each the term wrapped in %, so "ada" binds "%ada%"
            // five times and matches it anywhere in any searched column.
            selectionArgs = new String[searchColumns.length];
            int length = searchColumns.length;
            for (int i = 0; i < length; i++) {
                selectionArgs[i] = "%" + query + "%";
            }
        }
        // Having, order and limit are null, so row order is whatever SQLite returns; the caller
        // closes the cursor.
        Cursor cursor = db.query(distinct, table, columns, selection, selectionArgs, null, null, groupBy, null);
        Intrinsics.checkNotNullExpressionValue(cursor, "query(...)");
        return cursor;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        if (database != null) {
            // Creates the table only when absent; it declares many more columns than ALL_COLUMNS
            // reads.
            database.execSQL("create table if not exists contacts(id text, FirstName text,LastName text,OtherName text,nameTitle text,Company text,Department text,JobTitle text,PhoneNumber text,MobileNumber text,OtherNumber text,SMSNumber text,Fax text,Email text,Location text,Buddy text,RingType text,owner text, recordType text, recordOwner text, firstNamePronunciation text, lastNamePronunciation text,imUser text,uchat_fullname text,uchat_employee_type text,uchat_faculty text,uchat_department text,uchat_sty_pgm text,uchat_sty_year text,uchat_sty_level text);");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        throw new NotImplementedError("An operation is not implemented: onUpgrade not implemented");
    }

    public ContactsDatabaseHelper(Context context) {
        // SQLiteOpenHelper calls onUpgrade only when this version number exceeds the one stored in
        // the database file.
        super(context, "contacts", null, 1);
    }
}
