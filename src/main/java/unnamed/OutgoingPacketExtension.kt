/*
 * Stores the recipient as the to attribute of an outgoing element and reads it back from there.
 */
package unnamed

import com.welsanor.messaging.extensions.ImExtension

/**
 * Marks a message that the local user sent from another device; [to] is whom it was sent to:
 * `<outgoing to="bob@host"/>`.
 */
class OutgoingPacketExtension() : ImExtension("outgoing") {

    constructor(to: String) : this() {
        setAttribute("to", to)
    }

    val to: String
        get() = attribute("to")
}
