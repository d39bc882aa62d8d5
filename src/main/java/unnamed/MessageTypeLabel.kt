/*
 * Maps the SMS flag to the fixed label shown for the message's channel.
 */
package unnamed

/**
 * The channel a message went through, as shown over the list: "SMS" or "IM".
 */
object MessageTypeLabel {

    @JvmStatic
    fun of(isSms: Boolean): String = if (isSms) "SMS" else "IM"
}
