/*
 * Stores the original addressee in the element's to attribute, which getTo reads back.
 */
package unnamed

import com.welsanor.messaging.extensions.ImExtension

/**
 * Keeps whom a message was addressed to when the stanza's "to" is rewritten:
 * `<recipient to="bob@host"/>`.
 */
class RecipientExtension() : ImExtension("recipient") {

    constructor(to: String) : this() {
        setAttribute("to", to)
    }

    fun getTo(): String = attribute("to")
}
