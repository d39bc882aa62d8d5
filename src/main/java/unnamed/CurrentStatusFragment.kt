/*
 * Shows the call-setting status choices as a list and lets the user pick one, backed by
 * CallSettingViewModel. onViewCreated finds the activity toolbar, sets the title, subscribes to
 * four LiveData streams and builds the RecyclerView with a StatusAdapter. Labels from statusLabels
 * are paired by index with values from statusValues. A tap hands the value at the tapped index to
 * viewModel.selectValue, and the selected pair or status coming back highlights the matching row.
 * While the view model reports loading, an indefinite snackbar with a spinner is shown.
 */
package unnamed

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.content.SharedPreferences
import android.widget.ProgressBar
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import welsanor.com.root.R

/**
 * Covers deprecated Fragment menu calls such as setHasOptionsMenu and onCreateOptionsMenu.
 */
@Suppress("DEPRECATION")
class CurrentStatusFragment(val viewModel: CallSettingViewModel) : Fragment() {
    private lateinit var prefs: SharedPreferences
    private lateinit var prefsEditor: SharedPreferences.Editor
    private var menu: Menu? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: StatusAdapter
    private var snackbar: Snackbar? = null
    private lateinit var itemClickListener: StatusAdapter.OnItemClickListener
    private var followRadio: RadioButton? = null
    private lateinit var toolbar: Toolbar
    /**
     * Parallel to entryValues: the label at index i belongs to the value at index i.
     */
    private lateinit var entries: ArrayList<CharSequence>
    private lateinit var entryValues: ArrayList<CharSequence>
    override fun onResume() {
        super.onResume()

        // Asks the view model to reload its data, then redraws the rows the adapter already holds.
        viewModel.refresh()
        adapter.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Looked up here: a fragment the system re-creates is created before its activity's views.
        toolbar = activity?.findViewById<View>(R.id.toolbar) as Toolbar

        val title = getString(R.string.current_status)
        setActionBarTitle(title)

        prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        prefsEditor = prefs.edit()

        // Registered before setupRecyclerView builds the adapter; LiveData delivers to
        // viewLifecycleOwner only once it is started, which is after onViewCreated returns.
        viewModel.loadingChanges.observe(viewLifecycleOwner, ::observeLoading)
        viewModel.statusLabels.observe(viewLifecycleOwner, ::observeEntries)
        viewModel.selectedPair.observe(viewLifecycleOwner, ::observeSelectedPair)
        viewModel.statusChanges.observe(viewLifecycleOwner, ::observeSelectedStatus)

        itemClickListener = object : StatusAdapter.OnItemClickListener {
            override fun onItemClick(index: Int) {
                // Exceptions, such as an index past entryValues or lists not yet set, are logged
                // rather than crashing the tap.
                try {
                    Logger.log("Selected Entries : %s ,Value : %s ,pos: %s", entries[index], entryValues[index], index)
                    viewModel.selectValue(entryValues[index])
                } catch (e: Exception) {
                    Logger.log(e.toString())
                }
            }
        }

        setupRecyclerView(view)
    }

    fun setActionBarTitle(title: String) {
        // When the fragment is detached, activity is null and nothing is set; a missing action bar
        // is skipped too.
        val appCompatActivity = activity as AppCompatActivity?
        if (appCompatActivity != null) {
            val bar = appCompatActivity.supportActionBar
            bar?.title = title
        }
    }

    private fun setupRecyclerView(rootView: View) {
        followRadio = rootView.findViewById(R.id.rb_follow)
        recyclerView = rootView.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)

        // The adapter starts empty; rows appear once observeEntries delivers labels.
        adapter = StatusAdapter(requireActivity(), arrayListOf(), itemClickListener)
        recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), LinearLayoutManager(context).orientation))
        recyclerView.adapter = adapter
    }

    private fun setEntries(newEntries: ArrayList<CharSequence>, newEntryValues: ArrayList<CharSequence>?) {
        entries = newEntries
        // entries is always replaced, but entryValues and the adapter items change only when a
        // values list exists; otherwise the old rows stay.
        newEntryValues?.let {
            entryValues = newEntryValues
            adapter.setItems(newEntries)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        this.menu = menu
        inflater.inflate(R.menu.save_menu, menu)
        // The save group is hidden and the toolbar's own items are cleared, so this screen shows
        // no menu actions.
        menu.setGroupVisible(R.id.group_save, false)
        toolbar.menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.current_status_fragment, container, false)

        return rootView
    }

    private fun observeLoading(loading: Boolean) {
        showLoadingSnackbar(loading)
    }

    private fun observeEntries(entries: ArrayList<CharSequence>) {
        // An empty label list is ignored and the current rows stay. statusValues is read at this
        // moment, not observed.
        if (entries.isNotEmpty()) {
            setEntries(entries, viewModel.statusValues.value as ArrayList<CharSequence>?)
        }
    }

    private fun observeSelectedPair(pair: Pair<String, Any?>) {
        try {
            Logger.log(pair.first, pair.second)
            // The first element of the pair is the value handed to the adapter.
            adapter.setSelectedValue(pair.first)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun observeSelectedStatus(selectedStatus: String?) {
        try {
            if (selectedStatus != null && ::adapter.isInitialized) {
                Logger.log("showSelectedStatus : $selectedStatus")
                // Maps a value to its label: with entryValues ["1","2"] and entries
                // ["Away","Busy"], "2" gives index 1 and highlights "Busy". An unknown value gives
                // -1, which throws and is caught below.
                adapter.setSelectedValue(entries[entryValues.indexOf(selectedStatus)].toString())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("RestrictedApi")
    private fun showLoadingSnackbar(show: Boolean) {
        // The snackbar is built once, on the first call while a view exists, with a ProgressBar
        // added to its layout. Later calls reuse it; while it is null, show and hide do nothing.
        if (snackbar == null && view != null) {
            snackbar = Snackbar.make(requireView(), R.string.simple_mode_loading_msg, Snackbar.LENGTH_INDEFINITE)
            with(snackbar!!.view as Snackbar.SnackbarLayout) {
                addView(ProgressBar(activity))
            }
        }
        if (show) {
            snackbar?.show()
        } else {
            snackbar?.dismiss()
        }
    }
}
