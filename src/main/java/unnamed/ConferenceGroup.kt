/*
 * Models a user group that can be invited as one, and turns the server's JSON array of groups into
 * a list.
 */
package unnamed

import org.json.JSONArray

/**
 * A group of users that can be invited to a conference at once, as the group list returns it.
 */
data class ConferenceGroup(val id: String = "", val name: String = "") {

    /**
     * Reads the entries (id, name) of a group list; an entry without an id is skipped.
     */
    fun parse(list: JSONArray): List<ConferenceGroup> {
        val groups = ArrayList<ConferenceGroup>()
        for (i in 0 until list.length()) {
            // Non-object entries are skipped; for example, [{"id":"7","name":"A"},{"name":"B"},5]
            // gives one group, and a missing name becomes an empty string.
            val item = list.optJSONObject(i) ?: continue
            val id = item.optString("id")
            if (id.isNotEmpty()) {
                groups.add(ConferenceGroup(id, item.optString("name")))
            }
        }
        return groups
    }
}
