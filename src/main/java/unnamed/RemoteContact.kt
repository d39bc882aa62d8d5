/*
 * Turns a search hit into a Room. The first address, the name, and the server name that
 * DomainManager gives for the domain go into a new Room, which is then marked remote.
 */
package unnamed

import android.content.Context
import com.welsanor.messaging.crosssite.DomainManager

/**
 * A user found on a linked server by the cross-site search: the [name] it gives, its [domain] and
 * the addresses it has there ([contacts], the first one chatted with).
 */
class RemoteContact(@JvmField val name: String, @JvmField val domain: String, @JvmField val contacts: List<String>) {

    /** The user as a chat directory entry on the server of [domain]. */
    fun toRoom(context: Context): Room {
        // With no addresses, the room gets an empty address.
        val jid = contacts.firstOrNull() ?: ""
        val room = Room(jid, name, DomainManager.getServerNameForDomain(context, domain))
        room.isRemote = true
        return room
    }
}
