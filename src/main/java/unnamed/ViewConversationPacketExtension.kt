/*
 * Builds and reads an IM extension whose two attributes name the opened conversation and say
 * whether it is a group.
 */
package unnamed

import com.welsanor.messaging.extensions.ImExtension

/**
 * Sent to the local user's other devices when a conversation was opened on one of them:
 * `<view-conversation target="bob@host" group="false"/>`.
 */
class ViewConversationPacketExtension() : ImExtension("view-conversation") {

    constructor(target: String, isGroup: Boolean) : this() {
        setAttribute("target", target)
        setAttribute("group", isGroup.toString())
    }

    fun getTarget(): String = attribute("target")

    /**
     * Only the text "true", in any letter case, reads as true; any other value, such as "1", reads
     * as false.
     */
    fun isGroup(): Boolean = attribute("group").toBoolean()
}
