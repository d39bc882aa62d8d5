/*
 * getDomain defers entirely to Profile; getLocalPart is pure string work on a JID.
 */
package unnamed

import android.content.Context
import com.welsanor.frsiplibrary.profile.Profile

/**
 * The local user's domain and the parts of addresses.
 */
object DomainUtils {

    /** The XMPP domain of the signed-in user, the domain they signed in to. */
    @JvmStatic
    fun getDomain(context: Context): String = Profile.getDomain(context)

    /** "ann@host/phone" gives "ann"; text without "@" is returned as it is. */
    @JvmStatic
    fun getLocalPart(jid: String?): String {
        if (jid == null) return ""
        // The first '@' splits: "a@b@c" gives "a", and "@host" gives an empty part.
        val at = jid.indexOf('@')
        return if (at < 0) jid else jid.substring(0, at)
    }
}
