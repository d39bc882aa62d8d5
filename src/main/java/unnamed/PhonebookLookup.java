/*
 * Finds a caller's name in the device contacts with up to two content queries. The number query
 * runs first, and the SIP query runs only when that finds no name and a domain is set. Every
 * failure or empty result becomes "", so callers never get null.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Looks a caller up in the device's phonebook: by the number, and when that finds nobody, by the
 * SIP address number@domain. Needs the contacts permission.
 */
public final class PhonebookLookup {

    private final String number;
    private final String domain;
    private final ContentResolver contentResolver;

    public PhonebookLookup(Context context, String number, String domain, ContentResolver contentResolver) {
        this.number = number;
        this.domain = domain;
        this.contentResolver = contentResolver;
    }

    /**
     * The name the phonebook gives the caller; "" when it has none.
     */
    public String getDisplayName() {
        // With no number, neither query runs.
        if (number == null || number.isEmpty()) {
            return "";
        }
        // The number is encoded as a single path segment of the phone lookup URI, which lets the
        // system match it against stored numbers.
        String name = queryName(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                ContactsContract.PhoneLookup.DISPLAY_NAME, null, null);
        // The SIP query matches the exact string: number 1001 with domain d looks for "1001@d".
        if (name.isEmpty() && domain != null && !domain.isEmpty()) {
            name = queryName(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.Data.MIMETYPE + "=? AND "
                            + ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS + "=?",
                    new String[]{ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, number + "@" + domain});
        }
        return name;
    }

    private String queryName(Uri uri, String column, String selection, String[] selectionArgs) {
        // The try-with-resources closes the cursor. A null cursor, or one with no rows, gives "".
        try (Cursor cursor = contentResolver.query(uri, new String[]{column}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first matching row's name is used.
                String name = cursor.getString(0);
                return name == null ? "" : name;
            }
        } catch (RuntimeException e) {
            // Runtime errors, such as a SecurityException without the contacts permission, are
            // logged and end as "".
            Logger.error(e, "Phonebook lookup of %s failed", number);
        }
        return "";
    }
}
