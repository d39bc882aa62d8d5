/*
 * Builds the call settings from XML and wires two of them. The call rate list shows the stored int
 * and also writes each choice as an int under pref_call_rate. The default is 0 when
 * FeatureFlags.isOemDevice() holds, else 1. Call forwarding starts disabled. It becomes editable
 * only after two chained server calls succeed: first the number id, then the forward for the
 * profile's username. Every callback checks isAdded first, because an answer can arrive after the
 * fragment has gone.
 */
package unnamed

import android.os.Bundle
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.settings.v2.RootSettingsCategoryActivity
import welsanor.com.root.R

/**
 * Call settings: the call rate (0 limits the bandwidth, 1 gives the best quality; the call engine
 * reads it as an int), call waiting, vibration, announcing the caller by voice, and forwarding
 * the user's calls to a number, read from and written to the server through the category screen's
 * view model.
 */
class CallSettingFragment : PreferenceFragmentCompat() {

    private val viewModel: CallSettingViewModel
        get() = (requireActivity() as RootSettingsCategoryActivity).viewModel

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.settings_call_preferences)
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val rateKey = getString(R.string.pref_call_rate)

        findPreference<ListPreference>(KEY_CALL_RATE)?.apply {
            // The list holds strings, so the stored int is turned into text such as "0" or "1" to
            // match an entry value.
            value = prefs.getInt(rateKey, if (FeatureFlags.isOemDevice()) 0 else 1).toString()
            setOnPreferenceChangeListener { _, newValue ->
                prefs.edit().putInt(rateKey, (newValue as String).toInt()).apply()
                true
            }
        }

        findPreference<EditTextPreference>(KEY_CALL_FORWARD)?.let { loadCallForward(it) }
    }

    private fun loadCallForward(preference: EditTextPreference) {
        preference.isEnabled = false
        val repository = viewModel.scheduleRepository
        // The forward is fetched only after the number id arrives. A failure at either step leaves
        // the preference disabled with the unavailable summary.
        repository.fetchNumberId(object : NumberIdCallback {
            override fun onNumberIdLoaded(numberId: String) {
                if (!isAdded) return
                repository.fetchCallForward(Profile.getUsername(requireContext()), object : CallForwardCallback {
                    override fun onCallForwardLoaded(callForward: String) {
                        if (!isAdded) return
                        showCallForward(preference, callForward)
                        preference.isEnabled = true
                        // Returning false stops the preference from storing the typed text itself.
                        // showCallForward writes it only after the server accepts the change, so a
                        // failed change keeps the old number.
                        preference.setOnPreferenceChangeListener { _, newValue ->
                            setCallForward(preference, (newValue as String).trim())
                            false
                        }
                    }

                    override fun onFailure(success: Boolean, errorMsg: String) = unavailable(preference)
                })
            }

            override fun onFailure(success: Boolean, errorMsg: String) = unavailable(preference)
        })
    }

    private fun setCallForward(preference: EditTextPreference, number: String) {
        // The preference is disabled while the request runs, so a second change cannot start
        // before the first is answered.
        preference.isEnabled = false
        viewModel.scheduleRepository.setCallForwarding(number, object : ScheduleActionCallback {
            override fun onSuccess() {
                if (!isAdded) return
                showCallForward(preference, number)
                preference.isEnabled = true
            }

            override fun onFailure(success: Boolean, errorMsg: String) {
                if (!isAdded) return
                preference.isEnabled = true
                // The text still holds the earlier number; only the summary reports the error.
                preference.summary = getString(R.string.call_forward_failed, errorMsg)
            }
        })
    }

    private fun showCallForward(preference: EditTextPreference, number: String) {
        preference.text = number
        // An empty number is shown as forwarding off.
        preference.summary = if (number.isEmpty()) getString(R.string.call_forward_off)
        else getString(R.string.call_forward_to, number)
    }

    private fun unavailable(preference: EditTextPreference) {
        if (!isAdded) return
        // The preference stays disabled until onCreatePreferences loads it again.
        preference.isEnabled = false
        preference.summary = getString(R.string.call_forward_unavailable)
    }

    companion object {
        const val KEY_CALL_RATE = "settings_call_rate"
        const val KEY_CALL_FORWARD = "settings_call_forward"
    }
}
