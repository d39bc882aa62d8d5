/*
 * Reads the user's pickup groups from the default shared preferences, under the profile's key
 * prefix plus PREF_KEY, and turns each into an immutable name-and-number pair. getDisplayName
 * prefers the stored name and otherwise falls back to the contact found for the number. A missing
 * preference or unreadable JSON gives an empty list instead of an error.
 */
package unnamed

import android.content.Context
import androidx.preference.PreferenceManager
import com.welsanor.contacts.refactor.fetch.FetchContacts
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.profile.Profile
import org.json.JSONArray
import org.json.JSONException

/**
 * A pickup group of the signed-in user, as the dialer shows it: a button named [name] that picks
 * up a call ringing in the group by dialling the pickup prefix followed by [number]. The call
 * settings keep the user's groups on the device, per profile, as a JSON array of
 * {"name", "number"} under [PREF_KEY].
 */
data class SpeedDialEntry(val name: String, val number: String) {

    /**
     * The name the entry shows: its own, or without one the name of the contact with its number;
     * "" when neither is known.
     */
    fun getDisplayName(context: Context): String {
        // A name equal to the number counts as no name, and that is what getAll stores when the
        // JSON has no name.
        if (name.isNotEmpty() && name != number) return name
        // When the application is not a FrsipApplication, no contact lookup is possible and the
        // stored name is returned.
        val application = context.applicationContext as? FrsipApplication ?: return name
        // An empty contact name falls back to the stored name, which may be "" or the number
        // itself.
        return FetchContacts.getContactByNumber(application, number).getDisplayName(context).ifEmpty { name }
    }

    companion object {
        const val PREF_KEY = "com.welsanor.key.pickup.groups"

        /**
         * The user's pickup groups in their saved order; entries without a number are left out.
         */
        fun getAll(context: Context): List<SpeedDialEntry> {
            // The key is prefixed per profile, so each profile keeps its own list.
            val saved = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(Profile.getKeyPrefix(context) + PREF_KEY, null) ?: return emptyList()
            return try {
                val array = JSONArray(saved)
                (0 until array.length()).mapNotNull { index ->
                    val group = array.optJSONObject(index) ?: return@mapNotNull null
                    val number = group.optString("number")
                    // optString's fallback turns a missing name into the number itself, so
                    // {"number":"12"} becomes ("12", "12").
                    if (number.isEmpty()) null else SpeedDialEntry(group.optString("name", number), number)
                }
            } catch (e: JSONException) {
                Logger.error(e, "Unreadable pickup groups")
                emptyList()
            }
        }
    }
}
