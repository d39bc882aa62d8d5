/*
 * An ImExtension named "kick" carrying a user id and a server name as attributes; the getters read
 * the same two attributes back, and DomainManager turns them into the member's server address.
 */
package unnamed

import android.content.Context
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.extensions.ImExtension
import com.welsanor.messaging.v2.data.User

/**
 * Tells a group's members that a member was removed: `<kick user="ann" server="site"/>`.
 */
class KickPacketExtension() : ImExtension("kick") {

    /**
     * Sets both attributes that user and getTargetJid later read.
     */
    constructor(userId: String, serverName: String) : this() {
        setAttribute("user", userId)
        setAttribute("server", serverName)
    }

    /** The member removed, as a new (unstored) user. */
    val user: User
        get() = User(attribute("user"), attribute("server"))

    /** The bare address of the member removed. */
    fun getTargetJid(context: Context): String =
        DomainManager.buildServerAddress(context, attribute("user"), attribute("server"))
}
