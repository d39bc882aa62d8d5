/*
 * Turns the server's meeting-form JSON into a CallTo that callers then query. CREATOR.parse walks
 * every CallType once. It reads each kind either from the single extension string or from that
 * kind's own JSON array, and keeps a CallToData list only for kinds that have entries. The hosts
 * object is copied into an ordered map. find then picks a target by kind and dialled value, and
 * UserNumber wraps one host's number-and-name pair.
 */
package unnamed

import androidx.collection.ArrayMap
import com.welsanor.virtualmeeting.data.model.CallType
import org.json.JSONObject

/**
 * One target a meeting can be called at: its kind, the text shown for it and the number dialled.
 */
data class CallToData(
    private val type: CallType,
    private val label: String,
    private val value: String?
) {
    fun callType(): CallType = type
    fun label(): String = label
    fun value(): String? = value
}

/**
 * A host a meeting can be organised for: the user number and the name shown for it.
 */
class UserNumber(private val pair: Pair<String, String>) {
    fun userNumber(): String = pair.first
    fun displayName(): String = pair.second
    /**
     * username returns pair.first, exactly as userNumber does.
     */
    val username: String get() = pair.first

    /**
     * Equality covers both the number and the name, so the same number with another name is a
     * different UserNumber.
     */
    override fun equals(other: Any?) = other is UserNumber && other.pair == pair
    override fun hashCode() = pair.hashCode()
    override fun toString() = "UserNumber(${pair.first}, ${pair.second})"
}

/**
 * The server's meeting form: the targets a meeting can be called at, by kind, and the hosts the
 * user may organise meetings for.
 */
class CallTo(
    val callTos: ArrayMap<CallType, List<CallToData>>,
    val hosts: LinkedHashMap<String, String>
) {
    /** The target of this kind and number, or null when the form offers none. */
    fun find(type: CallType, number: String?): CallToData? =
        callTos[type]?.firstOrNull { it.value() == number }

    override fun toString() = "CallTo(callTos=$callTos, hosts=$hosts)"

    object CREATOR {
        /**
         * Reads the form: "extension" (the user's own number, unlabelled: a new meeting's target
         * names no number, and its value is not shown), for each other kind the array under
         * its field key (entries with "value" and "label"), and "hosts" (user number to name).
         */
        fun parse(json: JSONObject): CallTo {
            val callTos = ArrayMap<CallType, List<CallToData>>()
            for (type in CallType.values()) {
                val key = type.typeFieldKey
                // A kind without a field key is read from the one extension string. An absent or
                // empty extension leaves the kind out of the map.
                if (key == null) {
                    val extension = json.optString("extension")
                    if (extension.isNotEmpty()) {
                        callTos[type] = listOf(CallToData(type, "", extension))
                    }
                    continue
                }
                val array = json.optJSONArray(key) ?: continue
                val items = ArrayList<CallToData>()
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    // A missing value reads as an empty string, and a missing label falls back to
                    // the value: an entry holding only value "12" gets label "12".
                    val value = item.optString("value")
                    items.add(CallToData(type, item.optString("label", value), value))
                }
                // Kinds with no usable entries get no key, so find returns null for them instead
                // of searching an empty list.
                if (items.isNotEmpty()) {
                    callTos[type] = items
                }
            }
            val hosts = LinkedHashMap<String, String>()
            json.optJSONObject("hosts")?.let { map ->
                map.keys().forEach { hosts[it] = map.optString(it, it) }
            }
            return CallTo(callTos, hosts)
        }
    }
}
