/*
 * Converts org.json trees into LinkedHashMaps and Lists by recursion, with JSONObject.NULL mapped
 * to Kotlin null.
 */
package unnamed

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON to plain Kotlin collections.
 */
object JsonUtils {

    /** The object's keys to their values; nested objects and arrays become maps and lists. */
    @JvmStatic
    fun toMap(json: JSONObject?): Map<String, Any?>? {
        // A null object gives null, not an empty map.
        if (json == null) return null
        val map = LinkedHashMap<String, Any?>()
        json.keys().forEach { key -> map[key] = unwrap(json.opt(key)) }
        return map
    }

    /**
     * Recurses through nested objects and arrays; numbers, strings and booleans stay as org.json
     * returned them, so [1, null] becomes listOf(1, null).
     */
    private fun unwrap(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { unwrap(value.opt(it)) }
        else -> value
    }
}
