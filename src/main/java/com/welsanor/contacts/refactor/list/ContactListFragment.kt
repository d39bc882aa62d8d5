/*
 * Shows the contact list in a fast-scroll RecyclerView and keeps it in step with the LiveData
 * streams of the supplied ContactListViewModel. onCreateView inflates the binding and sets up
 * swipe-to-refresh, and onViewCreated then finds the views and subscribes them to the model. Both
 * the list stream and the cursor stream feed one adapter that is built lazily. Empty-state streams
 * swap the list for a placeholder, and click streams open ContactViewActivity. Progress of
 * favorite syncing from FavoriteContactSyncState is watched only between onStart and onStop and is
 * shown as snackbars.
 */
package com.welsanor.contacts.refactor.list

import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welsanor.contacts.R
import com.welsanor.contacts.refactor.FavoriteContactSyncState
import com.welsanor.contacts.refactor.list.ContactListViewModel.Filter
import com.welsanor.contacts.refactor.view.ContactViewActivity
import com.welsanor.frsiplibrary.presence.PresenceHelper
import com.google.android.material.snackbar.Snackbar
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import unnamed.AppSettings
import androidx.core.content.ContextCompat
import unnamed.Contact2
import unnamed.ContactCursorHandler
import unnamed.ContactEvent
import unnamed.ContactListAdapter
import unnamed.ContactListBinding
import unnamed.ContactPickerFragment
import unnamed.Event
import unnamed.EventObserver
import androidx.lifecycle.Observer
import org.json.JSONObject
import unnamed.Logger
import unnamed.TransferTabListener

/**
 * The view model comes from whoever creates the fragment, so every stream observed below belongs
 * to that one instance.
 */
class ContactListFragment(private val viewModel: ContactListViewModel) : Fragment() {
    private lateinit var binding: ContactListBinding
    private lateinit var recyclerView: FastScrollRecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Null means no adapter has been built for the current view yet; onViewCreated resets it so
     * that a recreated view gets a fresh adapter.
     */
    private var contactAdapter: ContactListAdapter? = null
    private lateinit var placeHolder: LinearLayout
    private lateinit var placeHolderText: TextView
    private lateinit var placeHolderImage: ImageView
    /**
     * Keeps the last indefinite progress snackbar so that a later call with isInProgress false can
     * dismiss that same instance.
     */
    private var snackbar: Snackbar? = null

    /**
     * Handler for swipe-to-refresh. It forces the default fetch and reloads the contact groups.
     */
    private fun refreshContacts() {
        viewModel.forceDefaultFetch()
        viewModel.reloadContactGroups()
    }

    private fun showFavoriteSnackbar(@StringRes text: Int) {
        Snackbar.make(binding.parentLayout, text, Snackbar.LENGTH_SHORT).show()
    }

    private fun openContactFromResult(event: Event<Contact2>) {
        event.getContentIfNotHandled()?.let {
            ContactViewActivity.start(requireActivity(), it)
        }
    }

    private fun openContact(contact: Contact2) {
        ContactViewActivity.start(requireActivity(), contact)
    }

    private fun openContactInEditMode(contact: Contact2) {
        ContactViewActivity.start(requireActivity(), contact, true)
    }

    private fun handleContactCursor(cursor: Cursor) {
        ContactCursorHandler.process(requireActivity(), cursor)
    }

    /**
     * Adds a ContactPickerFragment with no view under its tag, then asks it for permission with 5
     * and a listener that removes the picker again. The isDialogVisible value is not read.
     */
    private fun showDialogFragment(isDialogVisible: Boolean) {
        val fragment = ContactPickerFragment.newInstance()

        parentFragmentManager.beginTransaction()
            .add(fragment, ContactPickerFragment.fragmentTag)
            .commit()
        fragment.requestPermission(
            5,
            DialogDismissListener(this, fragment)
        )
    }

    /**
     * Presence changes re-run online filtering only while the ONLINE filter is active, so the list
     * tracks who is online; under any other filter the update is ignored here.
     */
    private fun onPresenceUpdated(presences: HashMap<*, *>) {
        if (viewModel.getFilter() != Filter.ONLINE)
            return
        Logger.log("presence Map updated : ")
        this.viewModel.filterOnlineContacts()
    }

