/*
 * Splits XMPP address text into bare address, local part, domain and resource by plain string
 * search, and wraps jxmpp's JidCreate and Resourcepart factories for Smack. Local part and domain
 * are always taken from the bare form, so only the first "/" splits the address and an "@" in the
 * resource never counts. Null input gives "" from every parse function.
 */
package unnamed

import org.jxmpp.jid.EntityBareJid
import org.jxmpp.jid.Jid
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart

/**
 * Parts of an XMPP address "local@domain/resource" given as text; a part the address lacks is "".
 */
object JidUtils {

    /** "ann@host/phone" gives "ann"; an address without "@" has no local part. */
    @JvmStatic
    fun parseLocalpart(jid: String?): String {
        if (jid == null) return ""
        val bare = parseBareJid(jid)
        val at = bare.indexOf('@')
        return if (at <= 0) "" else bare.substring(0, at)
    }

    /** "ann@host/phone" gives "host". */
    @JvmStatic
    fun parseDomain(jid: String?): String {
        if (jid == null) return ""
        val bare = parseBareJid(jid)
        val at = bare.indexOf('@')
        // Without "@" the whole bare text is the domain: "host/phone" gives "host".
        return if (at < 0) bare else bare.substring(at + 1)
    }

    /** "room@conference.host/ann@host/phone" gives "ann@host/phone". */
    @JvmStatic
    fun parseResource(jid: String?): String {
        if (jid == null) return ""
        // Only the first "/" counts, so the resource keeps any later "/" or "@"; "ann@host" gives
        // "".
        val slash = jid.indexOf('/')
        return if (slash < 0 || slash + 1 > jid.length) "" else jid.substring(slash + 1)
    }

    /** The address as Smack takes it. */
    @JvmStatic
    fun toJid(jid: String): Jid = JidCreate.from(jid)

    /** A user's or room's address without resource ("room@conference.host"). */
    @JvmStatic
    fun toEntityBareJid(jid: String): EntityBareJid = JidCreate.entityBareFrom(jid)

    /** A room nickname: the member's full address, as the chat's rooms name their members. */
    @JvmStatic
    fun toResourcepart(nickname: String): Resourcepart = Resourcepart.from(nickname)

    /** "ann@host/phone" gives "ann@host". */
    @JvmStatic
    fun parseBareJid(jid: String?): String {
        if (jid == null) return ""
        // Cuts at the first "/"; text without one comes back unchanged.
        val slash = jid.indexOf('/')
        return if (slash < 0) jid else jid.substring(0, slash)
    }
}
