package com.welsanor.messaging.util

import android.content.Context
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.model.BlockRepository
import com.welsanor.messaging.network.MessagingRequest
import org.json.JSONObject
import unnamed.DomainUtils
import unnamed.Logger

/**
 * Keeps the list of users the signed-in user blocked (BlockRepository) up to date with the server
 * and tells which received messages it drops.
 */
class BlockingManager private constructor(private val context: Context) {

    /**
     * Fetches the block list from the server and stores it. The answer holds "list", entries with
     * "username" and "time" (seconds) the block started.
     */
    fun refresh() {
        val action = MessagingRequest.MessagingAction.GetBlockList
        val requestManager = Messaging.getInstance().getRequestManager()
        val request = MessagingRequest(requestManager, action, null, null,
            object : MessagingRequest.ResponseListener(action) {
                override fun onResponse(response: JSONObject) {
                    super.onResponse(response)
                    val list = response.optJSONArray("list") ?: return
                    val blocked = LinkedHashMap<String, Long>()
                    for (i in 0 until list.length()) {
                        val item = list.optJSONObject(i) ?: continue
                        val id = DomainUtils.getLocalPart(item.optString("username"))
                        if (id.isNotEmpty()) {
                            blocked[id] = item.optLong("time", 0) * 1000
                        }
                    }
                    BlockRepository.save(context, blocked)
                    Logger.info("Block list refreshed: %d users", blocked.size)
                }
            },
            MessagingRequest.ErrorListener(context, action))
        requestManager.add(request)
    }

    /**
     * Whether a message sent at [time] (seconds, as the server gives it) by [fromJid] was sent
     * while its sender was blocked.
     */
    fun isBlocked(time: String, fromJid: String): Boolean {
        val since = BlockRepository.getBlocked(context)[DomainUtils.getLocalPart(fromJid)] ?: return false
        val sentAt = ((time.toDoubleOrNull() ?: 0.0) * 1000).toLong()
        return sentAt >= since
    }

    companion object {
        @Volatile
        private var instance: BlockingManager? = null

        fun getInstance(context: Context): BlockingManager {
            return instance ?: synchronized(this) {
                instance ?: BlockingManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
