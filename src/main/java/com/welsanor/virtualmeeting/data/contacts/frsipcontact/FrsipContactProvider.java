/*
 * Each call runs a fresh searchContacts query, sends a null query as the empty string, and closes
 * the cursor before returning. The database helper is opened lazily by onInit and kept for the
 * provider's life. The query set by setQuery applies to every later call.
 */
package com.welsanor.virtualmeeting.data.contacts.frsipcontact;

import android.content.Context;
import android.database.Cursor;

import com.welsanor.virtualmeeting.data.contacts.BaseContact;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's contacts as stored in the local contacts database, optionally narrowed by a search
 * query (matched against names, numbers and e-mail). The calls read the database on the calling
 * thread.
 */
public final class FrsipContactProvider {
    public static final String SOURCE = "frsip";

    private final Context context;
    private ContactsDatabaseHelper helper;
    private String query;

    public FrsipContactProvider(Context context) {
        // Only the application context is kept, so the provider does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Opens the contacts database; the other calls do this on first use.
     */
    public void onInit() {
        if (helper == null) {
            helper = ContactsDatabaseHelper.Companion.getOrCreate(context);
        }
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public int getCount() {
        onInit();
        // Counting runs the whole search and reads the cursor's row count.
        try (Cursor cursor = helper.searchContacts(query == null ? "" : query)) {
            return cursor.getCount();
        }
    }

    public List<BaseContact> getContacts() {
        return getContacts(0, Integer.MAX_VALUE);
    }

    /**
     * limit contacts from position offset of the (filtered) list.
     */
    public List<BaseContact> getContacts(int offset, int limit) {
        onInit();
        List<BaseContact> contacts = new ArrayList<>();
        try (Cursor cursor = helper.searchContacts(query == null ? "" : query)) {
            // An offset at or past the end, or below zero, fails the move and returns an empty
            // list. Otherwise, for a limit of one or more, reading stops once the list holds limit
            // contacts or the cursor runs out.
            if (cursor.moveToPosition(offset)) {
                do {
                    contacts.add(ContactsDatabaseHelper.Companion.cursorToContact(cursor, SOURCE));
                } while (contacts.size() < limit && cursor.moveToNext());
            }
        }
        return contacts;
    }
}
