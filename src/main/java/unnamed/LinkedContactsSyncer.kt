/*
 * syncLinkedContacts first reads two maps, the device contacts' numbers by contact id and the
 * account's raw contacts by the contact they join, then deletes stale links in one batch, reads
 * the links again and adds each missing link in a batch of its own. A link is kept only while its
 * rows hold exactly the contact's current set of numbers, so a changed number means delete, then
 * re-create. Every write goes to the contacts provider as a sync adapter, and removeLinkedContacts
 * deletes by account type alone. Failures inside either public method are logged rather than
 * thrown.
 */
package unnamed

import android.accounts.Account
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.Context
import android.provider.ContactsContract
import android.provider.ContactsContract.AggregationExceptions
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts

/**
 * Links the device's contacts to the app: each device contact with a phone number gets a raw
 * contact of the app's account, joined to it, whose rows (of the app's MIME type) let the system
 * contacts app call the numbers through this app. Contacts that left the device lose their link.
 * Needs the contacts permissions; without them nothing is done.
 */
class LinkedContactsSyncer(private val context: Context) {
    private val resolver: ContentResolver = context.contentResolver

    /**
     * Brings the links of [account] in line with the device's contacts; [mimeType] is the type of
     * the call rows and [accountName] the app's name shown on them.
     */
    fun syncLinkedContacts(account: Account, mimeType: String, accountName: String) {
        // The permission check comes first, so without it no query is made and existing links stay
        // as they are.
        if (!PermissionUtils.hasPermission(context, 5)) {
            Logger.info("No contacts permission: linked contacts not synced")
            return
        }
        // Any failure, such as a refused provider call or a failed batch, ends the run and is
        // logged; links added before it stay, because each addLink applies its own batch.
        try {
            // Holds only contacts with at least one non-null number, so a contact whose numbers
            // were all removed counts as gone and loses its link.
            val numbers = deviceNumbers(account)
            val linked = linkedRawContacts(account)
            val operations = ArrayList<ContentProviderOperation>()
            // links of contacts that left the device, or whose numbers changed, go
            for ((contactId, rawId) in linked) {
                // Number sets are compared by content: a link holding {"555"} for a contact that
                // now has {"555", "777"} differs, so it is deleted here and re-created below.
                if (contactId !in numbers || numbersOfLink(rawId, mimeType) != numbers[contactId]) {
                    // The sync adapter URI makes the provider remove the raw contact and its data
                    // rows instead of only marking it DELETED.
                    operations.add(ContentProviderOperation.newDelete(asSyncAdapter(RawContacts.CONTENT_URI, account))
                        .withSelection("${RawContacts._ID} = ?", arrayOf(rawId.toString())).build())
                }
            }
            // An empty list still goes through applyBatch and changes nothing.
            resolver.applyBatch(ContactsContract.AUTHORITY, operations)
            // Read again after the deletes, so contacts whose links were just deleted for changed
            // numbers are missing here and get a fresh link in the loop below.
            val kept = linkedRawContacts(account)
            for ((contactId, contactNumbers) in numbers) {
                if (contactId in kept) continue
                // An exception from one link stops the loop, leaving later contacts for the next
                // run.
                addLink(account, contactId, contactNumbers, mimeType, accountName)
            }
        } catch (e: Exception) {
            Logger.error(e, "Linked contacts sync failed")
        }
    }

    /**
     * Removes every linked contact of the app's account type.
     */
    fun removeLinkedContacts() {
        try {
            // The sync adapter flag is set but no account name, so raw contacts of every account
            // of this type are removed, whatever name they carry.
            val uri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build()
            val removed = resolver.delete(uri, "${RawContacts.ACCOUNT_TYPE} = ?", arrayOf(accountType(context)))
            // Logs the count of rows the provider reports deleted.
            Logger.debug("Linked contacts removed: %d", removed)
        } catch (e: Exception) {
            Logger.error(e, "Linked contacts not removed")
        }
    }

    /** Numbers of each device contact (outside the app's account), by contact id. */
    private fun deviceNumbers(account: Account): Map<Long, Set<String>> {
        // One pass over every phone row; the linked map and sets keep first-seen order and
        // collapse duplicates, so two rows with "555" for contact 7 give {7: {"555"}}.
        val numbers = LinkedHashMap<Long, MutableSet<String>>()
        resolver.query(Phone.CONTENT_URI, arrayOf(Phone.CONTACT_ID, Phone.NUMBER, RawContacts.ACCOUNT_TYPE),
            null, null, null)?.use { rows ->
            while (rows.moveToNext()) {
                // Rows from raw contacts of the app's own account type are skipped, so the app's
                // links never feed back as device numbers.
                if (rows.getString(2) == account.type) continue
                // Rows without a number are skipped rather than stored as null.
                val number = rows.getString(1) ?: continue
                numbers.getOrPut(rows.getLong(0)) { LinkedHashSet() }.add(number)
            }
        }
        return numbers
    }

