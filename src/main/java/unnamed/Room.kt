/*
 * The jid seeds both number and extension with its local part, or with the whole jid when that
 * part comes back empty, and init files that id under IM in numbers. setExtension and setRawNumber
 * then move the selection. getJid, getQualifiedUsername and isSms are all derived from the
 * selected extension, so they follow every change.
 */
package unnamed

import android.content.Context
import com.welsanor.frsiplibrary.profile.Profile
import java.io.Serializable

/**
 * An entry of the app's chat directory, a contact or a group chat room: its [name], its IM
 * address [jid] ("1001@pbx.example"), the [server] it is on ("" for the local one) and its
 * [numbers] (number type to number; "IM" to the IM id). One number is selected at a time
 * ([type], [number], [extension]): the IM id, or "sms_" and a phone number to be reached by SMS.
 * An entry made from a number typed in a search ([isAddNew]) is such an SMS recipient.
 */
class Room(var jid: String = "", var name: String = "", var server: String = "") : Serializable {

    /** The number selected (the IM id, or the phone number chatted with by SMS). */
    var number: String = JidUtils.parseLocalpart(jid).ifEmpty { jid }
    var externalIdentifier: String = ""
    var avatarUrl: String = ""
    var localPhoto: String? = null

    /** Found on a linked server (a cross-site search). */
    var isRemote: Boolean = false

    /** Number type to number, in the order shown. */
    val numbers: LinkedHashMap<String, String> = LinkedHashMap()

    /**
     * Starts as IM; only setExtension changes it, and a null type there means IM again.
     */
    var type: String = IM
        private set

    /** The id chats go to: the IM id, or "sms_" and the number. */
    var extension: String = JidUtils.parseLocalpart(jid).ifEmpty { jid }
        private set

    var isAddNew: Boolean = false
        private set

    init {
        // An empty jid adds nothing here, so such an entry has a null extensionCount until numbers
        // are added.
        if (extension.isNotEmpty()) numbers[IM] = extension
    }

    val isSms: Boolean
        get() = extension.startsWith(SMS_PREFIX)

    /** How many numbers can be chosen (null: none known). */
    val extensionCount: Int?
        get() = if (numbers.isEmpty()) null else numbers.size

    /** A number typed by the user: chatted with by SMS. */
    fun setRawNumber(raw: Boolean) {
        isAddNew = raw
        // Selects the current number for SMS: number "5551234" gives extension "sms_5551234".
        // Passing false only clears the flag and keeps the selection.
        if (raw) setExtension(SMS, number)
    }

    /** Selects the number [extension] of the [type] given (IM ids as they are, others by SMS). */
    fun setExtension(type: String?, extension: String?) {
        // A null extension leaves the whole selection as it was.
        if (extension == null) return
        this.type = type ?: IM
        this.number = extension
        // setExtension("Mobile", "5551234") gives extension "sms_5551234", while
        // setExtension(null, "1002") gives "1002"; number holds the bare value either way.
        this.extension = if (this.type == IM) extension else SMS_PREFIX + extension
    }

    /** The domain of the entry's address; the signed-in user's domain when it has none. */
    fun getDomain(context: Context): String =
        JidUtils.parseDomain(jid).takeIf { jid.contains('@') && it.isNotEmpty() } ?: Profile.getDomain(context)

    /** The IM address of the selected id. */
    fun getJid(context: Context): String = extension + "@" + getDomain(context)

    /** On another server, whose users the API knows as "id@server". */
    fun hasQualifiedUsername(): Boolean = server.isNotEmpty()

    /**
     * With extension "1002" and server "site2" this is "1002@site2"; on the local server it is
     * just "1002".
     */
    fun getQualifiedUsername(context: Context): String =
        if (hasQualifiedUsername()) "$extension@$server" else extension

    /** The same person reached at the same id. */
    fun isSameAs(other: Room, context: Context): Boolean = getJid(context) == other.getJid(context)

    /**
     * True when either the search marked the entry remote or it names a server.
     */
    fun isLinkedServer(): Boolean = isRemote || server.isNotEmpty()

    fun hasLocalPhoto(): Boolean = !localPhoto.isNullOrEmpty()

    /**
     * A missing photo reads as the empty string.
     */
    fun getLocalPhoto(context: Context): String = localPhoto ?: ""

    fun getPhotoUrl(): String = avatarUrl

    override fun toString(): String = "Room(name=$name, jid=$jid, extension=$extension, server=$server)"

    companion object {
        const val IM = "IM"
        const val SMS = "SMS"
        const val SMS_PREFIX = "sms_"
    }
}
