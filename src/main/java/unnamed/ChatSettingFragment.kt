/*
 * Builds the chat settings from an XML preference resource and makes one entry open the
 * archived-chat list activity.
 */
package unnamed

import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.welsanor.messaging.v2.archive.list.ArchiveListActivity
import welsanor.com.root.R

/**
 * Chat settings, offered when the server keeps an archive of messages: the archived
 * conversations, opened in their own list.
 */
class ChatSettingFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.settings_chat_preferences)
        // With no entry under this key nothing is wired; returning true marks the click handled.
        findPreference<Preference>("preference_archived_chats")?.setOnPreferenceClickListener {
            startActivity(Intent(requireContext(), ArchiveListActivity::class.java))
            true
        }
    }
}