    /** The app's raw contacts, by the device contact they are joined to. */
    private fun linkedRawContacts(account: Account): Map<Long, Long> {
        // Keyed by device contact id; if two raw contacts of the account join one contact, the
        // last row read wins.
        val linked = HashMap<Long, Long>()
        // DELETED = 0 leaves out raw contacts the provider has only marked for deletion.
        resolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts._ID, RawContacts.CONTACT_ID),
            "${RawContacts.ACCOUNT_TYPE} = ? AND ${RawContacts.ACCOUNT_NAME} = ? AND ${RawContacts.DELETED} = 0",
            arrayOf(account.type, account.name), null)?.use { rows ->
            while (rows.moveToNext()) linked[rows.getLong(1)] = rows.getLong(0)
        }
        return linked
    }

    /**
     * Reads the DATA1 values of the link's rows of the given MIME type, the column addLink writes
     * each number to, so the result compares directly with deviceNumbers.
     */
    private fun numbersOfLink(rawId: Long, mimeType: String): Set<String> {
        val numbers = LinkedHashSet<String>()
        resolver.query(Data.CONTENT_URI, arrayOf(Data.DATA1), "${Data.RAW_CONTACT_ID} = ? AND ${Data.MIMETYPE} = ?",
            arrayOf(rawId.toString(), mimeType), null)?.use { rows ->
            while (rows.moveToNext()) rows.getString(0)?.let { numbers.add(it) }
        }
        return numbers
    }

    private fun addLink(account: Account, contactId: Long, numbers: Set<String>, mimeType: String, accountName: String) {
        // The first raw contact of the device contact becomes the partner of the join; if the
        // contact has none, no link is added.
        val rawContactId = rawContactOf(contactId) ?: return
        val operations = ArrayList<ContentProviderOperation>()
        // This insert must stay at index 0: the data rows and the join take the new raw contact's
        // id from its result by back reference. SYNC1 records the device contact id as text.
        operations.add(ContentProviderOperation.newInsert(asSyncAdapter(RawContacts.CONTENT_URI, account))
            .withValue(RawContacts.ACCOUNT_NAME, account.name)
            .withValue(RawContacts.ACCOUNT_TYPE, account.type)
            .withValue(RawContacts.SYNC1, contactId.toString())
            .build())
        for (number in numbers) {
            // One data row per number: with accountName "Calls" and number "555", DATA1 is "555",
            // DATA2 "Calls" and DATA3 "Calls 555".
            operations.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI, account))
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, mimeType)
                .withValue(Data.DATA1, number)
                .withValue(Data.DATA2, accountName)
                .withValue(Data.DATA3, "$accountName $number")
                .build())
        }
        // joins the new raw contact to the device contact
        operations.add(ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI)
            .withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER)
            .withValue(AggregationExceptions.RAW_CONTACT_ID1, rawContactId)
            .withValueBackReference(AggregationExceptions.RAW_CONTACT_ID2, 0)
            .build())
        // Applies the raw contact, its rows and the join in one batch, in that order.
        resolver.applyBatch(ContactsContract.AUTHORITY, operations)
    }

    /**
     * Null when no raw contact matches or the query gives no cursor.
     */
    private fun rawContactOf(contactId: Long): Long? =
        resolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts._ID), "${RawContacts.CONTACT_ID} = ?",
            arrayOf(contactId.toString()), null)?.use { rows -> if (rows.moveToFirst()) rows.getLong(0) else null }

    /**
     * Marks the call as coming from the account's sync adapter; the account name and type travel
     * as query parameters.
     */
    private fun asSyncAdapter(uri: android.net.Uri, account: Account) = uri.buildUpon()
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
        .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).build()

    companion object {
        /** The type of the app's account: its package name. */
        @JvmStatic
        fun accountType(context: Context): String = context.packageName

        /**
         * The MIME type of the app's call rows on the device's contacts: the one the main screen
         * names (its getProviderAuthority).
         */
        @JvmStatic
        fun mimeType(context: Context): String = context.getString(com.welsanor.contacts.R.string.raw_contact_mime_type)
    }
}
