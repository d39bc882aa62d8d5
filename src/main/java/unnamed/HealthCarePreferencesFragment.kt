/*
 * Settings screen with a mute-alert switch, a presence list and a stored unavailable reason, all
 * driven by the CallSettingViewModel passed to the constructor. onCreate finds the preferences
 * that onCreatePreferences built. onViewCreated adds the presence change listener, observes the
 * view model's LiveData and then asks it to load the presence. Presence changes go to the view
 * model. Its results come back as the list value, its summary, the enabled state of the
 * preferences, a reason dialog and a loading snackbar.
 */
package unnamed

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.welsanor.messaging.v2.migration.MessageMigration
import com.welsanor.settings.preference.DialogListPreference
import com.google.android.material.snackbar.Snackbar
import welsanor.com.root.R

class HealthCarePreferencesFragment(private val viewModel: CallSettingViewModel) :
        PreferenceFragmentCompat() {
  private var muteAlertPreference: SwitchPreference? = null
  private var presencePreference: DialogListPreference? = null
  private var reasonPreference: EditTextPreference? = null
  private var loadingSnackbar: Snackbar? = null

  private fun updatePresence(presence: Int, reason: String) {
    presencePreference?.value = presence.toString()
    updatePresenceSummary(reason)
  }

  private fun showReasonDialog() {
    // The dialog starts with the stored reason. Confirming writes value "1" and the typed reason
    // into the preferences and passes both to the view model. Closing it any other way changes
    // nothing.
    val builder = AlertDialog.Builder(activity)
    val viewInflated =
            layoutInflater.inflate(R.layout.preference_layout_default_edit_text, null)
    builder.setView(viewInflated)
    val editText = viewInflated.findViewById<EditText>(android.R.id.edit)
    editText.setText(reasonPreference!!.text)

    builder
            .setTitle(R.string.unavailable_reason)
            .setPositiveButton(
                    getString(R.string.ok),
                    { _, _ ->
                      val reason = editText.text.toString()
                      presencePreference!!.value = "1"
                      reasonPreference!!.text = reason
                      viewModel.setPresence(1, reason)
                    })

    builder.create().show()
  }

  private fun updatePresenceSummary(presence: String) {
    // getString needs an attached context, so the summary is left alone once the fragment is
    // detached.
    if (activity == null || context == null) {
      return
    }
    // The summary is the label of the selected entry. The given text is appended only when that
    // label equals the unavailable string, giving the label, then ": ", then the reason.
    var summary = "" + presencePreference!!.entry
    if (summary == getString(R.string.unavailable_presence)) {
      summary += ": $presence"
    }
    presencePreference!!.summary = summary
  }

  private fun getPreferencesResId() = R.xml.health_care_preferences

  override fun onResume() {
    super.onResume()
    viewModel.release()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    presencePreference!!.summary = ""
    presencePreference?.setOnPreferenceChangeListener { _, newValue ->
      val sipPresence = (newValue as String).toInt()
      if (viewModel.isValidPresence(sipPresence)) {
        presencePreference?.value = newValue
        updatePresenceSummary(reasonPreference?.text ?: return@setOnPreferenceChangeListener false)
        return@setOnPreferenceChangeListener false
      }
      false
    }

    // Observers are tied to viewLifecycleOwner, so they are removed when the view is destroyed and
    // added again for the next view.
    viewModel.muteAlertData().observe(
            viewLifecycleOwner,
            { isEnabled -> muteAlertPreference?.isEnabled = isEnabled })
    viewModel.presenceEnabledData().observe(
            viewLifecycleOwner,
            { isEnabled -> presencePreference?.isEnabled = isEnabled })
    viewModel.reasonRequestedData().observe(
            viewLifecycleOwner,
            {
              if (it) {
                showReasonDialog()
                // Resetting the flag after the dialog opens keeps a redelivered true value from
                // opening it a second time.
                viewModel.reasonRequestedData().value = false
              }
            }
    )
    viewModel.presenceSummaryData().observe(
            viewLifecycleOwner,
            {
              it?.let {
                updatePresence(it.first, it.second)
              }
            })

    viewModel.loadingData().observe(
            viewLifecycleOwner,
            {
              it?.let {
                showLoading(it)
              }
            })

    // Loading is requested only after every observer is attached, so its results reach all of
    // them.
    viewModel.loadPresence()
    super.onViewCreated(view, savedInstanceState)
  }

  override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    addPreferencesFromResource(getPreferencesResId())
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // super.onCreate runs onCreatePreferences, which inflates the preference XML, so
    // findPreference only finds these entries after that call.
    super.onCreate(savedInstanceState)

    muteAlertPreference = findPreference(getString(R.string.pref_mute_healthcare_alert))
    reasonPreference = findPreference(getString(R.string.pref_default_presence_reason))
    presencePreference = findPreference<DialogListPreference>(getString(R.string.pref_default_presence))
  }

  @SuppressLint("RestrictedApi")
  fun showLoading(loading: Boolean) {
    // The snackbar is built once with an indefinite length and a progress bar inside, and after
    // that it is only shown or dismissed. It stays hidden while a message migration is running,
    // even when loading is true.
    if (loadingSnackbar == null) {
      loadingSnackbar = Snackbar.make(requireView(), R.string.loading_presence,
              Snackbar.LENGTH_INDEFINITE)
      (loadingSnackbar?.view as Snackbar.SnackbarLayout).addView(ProgressBar(activity))
    }
    if (loading && !MessageMigration.isMigrating.value!!) loadingSnackbar?.show() else loadingSnackbar?.dismiss()
  }
}
