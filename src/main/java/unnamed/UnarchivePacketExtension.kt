/*
 * Writes and reads the jid attribute of an "unarchive" element; the name comes from the companion
 * so the superclass constructor can receive it.
 */
package unnamed

import com.welsanor.messaging.extensions.ImExtension

/**
 * Sent to the local user's devices when a conversation was taken out of the archive on one of
 * them: `<unarchive jid="bob@host"/>`.
 */
class UnarchivePacketExtension() : ImExtension(getElementName()) {

    constructor(jid: String) : this() {
        setAttribute("jid", jid)
    }

    fun getJid(): String = attribute("jid")

    companion object {
        fun getElementName(): String = "unarchive"
    }
}
