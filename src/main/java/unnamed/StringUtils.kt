package unnamed

/**
 * String tests.
 */
object StringUtils {

    /** Whether [text] starts with [prefix]: an "sms" prefix marks an SMS user's id. */
    @JvmStatic
    fun matches(text: String?, prefix: String, ignoreCase: Boolean): Boolean =
        text != null && text.startsWith(prefix, ignoreCase)
}
