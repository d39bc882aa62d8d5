/*
 * Turns the XML text of a message stanza into a Smack Message through Smack's own parser
 * utilities. Blank text gives null and is never parsed.
 */
package unnamed

import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.util.PacketParserUtils

/**
 * Reads stanzas from their XML text.
 */
object StanzaParser {

    /** The message stanza of the text, with the extensions the registered providers know. */
    @JvmStatic
    fun parseMessage(xml: String): Message? {
        if (xml.isBlank()) return null
        val parser = PacketParserUtils.getParserFor(xml)
        return PacketParserUtils.parseMessage(parser)
    }
}
