/*
 * Stores the block list as one JSON array string in private SharedPreferences and rereads it on
 * every query, so there is no cache to keep in step. Writers read, change and write the whole list
 * under the object's lock. Queries match on jid and type only and ignore the domain.
 */
package com.welsanor.messaging.model

import android.content.Context
import org.json.JSONArray
import unnamed.Logger

/**
 * The block list kept on the device (one list per app; entries carry their domain). The message
 * handling asks it whether a sender is blocked; the block screens change it.
 */
object BlockRepository {
    private const val PREFERENCES = "com.welsanor.messaging.model.BlockRepository"
    private const val KEY_ITEMS = "items"

    @JvmStatic
    @Synchronized
    fun getAll(context: Context): List<BlockItem> {
        val text = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_ITEMS, "[]")
        // An unreadable stored list is logged and treated as empty; a following add or save then
        // overwrites it.
        return try {
            val array = JSONArray(text)
            (0 until array.length()).map { BlockItem.fromJson(array.getJSONObject(it)) }
        } catch (e: Exception) {
            Logger.error("Unreadable block list: %s", e.toString())
            emptyList()
        }
    }

    /** The entry of this user and type, if any. */
    @JvmStatic
    fun findBlockItem(context: Context, jid: String, type: BlockItem.BlockType): BlockItem? =
        getAll(context).firstOrNull { it.jid == jid && it.type == type }

    /**
     * Whether messages of this user are refused: an IM or All entry for the user, or for
     * everyone ("*").
     */
    @JvmStatic
    fun isBlocked(context: Context, user: String): Boolean = getAll(context).any {
        (it.jid == user || it.jid == "*") && it.type != BlockItem.BlockType.Call
    }

    /** Adds the entry (an existing one of the same user and type is replaced). */
    @JvmStatic
    @Synchronized
    fun add(context: Context, item: BlockItem) {
        // Replacing keeps one entry per user and type, and the new item goes to the end.
        save(context, getAll(context).filterNot { it.sameEntry(item) } + item)
    }

    /** Removes the entry of the same user and type; false when there was none. */
    @JvmStatic
    @Synchronized
    fun remove(context: Context, item: BlockItem): Boolean {
        val items = getAll(context)
        val kept = items.filterNot { it.sameEntry(item) }
        save(context, kept)
        // The list is written even when nothing matched; the change in size tells whether an entry
        // was removed.
        return kept.size != items.size
    }

    /**
     * The users whose messages are refused (IM or All entries), with the time each block started
     * (milliseconds).
     */
    @JvmStatic
    fun getBlocked(context: Context): Map<String, Long> =
        getAll(context).filter { it.type != BlockItem.BlockType.Call }.associate { it.jid to it.since }

    /**
     * Replaces the message blocks with the server's list (user id to the time the block started);
     * call blocks stay.
     */
    @JvmStatic
    @Synchronized
    fun save(context: Context, blocked: Map<String, Long>) {
        val items = getAll(context)
        val calls = items.filter { it.type == BlockItem.BlockType.Call }
        // A user with an All entry keeps All when the server still lists them. Every other listed
        // user becomes an IM entry with empty domain, name and note. A message entry, All
        // included, whose user the map omits is not carried over.
        val both = items.filter { it.type == BlockItem.BlockType.All }.map { it.jid }.toSet()
        save(context, calls + blocked.map { (id, since) ->
            BlockItem(id, "", if (id in both) BlockItem.BlockType.All else BlockItem.BlockType.IM, since = since)
        })
    }

    private fun save(context: Context, items: List<BlockItem>) {
        val array = JSONArray()
        items.forEach { array.put(it.toJson()) }
        val saved = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(KEY_ITEMS, array.toString()).commit()
        // commit writes synchronously and reports whether it succeeded; a false result is turned
        // into an exception for the caller.
        if (!saved) throw IllegalStateException("Block list not saved")
    }
}
