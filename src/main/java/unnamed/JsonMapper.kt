/*
 * Flattens one level of a JSON object into text values: nested objects and arrays become their
 * JSON text, and JSONObject.NULL becomes "null".
 */
package unnamed

import org.json.JSONObject

/**
 * A JSON object as a map of its keys to their values as text.
 */
object JsonMapper {
    fun toMap(json: JSONObject): Map<String, String> {
        // Keeps the order in which keys() yields the keys.
        val map = LinkedHashMap<String, String>()
        json.keys().forEach { key -> map[key] = json.opt(key)?.toString().orEmpty() }
        return map
    }
}
