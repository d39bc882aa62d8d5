package unnamed

/**
 * An entry of the app's chat directory: a group chat room or a contact, by its address [jid], the
 * [name] shown for it and the [server] it is on ("" for the local one).
 */
data class Room(
    val jid: String,
    val name: String,
    val server: String
)