    /**
     * Every emission after the first replaces the adapter's list and redraws all rows through
     * notifyDataSetChanged.
     */
    private fun showContacts(contacts: List<Contact2>) {
        recyclerView.visibility = View.VISIBLE
        placeHolder.visibility = View.GONE
        // The adapter is built on the first emission for each view and reused after. Presence is subscribed only
        // then, and LiveData hands a new observer its latest value, so the new adapter gets the
        // current presence map at once.
        var adapter = contactAdapter
        if (adapter == null) {
            adapter = ContactListAdapter(requireActivity(), contacts, viewModel = viewModel)
            contactAdapter = adapter
            recyclerView.adapter = adapter
            subscribePresence()
        } else {
            adapter.setContacts(contacts)
            adapter.notifyDataSetChanged()
        }
        Logger.log("********************Contacts shown in UI********************")
    }

    /**
     * Shares the adapter field with showContacts, so a cursor arriving after a list goes into the
     * same adapter through setCursor. The early return skips setCursor because the new adapter
     * already received the cursor in its constructor.
     */
    private fun showCursorContacts(cursor: Cursor) {
        recyclerView.visibility = View.VISIBLE
        placeHolder.visibility = View.GONE
        var adapter = contactAdapter
        if (adapter == null) {
            adapter = ContactListAdapter(requireActivity(), cursor = cursor, viewModel = viewModel)
            contactAdapter = adapter
            recyclerView.adapter = adapter
            subscribePresence()
            return
        }
        adapter.setCursor(cursor)
        adapter.notifyDataSetChanged()
    }

    /**
     * The placeholder text depends on the current filter: FAVORITE gives no_favorite_contact,
     * ONLINE gives no_online_contact, and any other filter gives no_contacts_available. A false
     * value brings the list back.
     */
    private fun updatePlaceholder(isEmpty: Boolean) {
        if (isEmpty) {
            recyclerView.visibility = View.GONE
            placeHolder.visibility = View.VISIBLE
            when (viewModel.getFilter()) {
                Filter.FAVORITE -> {
                    placeHolderText.text = requireActivity().getString(R.string.no_favorite_contact)
                }
                Filter.ONLINE -> {
                    placeHolderText.text = requireActivity().getString(R.string.no_online_contact)
                }
                else -> {
                    placeHolderText.text = requireActivity().getString(R.string.no_contacts_available)
                }
            }
        } else {
            recyclerView.visibility = View.VISIBLE
            placeHolder.visibility = View.GONE
        }
    }

    private fun updateRefreshing(isRefreshing: Boolean) {
        swipeRefreshLayout.isRefreshing = isRefreshing
    }

    /**
     * Reads the view model's current showPlaceholder value instead of the parameter. It only ever
     * shows the placeholder; hiding it happens through the show and updatePlaceholder paths.
     */
    private fun updatePlaceHolderVisibility(shouldShow: Boolean?) {
        if (viewModel.showPlaceholder.value == true) {
            recyclerView.visibility = View.GONE
            placeHolder.visibility = View.VISIBLE
        }
    }

    private fun ignoreEvent(event: ContactEvent?) {
        // Events are observed but not handled here.
    }

    /**
     * isFavoriteSyncCompleted chooses the message direction: null gives a generic message, true
     * gives the adding message and false gives the removing message.
     */
    private fun onFavoriteStatusChanged(isInProgress: Boolean) {
        var favoriteAction: Boolean? = FavoriteContactSyncState.isFavoriteSyncCompleted
        showFavoriteProgress(isInProgress, favoriteAction, binding.parentLayout)
    }

    /**
     * With isInProgress true, a new indefinite snackbar replaces the stored one. With false, the
     * stored one gets its selection reset and is dismissed; if none was ever made, nothing
     * happens. Every call that finds a stored snackbar adds another ProgressBar into its text's
     * parent layout.
     */
    private fun showFavoriteProgress(isInProgress: Boolean, changeToFavorites: Boolean?, view: View) {
        val messageRes = when {
            changeToFavorites == null -> R.string.favorite_in_progress_message
            changeToFavorites -> R.string.adding_favorite_in_progress_message
            else -> R.string.removing_favorite_in_progress_message
        }
        if (isInProgress) {
            snackbar = Snackbar.make(view, messageRes, Snackbar.LENGTH_INDEFINITE)
        }
        snackbar?.let {
            val contentLayout = it.view.findViewById<View>(com.google.android.material.R.id.snackbar_text).parent as ViewGroup
            contentLayout.addView(ProgressBar(it.context))
            if (isInProgress) {
                it.show()
            } else {
                viewModel.resetSelection()
                it.dismiss()
            }
        }
    }

    /**
     * Runs each time an adapter is built. Tying it to viewLifecycleOwner ends the subscription
     * together with the view.
     */
    private fun subscribePresence() {
        if (AppSettings.isServerVersionAtLeast53(context)) {
            Logger.log("Update Presence")
            PresenceHelper.getInstance(requireContext()).presenceMap.observe(viewLifecycleOwner, this::updatePresence)
        }
    }

