/*
 * Builds a display name from the first and last names the user directory holds for an id at a
 * domain, and falls back to the id itself.
 */
package unnamed

import android.content.Context
import com.welsanor.messaging.common.Messaging

/**
 * Names of users of other sites (cross-site servers).
 */
object CrosssiteNameResolver {

    /** Hears a name once it is known. */
    interface Callback {
        fun onNameResolved(name: String)
    }

    /** As [resolveName], told to [callback]. */
    @JvmStatic
    fun resolveName(context: Context, id: String, domain: String, callback: Callback) {
        // Calls back synchronously, on the caller's thread, before returning.
        callback.onNameResolved(resolveName(context, id, domain))
    }

    /**
     * The name the directory holds for "[id]@[domain]"; the id as shown when it holds none.
     */
    @JvmStatic
    fun resolveName(context: Context, id: String, domain: String): String {
        val details = Messaging.getInstance().getUserDirectory().getUserDetails("$id@$domain")
        // Empty parts are dropped before joining: first "A" and last "" give "A", both given give
        // "A B", and neither gives the fallback.
        val name = listOf(details["firstName"] ?: "", details["lastName"] ?: "")
            .filter { it.isNotEmpty() }
            .joinToString(" ")
        return name.ifEmpty { id.av10toUrl() }
    }
}
