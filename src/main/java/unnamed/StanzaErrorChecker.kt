package unnamed

import org.jxmpp.jid.Jid

/**
 * Which error stanzas mean that a message was not delivered.
 */
object StanzaErrorChecker {

    /**
     * A not-acceptable error returned by a user or a group (an address with a local part) means the
     * message was refused; one from the server itself does not.
     */
    @JvmStatic
    fun shouldMarkAsFailed(from: Jid?): Boolean = from != null && from.hasLocalpart()
}
