/*
 * Mirrors the server's block list into BlockRepository and answers block checks from that local
 * copy. refresh sends a GetBlockList request through the shared request manager. The answer is
 * parsed into BlockItems, stored items the answer lacks are removed, and every fetched item is
 * added. isBlocked only reads the repository, so it reflects the last refresh that succeeded.
 */
package com.welsanor.messaging.util

import android.content.Context
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.model.BlockItem
import com.welsanor.messaging.model.BlockRepository
import com.welsanor.messaging.network.MessagingRequest
import org.json.JSONObject
import unnamed.DomainUtils
import unnamed.Logger

/**
 * Keeps the block list on the device (BlockRepository) up to date with the server's and tells
 * which received messages it drops.
 */
class BlockingManager private constructor(private val context: Context) {

    /**
     * Fetches the block list from the server and makes the device's list the same. The answer
     * holds "list", entries with the blocked user's "username" (an address), "type" (IM, Call or
     * All) and "name".
     */
    fun refresh() {
        val action = MessagingRequest.MessagingAction.GetBlockList
        val requestManager = Messaging.getInstance().getRequestManager()
        val request = MessagingRequest(requestManager, action, null, null,
            object : MessagingRequest.ResponseListener(action) {
                override fun onResponse(response: JSONObject) {
                    super.onResponse(response)
                    // An answer without "list" leaves the stored list untouched, while an empty
                    // list removes every stored entry.
                    val list = response.optJSONArray("list") ?: return
                    val fetched = ArrayList<BlockItem>()
                    for (i in 0 until list.length()) {
                        val entry = list.optJSONObject(i) ?: continue
                        val address = entry.optString("username")
                        if (address.isEmpty()) continue
                        // An unknown or missing type is stored as All.
                        val type = BlockItem.BlockType.values().firstOrNull { it.name == entry.optString("type") }
                            ?: BlockItem.BlockType.All
                        // The domain is the text after the first "@", and "" when the address has
                        // none.
                        val domain = if (address.contains("@")) address.substringAfter("@") else ""
                        fetched.add(BlockItem(DomainUtils.getLocalPart(address), domain, type, entry.optString("name")))
                    }
                    // Stored entries that no fetched entry matches by sameEntry are dropped first;
                    // then every fetched entry is handed to add, including ones already stored.
                    BlockRepository.getAll(context).filter { stored -> fetched.none { it.sameEntry(stored) } }
                        .forEach { BlockRepository.remove(context, it) }
                    fetched.forEach { BlockRepository.add(context, it) }
                    Logger.info("Block list refreshed: %d entries", fetched.size)
                }
            },
            MessagingRequest.ErrorListener(context, action))
        requestManager.add(request)
    }

    /**
     * Whether the message sent at [time] by [fromJid] is dropped: its sender's messages are
     * blocked.
     */
    fun isBlocked(time: String, fromJid: String): Boolean =
        BlockRepository.isBlocked(context, DomainUtils.getLocalPart(fromJid))

    companion object {
        @Volatile
        private var instance: BlockingManager? = null

        fun getInstance(context: Context): BlockingManager {
            // Double-checked creation under the companion's lock; the application context is kept
            // so the singleton holds no screen.
            return instance ?: synchronized(this) {
                instance ?: BlockingManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
