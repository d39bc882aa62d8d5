/*
 * Gathers new-chat candidates from four sources, each through its own search method, and turns
 * every hit into a Room. App and corporate contacts go through toRoom, which keeps the IM id or
 * else selects a phone number. Device contacts are built directly with all their numbers. Failures
 * of the app and corporate searches are logged and yield empty results, so callers always get a
 * list.
 */
package unnamed

import android.content.Context
import com.welsanor.contacts.refactor.data.source.ContactsRepository
import com.welsanor.frsiplibrary.applications.FrsipApplication
import kotlinx.coroutines.runBlocking

/**
 * The contacts a new chat can be started with, as chat directory entries (Room), found by a
 * keyword in their names or numbers: the app's own contacts (with IM ids or SMS numbers), the
 * chat directory, the device's contacts and the corporate directory.
 */
object ChatContactSearch {

    /** The app's contacts that have an IM id or an SMS number. */
    @JvmStatic
    fun searchSystem(application: FrsipApplication, keyword: String?): ArrayList<Room> {
        val contacts = try {
            ContactsRepository.create(application, application).searchImAndSmsUsersJava(keyword ?: "")
        } catch (e: Exception) {
            Logger.warn("Contact search failed: %s", e.toString())
            emptyList()
        }
        // Contacts that toRoom cannot turn into a room, having neither an IM id nor a number, are
        // dropped.
        return ArrayList(contacts.mapNotNull { toRoom(it) })
    }

    /** The chat directory's users whose name or id holds the keyword. */
    @JvmStatic
    fun searchLocal(directory: List<Room>, keyword: String?): ArrayList<Room> {
        val text = keyword?.trim().orEmpty()
        return ArrayList(directory.filter {
            // A null or blank keyword matches everything, and matching ignores case.
            text.isEmpty() || it.name.contains(text, true) || it.jid.contains(text, true)
        })
    }

    /** The device's contacts (chatted with by SMS) whose name or number holds the keyword. */
    @JvmStatic
    fun searchNative(context: Context, keyword: String?): ArrayList<Room> {
        val found = ArrayList<Room>()
        // use closes the cursor even when a row throws. Column 0 is read as the contact id and
        // column 1 as the name.
        NativeContactsUtil.getContactsCursor(context, ContactSearch(keyword ?: "")).use { cursor ->
            while (cursor.moveToNext()) {
                val contactId = cursor.getString(0) ?: continue
                val name = cursor.getString(1) ?: ""
                val numbers = NativeContactsUtil.getNumbers(context, contactId)
                if (numbers.isEmpty()) continue
                val room = Room("", name, "")
                // The native- prefix keeps these ids apart from the system- ids that toRoom gives
                // app contacts.
                room.externalIdentifier = "native-$contactId"
                numbers.forEach { (type, number) -> room.numbers[type] = number }
                val (type, number) = numbers.entries.first()
                // The first entry of numbers is selected, converted by formatToE164.
                room.setExtension(type, AppSettings.formatToE164(number))
                found.add(room)
            }
        }
        return found
    }

    /** The corporate directory's contacts whose name holds the keyword. */
    @JvmStatic
    fun searchCorporate(application: FrsipApplication, keyword: String?): ArrayList<Room> {
        val result = try {
            // runBlocking holds the calling thread until the corporate search returns or throws.
            runBlocking { ContactsRepository.create(application, application).searchCorporateContacts(ContactSearch(keyword ?: "")) }
        } catch (e: Exception) {
            Logger.warn("Corporate search failed: %s", e.toString())
            null
        }
        return ArrayList(result?.data.orEmpty().mapNotNull { toRoom(it) })
    }

    /** A contact as a directory entry: its IM id, or else its SMS number, selected. */
    private fun toRoom(contact: Contact): Room? {
        // Blank name parts are dropped before joining, so a contact with only a last name gets no
        // leading space.
        val name = listOf(contact.firstName, contact.lastName).filter { it.isNotBlank() }.joinToString(" ")
        val room = Room(contact.imUser, name, "")
        room.externalIdentifier = "system-" + contact.contactId
        if (contact.smsNumber.isNotBlank()) room.numbers["SMS"] = contact.smsNumber
        if (contact.mobileNumber.isNotBlank()) room.numbers["Mobile"] = contact.mobileNumber
        // Without an IM id a number must be selected; with no numbers at all the contact yields
        // null.
        if (contact.imUser.isEmpty()) {
            val (type, number) = room.numbers.entries.firstOrNull() ?: return null
            room.setExtension(type, number)
        }
        return room
    }
}
