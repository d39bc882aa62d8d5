/*
 * Builds and reads group membership changes on the ImExtension model. One constructor lists the
 * users concerned as user children; the other addresses an invited user through room, stanza and
 * server attributes. The getters read either form back.
 */
package com.welsanor.messaging.extensions

import com.welsanor.messaging.v2.data.User

/**
 * A change of the members of a group: who was invited or who left. Sent in the group with the
 * members concerned (`<user id="ann" server="site"/>`), or to an invited user with the group's
 * address, the stanza id of the group message and the group's server.
 */
class GroupPacketExtension() : ImExtension("group") {

    enum class GroupAction(val value: String) {
        INVITE("invite"),
        LEAVE("leave");

        companion object {
            fun from(value: String): GroupAction? = values().firstOrNull { it.value == value }
        }
    }

    /** [withServerNames]: each user's server is sent along (cross-site groups). */
    constructor(action: GroupAction, users: List<User>, withServerNames: Boolean) : this() {
        setAttribute("action", action.value)
        users.forEach {
            val user = LinkedHashMap<String, String>()
            user["id"] = it.id
            // The server attribute is left out when it was not requested or when the user has
            // none; getUsers then reads an empty server name.
            if (withServerNames && it.serverName.isNotEmpty()) {
                user["server"] = it.serverName
            }
            children.add("user" to user)
        }
    }

    constructor(action: GroupAction, groupJid: String?, stanzaId: String?, serverName: String) : this() {
        setAttribute("action", action.value)
        // setAttribute drops null values, so a null group jid or stanza id omits that attribute,
        // and getGroupJid then returns an empty string.
        setAttribute("room", groupJid)
        setAttribute("stanza", stanzaId)
        if (serverName.isNotEmpty()) {
            setAttribute("server", serverName)
        }
    }

    /**
     * Null when the action is missing or is neither invite nor leave.
     */
    fun getAction(): GroupAction? = GroupAction.from(attribute("action"))

    /** The users listed, as new (unstored) users. */
    fun getUsers(): MutableList<User> = children.filter { it.first == "user" }
        .map { User(it.second["id"] ?: "", it.second["server"] ?: "") }
        .toMutableList()

    fun getGroupJid(): String = attribute("room")

    fun getServerName(): String = attribute("server")
}
