/*
 * Builds and reads room membership notices. The constructor sets action, room and stanza; status
 * comes only from parsed elements, because no constructor sets it.
 */
package com.welsanor.messaging.extensions

/**
 * A change of membership of a group chat room (a member joined or left), sent to the members:
 * `<muc action="join" room="room@conference.host" stanza="id" status="..."/>`.
 */
class MUCExtension() : ImExtension("muc") {

    enum class MUCAction(val value: String) {
        JOIN("join"),
        LEAVE("leave");

        companion object {
            fun from(value: String): MUCAction? = values().firstOrNull { it.value == value }
        }
    }

    constructor(action: MUCAction, roomJid: String, stanzaId: String?) : this() {
        setAttribute("action", action.value)
        setAttribute("room", roomJid)
        setAttribute("stanza", stanzaId)
    }

    /**
     * Null when the action is absent or unknown. For a parsed `<muc action="leave"/>` it gives
     * LEAVE, and getStatus returns "leave".
     */
    fun getAction(): MUCAction? = MUCAction.from(attribute("action"))

    fun getRoomJid(): String = attribute("room")

    /** The change as the server reports it; the action when it names none. */
    fun getStatus(): String = attributes["status"] ?: attribute("action")
}
