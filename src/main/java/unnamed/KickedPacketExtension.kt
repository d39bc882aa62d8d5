/*
 * An ImExtension named "kicked" whose group id and server name attributes DomainManager turns into
 * the group's conference address.
 */
package unnamed

import android.content.Context
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.extensions.ImExtension

/**
 * Tells a user that they were removed from a group: `<kicked group="room" server="site"/>`.
 */
class KickedPacketExtension() : ImExtension("kicked") {

    /**
     * Sets the two attributes getGroupJid reads back.
     */
    constructor(groupId: String, serverName: String) : this() {
        setAttribute("group", groupId)
        setAttribute("server", serverName)
    }

    /** The group chat room's address. */
    fun getGroupJid(context: Context): String =
        DomainManager.buildConferenceAddress(context, attribute("group"), attribute("server"))
}
