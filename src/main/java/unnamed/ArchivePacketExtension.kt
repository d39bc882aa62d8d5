/*
 * An ImExtension named by the companion's getElementName(), with the archived conversation's jid
 * as its only attribute; the no-argument constructor leaves the attribute unset.
 */
package unnamed

import com.welsanor.messaging.extensions.ImExtension

/**
 * Sent to the local user's devices when a conversation was archived on one of them:
 * `<archive jid="bob@host"/>`.
 */
class ArchivePacketExtension() : ImExtension(getElementName()) {

    constructor(jid: String) : this() {
        setAttribute("jid", jid)
    }

    fun getJid(): String = attribute("jid")

    companion object {
        fun getElementName(): String = "archive"
    }
}
