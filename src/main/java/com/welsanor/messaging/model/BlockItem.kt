/*
 * Holds one block-list entry and converts it to and from the JSON that BlockRepository stores,
 * writing the type under its enum name.
 */
package com.welsanor.messaging.model

import org.json.JSONObject

/**
 * An entry of the block list: a user (jid; "*" for everyone) of a domain whose messages (IM),
 * calls (Call) or both (All) are refused.
 */
class BlockItem(
    var jid: String = "",
    var domain: String = "",
    var type: BlockType = BlockType.All,
    var name: String = "",
    var note: String = "",
    /** When the block started (milliseconds); 0 when not known. */
    var since: Long = 0
) {
    /**
     * The names are what the stored JSON holds, so renaming a constant makes stored entries of
     * that type read back as All.
     */
    enum class BlockType {
        Call, IM, All
    }

    fun toJson(): JSONObject = JSONObject()
        .put("jid", jid)
        .put("domain", domain)
        .put("type", type.name)
        .put("name", name)
        .put("note", note)
        .put("since", since)

    /** The same user and type (name and note aside). */
    fun sameEntry(other: BlockItem): Boolean = jid == other.jid && domain == other.domain && type == other.type

    override fun toString(): String = "BlockItem($jid@$domain, $type)"

    companion object {
        /**
         * Missing fields read as empty strings and since reads as 0; a missing or unrecognised
         * type falls back to All.
         */
        @JvmStatic
        fun fromJson(json: JSONObject): BlockItem = BlockItem(
            json.optString("jid"),
            json.optString("domain"),
            BlockType.values().firstOrNull { it.name == json.optString("type") } ?: BlockType.All,
            json.optString("name"),
            json.optString("note"),
            json.optLong("since", 0))
    }
}
