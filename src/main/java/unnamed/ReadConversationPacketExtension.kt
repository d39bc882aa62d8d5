/*
 * Builds and reads a read-conversation element through ImExtension's attribute storage.
 */
package unnamed

import com.welsanor.messaging.extensions.ImExtension

/**
 * Tells that the messages of a conversation were read up to [getLastRead] (milliseconds):
 * `<read-conversation target="ann@host" lastRead="1700000000000"/>`.
 */
class ReadConversationPacketExtension() : ImExtension("read-conversation") {

    /**
     * lastRead is stored as the string it is given, so callers format the milliseconds themselves.
     */
    constructor(target: String, lastRead: String) : this() {
        setAttribute("target", target)
        setAttribute("lastRead", lastRead)
    }

    fun getTarget(): String = attribute("target")

    fun getLastRead(): String = attribute("lastRead")
}
