/*
 * Holds one Gson with default settings and uses its toJsonTree; a null value gives JsonNull rather
 * than null.
 */
package unnamed

import com.google.gson.Gson
import com.google.gson.JsonElement

/**
 * Turns objects into JSON (their fields, under their serialized names); its text is what the
 * server is sent.
 */
object JsonSerializer {
    private val gson = Gson()

    @JvmStatic
    fun toJson(value: Any?): JsonElement = gson.toJsonTree(value)
}
