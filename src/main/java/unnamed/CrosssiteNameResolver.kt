package unnamed

import android.content.Context
import com.welsanor.messaging.common.Messaging

/**
 * Names of users of other sites (cross-site servers).
 */
object CrosssiteNameResolver {

    /**
     * The name the directory holds for "[id]@[domain]"; the id as shown when it holds none.
     */
    @JvmStatic
    fun resolveName(context: Context, id: String, domain: String): String {
        val details = Messaging.getInstance().getUserDirectory().getUserDetails("$id@$domain")
        val name = listOf(details["firstName"] ?: "", details["lastName"] ?: "")
            .filter { it.isNotEmpty() }
            .joinToString(" ")
        return name.ifEmpty { id.av10toUrl() }
    }
}
