package unnamed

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
        return if (at < 0) bare else bare.substring(at + 1)
    }

    /** "room@conference.host/ann@host/phone" gives "ann@host/phone". */
    @JvmStatic
    fun parseResource(jid: String?): String {
        if (jid == null) return ""
        val slash = jid.indexOf('/')
        return if (slash < 0 || slash + 1 > jid.length) "" else jid.substring(slash + 1)
    }

    /** "ann@host/phone" gives "ann@host". */
    @JvmStatic
    fun parseBareJid(jid: String?): String {
        if (jid == null) return ""
        val slash = jid.indexOf('/')
        return if (slash < 0) jid else jid.substring(0, slash)
    }
}
