/*
 * An insertion-ordered map of matched profiles by requested id, which prints itself as a JSON
 * object.
 */
package unnamed

import org.json.JSONObject

/**
 * The directory profiles the server matched, keyed by the id asked for. Its text is the JSON the
 * server sent.
 */
class ExactMatchResponse : LinkedHashMap<String, Any?>() {
    override fun toString(): String = JSONObject(this as Map<*, *>).toString()
}