    /**
     * Presence can arrive before any adapter exists; the safe call then drops it.
     */
    private fun updatePresence(presences: HashMap<String, JSONObject>?) {
        Logger.log("presence Map updated : ")
        contactAdapter?.setPresenceMap(presences)
    }


    /**
     * Starts a refresh on every start. These observers follow the fragment's own lifecycle, not
     * the view's, and onStop removes them so that the next onStart does not stack duplicates.
     */
    override fun onStart() {
        super.onStart()
        viewModel.refreshContacts()
        FavoriteContactSyncState.isInProgress.observe(this) { onFavoriteStatusChanged(it) }
        FavoriteContactSyncState.snackBarMessage.observe(this, EventObserver<Int> { showFavoriteSnackbar(it) })
    }

    /**
     * The RecyclerView here is new, so the adapter is cleared and the first contacts or cursor
     * emission builds a fresh one.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        contactAdapter = null
        placeHolder = view.findViewById(R.id.emptyPlaceHolder)
        placeHolderText = view.findViewById(R.id.placeHolderText)
        placeHolderImage = view.findViewById(R.id.placeHolderImage)
        recyclerView.visibility = View.VISIBLE
        placeHolder.visibility = View.GONE

        viewModel.getContactsLiveData().observe(viewLifecycleOwner, ::showContacts)
        viewModel.getCursorLiveData().observe(viewLifecycleOwner, ::showCursorContacts)
        viewModel.getEmptyState().observe(viewLifecycleOwner, EventObserver(::updatePlaceholder))
        viewModel.refreshing.observe(viewLifecycleOwner, ::updateRefreshing)
        viewModel.showPlaceholder.observe(viewLifecycleOwner, ::updatePlaceHolderVisibility)
        viewModel.contactEvents.observe(viewLifecycleOwner, ::ignoreEvent)
        // Both observers below receive each click event; this one opens the contact only when
        // getContentIfNotHandled yields content.
        viewModel.getContactClicks().observe(viewLifecycleOwner, ::openContactFromResult)
        viewModel.getContactClicks().observe(viewLifecycleOwner, EventObserver(::openContact))
        viewModel.getContactSelections().observe(viewLifecycleOwner, EventObserver(::openContactInEditMode))
        viewModel.getCursorClicks().observe(viewLifecycleOwner, EventObserver(::handleContactCursor))
        viewModel.getLoadingLiveData().observe(viewLifecycleOwner, EventObserver(::showDialogFragment))

        // This observer is separate from the one in subscribePresence: this one refilters the
        // online list, and that one pushes presence into the adapter.
        if (AppSettings.isServerVersionAtLeast53(context)) {
            PresenceHelper.getInstance(requireContext()).presenceMap.observe(viewLifecycleOwner, this::onPresenceUpdated)
        }
    }

    /**
     * The binding is inflated without attaching to the container, as the fragment manager attaches
     * the returned root. This method must run before onViewCreated and onStart, which use binding
     * and swipeRefreshLayout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = ContactListBinding.inflate(inflater, container, false)
        val root = binding.root

        val swipeRefreshLayout = root.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener { refreshContacts() }
        // The color resource IDs are resolved to color ints through ContextCompat, since the
        // method expects colors, not resource IDs.
        swipeRefreshLayout.setColorSchemeColors(
            *arrayOf(R.color.colorPrimary,
                R.color.colorPrimary,
                R.color.colorPrimary).map { ContextCompat.getColor(requireActivity(), it) }.toIntArray()
        )
        this.swipeRefreshLayout = swipeRefreshLayout

        return root
    }

    /**
     * Mirrors onStart so that the favorite-sync observers exist only while the fragment is
     * started.
     */
    override fun onStop() {
        super.onStop()
        FavoriteContactSyncState.isInProgress.removeObservers(this)
        FavoriteContactSyncState.snackBarMessage.removeObservers(this)
    }

    /**
     * Removes the picker through the fragment's parentFragmentManager, the manager that added it,
     * whether permission is granted or denied.
     */
    private class DialogDismissListener(fragment: ContactListFragment, dialog: ContactPickerFragment) :
        TransferTabListener.TransferTabCallback {
        private val fragment: ContactListFragment
        private  val dialog: ContactPickerFragment
        init {
            this.fragment = fragment
            this.dialog = dialog
        }
        override fun onPermissionGranted() {
            fragment.parentFragmentManager.beginTransaction().remove(dialog).commit()
        }

        override fun onPermissionDenied() {
            fragment.parentFragmentManager.beginTransaction().remove(dialog).commit()
        }

    }
}
