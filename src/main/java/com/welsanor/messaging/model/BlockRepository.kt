package com.welsanor.messaging.model

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The users the signed-in user blocked from chatting, each with the time (milliseconds) the block
 * started, as BlockingManager last fetched them.
 */
object BlockRepository {

    private const val PREFERENCES = "com.welsanor.messaging.model.BlockRepository"
    private const val KEY_BLOCKED = "BLOCKED"

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /** Replaces the stored list: user id to the time the block started. */
    @JvmStatic
    fun save(context: Context, blocked: Map<String, Long>) {
        val list = JSONArray()
        blocked.forEach { (id, since) -> list.put(JSONObject().put("id", id).put("since", since)) }
        preferences(context).edit().putString(KEY_BLOCKED, list.toString()).apply()
    }

    /** User id to the time the block started. */
    @JvmStatic
    fun getBlocked(context: Context): Map<String, Long> {
        val list = JSONArray(preferences(context).getString(KEY_BLOCKED, "[]"))
        val blocked = LinkedHashMap<String, Long>()
        for (i in 0 until list.length()) {
            val item = list.getJSONObject(i)
            blocked[item.getString("id")] = item.optLong("since", 0)
        }
        return blocked
    }

    /** Whether messages of the user (by id, the local part of the address) are blocked. */
    @JvmStatic
    fun isBlocked(context: Context, userId: String): Boolean = getBlocked(context).containsKey(userId)
}
