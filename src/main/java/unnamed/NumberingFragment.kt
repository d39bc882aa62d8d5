/*
 * Shows a numbering settings screen whose entries open status, schedule and timeslot screens, and
 * keeps it in step with the shared CallSettingViewModel. The preference XML is inflated during
 * super.onCreate, the four preferences are looked up right after it, and onViewCreated then binds
 * their clicks and observes the view model's LiveData. The observers update the current status
 * summary, the enabled state of the other three entries and a loading snackbar. The same view
 * model instance is handed on to CurrentStatusFragment, so both screens read and write the same
 * state.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.welsanor.messaging.v2.migration.MessageMigration
import com.welsanor.settings.preference.NormalPreference
import com.welsanor.settings.v2.RootSettingsCategoryActivity
import com.google.android.material.snackbar.Snackbar
import welsanor.com.root.R

class NumberingFragment(val viewModel: CallSettingViewModel) : PreferenceFragmentCompat() {

    private lateinit var preferenceCurrentStatus: NormalPreference
    private lateinit var preferenceTodaySchedule: Preference
    private lateinit var preferenceTimeslot: Preference
    private lateinit var preferenceStatus: Preference

    /**
     * Built on first use and then reused, so repeated loading events show and dismiss one
     * snackbar.
     */
    private var loadingSnackbar: Snackbar? = null

    @SuppressLint("RestrictedApi")
    private fun updateLoadingSnackbar(show: Boolean) {
        if (loadingSnackbar == null) {
            // requireView throws before the view exists, so this is only called from observers
            // started in onViewCreated.
            loadingSnackbar = Snackbar.make(requireView(), R.string.loading_schedule_please_wait, Snackbar.LENGTH_INDEFINITE)
            val contentLay = loadingSnackbar?.view as Snackbar.SnackbarLayout
            contentLay.addView(ProgressBar(activity))
        }

        // The loading indicator stays hidden while a message migration is running
        if (show && !MessageMigration.isMigrating.value!!) {
            loadingSnackbar?.show()
        } else {
            loadingSnackbar?.dismiss()
        }
    }

    /**
     * Only currentStatusValue is used; it becomes the summary and clears the loading flag.
     */
    private fun setCurrentStatus(currentStatusValue: String, label: String) {
        preferenceCurrentStatus.summary = currentStatusValue
        viewModel.statusLoading.value = false
        preferenceCurrentStatus.isEnabled = true
    }

    private fun bindPreferenceClicks() {
        preferenceCurrentStatus.setOnPreferenceClickListener {
            requireActivity()
                .supportFragmentManager
                .beginTransaction()
                .replace(R.id.flContainer, CurrentStatusFragment(viewModel))
                .addToBackStack(null)
                .commit()
            // Returning false marks the click as not handled, so any default action the preference
            // defines still runs after this navigation.
            return@setOnPreferenceClickListener false
        }

        preferenceTodaySchedule.setOnPreferenceClickListener {
            startActivity(Intent(activity, viewModel.todayScheduleActivityClass))
            return@setOnPreferenceClickListener false
        }

        preferenceTimeslot.setOnPreferenceClickListener {
            startActivity(Intent(activity, viewModel.timeslotActivityClass))
            return@setOnPreferenceClickListener false
        }

        preferenceStatus.setOnPreferenceClickListener {
            startActivity(Intent(activity, viewModel.statusActivityClass))
            return@setOnPreferenceClickListener false
        }
    }

    /**
     * Matches by position in two parallel lists: if values are [a, b] and labels are [A, B],
     * selecting b gives index 1 and summary B. A value that is not in the list gives index -1. The
     * lookup then throws, and the catch only logs it, leaving the summary and loading state as
     * they were.
     */
    private fun applyStatusSelection(selectedStatusValue: String?) {
        try {
            val allStatusValues: ArrayList<CharSequence>? =
                viewModel.statusValues.value as ArrayList<CharSequence>?
            val allStatusLabels: ArrayList<CharSequence>? =
                viewModel.statusLabels.value as ArrayList<CharSequence>?

            // Show the label that belongs to the selected status value
            val label = allStatusLabels?.let {
                val index = allStatusValues?.indexOf(selectedStatusValue as CharSequence)
                allStatusLabels[index!!]
            }

            preferenceCurrentStatus.summary = label
            viewModel.statusLoading.value = false
            preferenceCurrentStatus.isEnabled = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getPreferenceXml(): Int {
        return R.xml.numbering_preference
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setActionBarTitle(getString(RootSettingsCategoryActivity.Category.NUMBERING.value))
        bindPreferenceClicks()

        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // Until the view model reports a status, the summary comes from the stored preference, or
        // from the select_status text when nothing is stored.
        preferenceCurrentStatus.summary = sharedPrefs.getString("preference_current_status", getString(R.string.select_status))

        // Observers tied to viewLifecycleOwner stop when the view is destroyed, so a back stack
        // return does not stack duplicate observers.
        viewModel.preferencesEnabled.observe(viewLifecycleOwner) { enabled ->
            preferenceTodaySchedule.isEnabled = enabled
            preferenceTimeslot.isEnabled = enabled
            preferenceStatus.isEnabled = enabled
        }

        viewModel.currentStatusChanges.observe(viewLifecycleOwner) {
            // An empty status value is ignored, so the summary read from shared preferences stays
            // in place.
            if (it.first.isNotEmpty()) {
                setCurrentStatus(it.first, it.second)
            }
        }

        viewModel.statusChanges.observe(viewLifecycleOwner) {
            it?.let {
                applyStatusSelection(it)
            }
        }

        viewModel.loadingChanges.observe(viewLifecycleOwner) {
            it?.let { updateLoadingSnackbar(it) }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(getPreferenceXml())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These lookups need super.onCreate to have run first, because that call triggers
        // onCreatePreferences, which inflates the XML. A missing key throws here.
        preferenceCurrentStatus = findPreference("preference_current_status")!!
        preferenceTodaySchedule = findPreference("preference_today_schedule")!!
        preferenceTimeslot = findPreference("preference_timeslot")!!
        preferenceStatus = findPreference("preference_status")!!
    }

    fun setActionBarTitle(title: String) {
        // Nothing happens when the fragment is detached or the host has no support action bar.
        val appCompatActivity = activity as AppCompatActivity?
        appCompatActivity?.let { it.supportActionBar?.title = title }
    }
}
