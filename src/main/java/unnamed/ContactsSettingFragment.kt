/*
 * Fills a preference screen from the settings_contacts_preferences XML; the preference framework
 * stores changes itself, so no code here handles them.
 */
package unnamed

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import welsanor.com.root.R

/**
 * Contacts settings: how names are ordered (0 first name first, 1 last name first), which
 * AppSettings.getContactsOrderBy reads.
 */
class ContactsSettingFragment(val viewModel: CallSettingViewModel) : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.settings_contacts_preferences)
    }
}
