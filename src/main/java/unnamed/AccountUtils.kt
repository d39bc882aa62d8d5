package unnamed

import android.content.Context

/**
 * The signed-in account.
 */
object AccountUtils {

    /** The domain of the signed-in user's address. */
    @JvmStatic
    fun getDomain(context: Context): String = DomainUtils.getDomain(context)
}
