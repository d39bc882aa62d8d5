/*
 * Builds the notification settings screen from an XML preference resource and handles the ringtone
 * row in code. Tapping that row opens the system ringtone picker with the current choice
 * preselected. A picked tone is saved as a URI string under the pref_ringing_tone key, and the
 * row's summary is refreshed. When nothing has been saved yet, the tone falls back to
 * RingtoneDefaults.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import welsanor.com.root.R

/**
 * Notification settings: the ringtone calls ring with (picked with the system's ringtone picker),
 * vibration, and do not disturb.
 */
class NotificationSettingFragment(val viewModel: CallSettingViewModel) : PreferenceFragmentCompat() {

    private var ringtonePreference: Preference? = null

    /**
     * Registered as a property initializer because the activity result API needs registration
     * while the fragment is being created, not inside the click listener.
     */
    private val pickRingtone = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A cancelled picker or a result without a URI leaves the saved tone unchanged.
            val uri: Uri? = result.data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            if (uri != null) {
                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                    .putString(getString(R.string.pref_ringing_tone), uri.toString()).apply()
                showRingtone()
            }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.settings_notification_preferences)
        ringtonePreference = findPreference(getString(R.string.pref_ringing_tone))
        ringtonePreference?.setOnPreferenceClickListener {
            // The silent entry is not offered, and the existing URI makes the current tone appear
            // selected.
            pickRingtone.launch(Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentRingtone())))
            true
        }
        showRingtone()
    }

    private fun currentRingtone(): String =
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getString(getString(R.string.pref_ringing_tone), null)
            ?: RingtoneDefaults.getDefaultRingtoneUri(requireContext())

    private fun showRingtone() {
        val ringtone = RingtoneManager.getRingtone(requireContext(), Uri.parse(currentRingtone()))
        // When no Ringtone can be made for the URI, the summary shows the generic default label.
        ringtonePreference?.summary = ringtone?.getTitle(requireContext()) ?: getString(R.string.ringtone_default)
    }
}
