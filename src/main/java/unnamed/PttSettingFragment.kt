/*
 * The screen's preferences, with their keys and defaults, all come from the
 * settings_ptt_preferences XML resource.
 */
package unnamed

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import welsanor.com.root.R

/**
 * Push-to-talk settings: do not disturb (no push-to-talk messages are played) and control with
 * the headset button, which AppSettings.isPttControlledWithHeadset reads.
 */
class PttSettingFragment(val viewModel: CallSettingViewModel) : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Inflates that resource into the root screen.
        addPreferencesFromResource(R.xml.settings_ptt_preferences)
    }
}
