/*
 * An insertion-ordered map of the favourites answer, which prints itself back as a JSON object.
 */
package unnamed

import org.json.JSONObject

/**
 * The switchboard's favourite buddies ("favoriteData" and "groupData"). Its text is the JSON the
 * server sent.
 */
class FavoriteListResponse : LinkedHashMap<String, Any?>() {
    override fun toString(): String = JSONObject(this as Map<*, *>).toString()
}
