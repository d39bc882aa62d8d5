/*
 * Models one speed-dial entry that Gson reads and writes by its name and number fields, while the
 * global and selected flags stay out of the JSON. parseJsonArray builds entries from a server
 * JSONArray and can mark them global; isLocked and isPinned both just read that flag. Equality
 * covers name, number and the global flag, whereas uniqueKey looks only at the trimmed number.
 */
package unnamed

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.welsanor.contacts.refactor.fetch.FetchContacts
import com.welsanor.frsiplibrary.applications.FrsipApplication
import org.json.JSONArray

/**
 * One speed dial: a number with the name it shows. The user's own entries are kept on the server
 * as a JSON array of {"name", "number"}; global entries are set for everyone on the server and
 * can't be removed from the app (locked), and they are listed first (pinned). Whether an entry is
 * global or selected on the screen is never sent.
 */
class SpeedDial @JvmOverloads constructor(
    @SerializedName("name") private var name: String = "",
    @SerializedName("number") private var number: String = ""
) {
    /**
     * Transient, so Gson skips it both ways. An entry read by Gson is never global; only
     * parseJsonArray sets the flag.
     */
    @Transient
    private var global: Boolean = false

    @Transient
    private var selected: Boolean = false

    fun getNumber(): String = number

    fun setNumber(number: String) {
        this.number = number
    }

    fun getLabel(): String = name

    fun isGlobal(): Boolean = global

    fun isSelected(): Boolean = selected

    fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    /** Global entries belong to the server's list: they can't be selected for deletion. */
    fun isLocked(): Boolean = global

    /** Global entries come before the user's own. */
    fun isPinned(): Boolean = global

    /**
     * A number made only of spaces counts as not callable.
     */
    fun isCallable(): Boolean = number.isNotBlank()

    /**
     * The number is a parking spot of the server's range [start, end]; e.g. 701 with 700..719.
     * A range with a negative start or an end before the start holds nothing.
     */
    fun isInRange(start: Long, end: Long): Boolean {
        // The number is trimmed before parsing, so " 705 " is in 700..719. "70a" or an empty
        // number fails toLongOrNull and is never in range.
        if (start < 0 || end < start) return false
        val spot = number.trim().toLongOrNull() ?: return false
        return spot in start..end
    }

    /** Entries are told apart by their number: one speed dial per number. */
    fun uniqueKey(): String = number.trim()

    /** Its own name, or its number when it has none. */
    fun getDisplayName(context: Context): String = name.ifBlank { number }

    fun getName(context: Context): String = getDisplayName(context)

    /** The contact with this number; an empty contact when none has it. */
    fun getContact(context: Context): Contact2 = findContact(context.applicationContext as FrsipApplication)

    /**
     * Looks up the number as stored, untrimmed. getContact reaches this only when the application
     * context is a FrsipApplication; for any other type its cast throws.
     */
    fun findContact(application: FrsipApplication): Contact2 = FetchContacts.getContactByNumber(application, number)

    /** The user's entries of a server answer. */
    fun parseJson(array: JSONArray): List<SpeedDial> = parseJsonArray(array, false)

    /**
     * The entries of a server answer, each {"name", "number"}; entries without a number are left
     * out. [global] marks them as the server's global list.
     */
    fun parseJsonArray(array: JSONArray, global: Boolean): List<SpeedDial> {
        val list = ArrayList<SpeedDial>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            // Numbers are trimmed on parse and empty ones are skipped, so every parsed entry has a
            // non-empty trimmed number.
            val number = item.optString("number").trim()
            if (number.isEmpty()) continue
            // A missing name becomes "" through optString, so getDisplayName then falls back to
            // the number.
            list.add(SpeedDial(item.optString("name"), number).also { it.global = global })
        }
        return list
    }

    /**
     * The global flag takes part, so a global entry and a user entry with the same name and number
     * are not equal, although uniqueKey gives them the same key.
     */
    override fun equals(other: Any?): Boolean =
        other is SpeedDial && other.name == name && other.number == number && other.global == global

    /**
     * Combines the same three fields as equals, so equal entries hash alike.
     */
    override fun hashCode(): Int = (name.hashCode() * 31 + number.hashCode()) * 31 + global.hashCode()

    override fun toString(): String = "SpeedDial(name=$name, number=$number, global=$global)"
}
