/*
 * Queries the device's contacts provider for the contact list in two steps. matchingNumberOwners
 * finds the contact ids whose phone numbers contain the search text. getContactsCursor then
 * selects the name rows that match by name or by those ids, and copies them into a MatrixCursor
 * with a one-letter section column added. getNumbers reads one contact's numbers. Each method
 * checks the permission first and returns an empty result instead of throwing.
 */
package unnamed

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import java.util.Locale

/**
 * Reads the device's own contacts (Android's contacts provider). Needs the contacts permission
 * (5); without it nothing is read.
 */
object NativeContactsUtil {
    /** Column of the list cursor holding the contact's list section (its initial). */
    const val COLUMN_INDEXER = "indexer"

    private val nameProjection = arrayOf(
        StructuredName.CONTACT_ID,
        StructuredName.DISPLAY_NAME,
        StructuredName.GIVEN_NAME,
        StructuredName.FAMILY_NAME,
        StructuredName.PHONETIC_NAME,
        StructuredName.LOOKUP_KEY
    )

    /**
     * One row per device contact that has a phone number, with its name parts and an "indexer"
     * column, ordered by name; restricted to names or numbers containing the search text. Without
     * permission, or when the provider answers nothing, the cursor has no rows. The caller closes
     * the cursor.
     */
    @JvmStatic
    fun getContactsCursor(context: Context, search: ContactSearch): Cursor {
        // Has the same columns as a real result, so callers read an empty cursor the same way as a
        // full one.
        val empty = MatrixCursor(nameProjection + COLUMN_INDEXER, 0)
        if (!PermissionUtils.hasPermission(context, 5)) return empty
        val resolver = context.contentResolver
        // Only the structured-name data rows of contacts that have a phone number are listed.
        val selection = StringBuilder("${ContactsContract.Data.MIMETYPE} = ? AND ${ContactsContract.Data.HAS_PHONE_NUMBER} = 1")
        val args = arrayListOf(StructuredName.CONTENT_ITEM_TYPE)
        val text = search.searchKey.trim()
        if (text.isNotEmpty()) {
            val ids = matchingNumberOwners(context, text)
            selection.append(" AND (${StructuredName.DISPLAY_NAME} LIKE ?")
            args.add("%$text%")
            if (ids.isNotEmpty()) {
                // Adds one placeholder per id, so three ids give IN (?,?,?). The ids are then
                // bound as arguments instead of being written into the SQL.
                selection.append(" OR ${StructuredName.CONTACT_ID} IN (" + ids.joinToString(",") { "?" } + ")")
                args.addAll(ids)
            }
            selection.append(")")
        }
        val source = resolver.query(ContactsContract.Data.CONTENT_URI, nameProjection, selection.toString(),
            args.toTypedArray(), "${StructuredName.DISPLAY_NAME} COLLATE LOCALIZED ASC") ?: return empty
        // use closes the provider's cursor. Every row is copied out first, so the returned cursor
        // can still be read afterwards.
        source.use { rows ->
            val result = MatrixCursor(nameProjection + COLUMN_INDEXER, rows.count)
            while (rows.moveToNext()) {
                val values = arrayOfNulls<Any>(nameProjection.size + 1)
                for (i in nameProjection.indices) values[i] = rows.getString(i)
                val name = rows.getString(1) ?: ""
                // The section is the first character of the trimmed name, upper-cased: " anna"
                // gives "A". A blank or missing name gives a single space.
                values[nameProjection.size] = name.trim().take(1).uppercase(Locale.getDefault()).ifEmpty { " " }
                result.addRow(values)
            }
            return result
        }
    }

    /**
     * The numbers of one device contact, each with its label ("Mobile", "Work"…), in the
     * provider's order. Empty without permission.
     */
    @JvmStatic
    fun getNumbers(context: Context, contactId: String): Map<String, String> {
        val numbers = LinkedHashMap<String, String>()
        if (!PermissionUtils.hasPermission(context, 5)) return numbers
        context.contentResolver.query(Phone.CONTENT_URI,
            arrayOf(Phone.NUMBER, Phone.TYPE, Phone.LABEL), "${Phone.CONTACT_ID} = ?",
            arrayOf(contactId), null)?.use { rows ->
            while (rows.moveToNext()) {
                // Rows that have no number are skipped.
                val number = rows.getString(0) ?: continue
                val label = Phone.getTypeLabel(context.resources, rows.getInt(1), rows.getString(2))
                // putIfAbsent keeps the first label when a number appears twice. A missing label
                // becomes an empty string.
                numbers.putIfAbsent(number, label?.toString() ?: "")
            }
        }
        return numbers
    }

    private fun matchingNumberOwners(context: Context, text: String): List<String> {
        val ids = ArrayList<String>()
        context.contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.CONTACT_ID),
            "${Phone.NUMBER} LIKE ?", arrayOf("%$text%"), null)?.use { rows ->
            while (rows.moveToNext()) rows.getString(0)?.let { if (it !in ids) ids.add(it) }
        }
        return ids
    }
}
