/*
 * Shows and edits the user's presence through two preferences. Picking a state saves it with an
 * empty status, sends it through PresenceHelper and redraws both summaries. The status preference
 * opens the edit activity with the saved state. onResume reloads both from AppSettings, so a
 * status edited there shows on return.
 */
package unnamed

import android.content.Intent
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.welsanor.frsiplibrary.presence.PresenceHelper
import com.welsanor.frsiplibrary.presence.State
import com.welsanor.messaging.v2.edit.status.EditPresenceStatusDialogActivity
import welsanor.com.root.R

/**
 * The user's presence: the state others see (available, break, meeting…) and the status text that
 * goes with it, edited in EditPresenceStatusDialogActivity. A new state is sent with its default
 * text.
 */
class ChangeStatusSettingFragment(val viewModel: CallSettingViewModel) : PreferenceFragmentCompat() {

    private var statePreference: ListPreference? = null
    private var statusPreference: Preference? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.settings_change_status_preferences)
        statePreference = findPreference<ListPreference>(KEY_STATE)?.apply {
            // Labels and values come from State.values() in the same order, so entry i pairs with
            // that state's number as text.
            entries = State.values().map { getString(it.status) }.toTypedArray()
            entryValues = State.values().map { it.state.toString() }.toTypedArray()
            setOnPreferenceChangeListener { _, newValue ->
                val state = (newValue as String).toInt()
                AppSettings.savePresence(requireContext(), state, "")
                PresenceHelper.getInstance(requireContext()).updateStatus(PresenceStatusUpdate(state, ""))
                showPresence(state, "")
                // Returning false stops the preference from storing the value itself; showPresence
                // has already set it.
                false
            }
        }
        statusPreference = findPreference<Preference>(KEY_STATUS)?.apply {
            setOnPreferenceClickListener {
                startActivity(Intent(requireContext(), EditPresenceStatusDialogActivity::class.java)
                    .putExtra("state", AppSettings.getPresenceState(requireContext())))
                true
            }
        }
    }

    override fun onResume() {
        super.onResume()
        showPresence(AppSettings.getPresenceState(requireContext()), AppSettings.getPresenceStatus(requireContext()))
    }

    private fun showPresence(state: Int, status: String) {
        statePreference?.value = state.toString()
        statePreference?.summary = PresenceStatusText.forState(state, requireContext())
        // An empty status, as after any state change, shows the state's own text instead.
        statusPreference?.summary = status.ifEmpty { PresenceStatusText.forState(state, requireContext()) }
    }

    companion object {
        const val KEY_STATE = "settings_presence_state"
        const val KEY_STATUS = "settings_presence_status"
    }
}
