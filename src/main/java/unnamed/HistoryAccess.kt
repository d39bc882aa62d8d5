/*
 * Remembers, per user and conversation, that the server has no older messages, and load checks
 * this before asking for another page. The set lives in memory only, so after a restart each
 * conversation may be fetched once more. Reads and writes of the set are synchronized.
 */
package unnamed

import android.content.Context

/**
 * Which conversations of a user have no older messages on the server: scrolling to the top of
 * such a conversation fetches nothing more. Kept for the life of the process.
 */
object HistoryAccess {

    private val exhausted = HashSet<String>()

    @JvmStatic
    @Synchronized
    fun canLoadMore(context: Context, username: String, peerId: String): Boolean = "$username/$peerId" !in exhausted

    @JvmStatic
    @Synchronized
    fun markExhausted(context: Context, username: String, peerId: String) {
        exhausted.add("$username/$peerId")
    }

    /**
     * Fetches the messages exchanged with the user [peerId] that the server keeps from before
     * those stored here, unless it has none left.
     */
    @JvmStatic
    fun load(context: Context, username: String, peerId: String) {
        // An empty peer never loads.
        if (peerId.isEmpty() || !canLoadMore(context, username, peerId)) return
        ChatMessageManager.getInstance(context).loadMessages(peerId, "", PAGE, "",
            object : ChatMessageManager.ChatMessageFetchCallback {
                override fun onComplete(isFinish: Boolean) {
                    // Only a fetch that reports it reached the end marks the conversation; any
                    // other fetch leaves it loadable.
                    if (isFinish) markExhausted(context, username, peerId)
                }
            })
    }

    private const val PAGE = 20
}
