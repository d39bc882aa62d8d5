/*
 * Backs a contact list screen that reads either from the app's contact repository or, when native
 * source is on, from a native contacts cursor. Searches, default loads and refreshes are all
 * expressed as factories that build suspend query lambdas; the last lambda run for each source is
 * kept so that a refresh can replay it. Results go into LiveData, with one-shot Event wrappers for
 * empty state, loading and clicks. The list filter is applied after each successful repository
 * load, and taps are routed either to a chooser listener or to click events. The setters for
 * source, factories, listener and loaded state take effect on the next fetch or tap.
 */
package com.welsanor.contacts.refactor.list

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.database.Cursor
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.welsanor.contacts.R
import com.welsanor.contacts.refactor.data.ContactFilters
import com.welsanor.contacts.refactor.data.source.ContactsRepository
import com.welsanor.contacts.refactor.edit.ContactEditorActivity
import com.welsanor.contacts.refactor.viewmodel.BaseContactViewModel
import com.welsanor.frsiplibrary.network.retro.Result
import com.welsanor.frsiplibrary.presence.PresenceHelper
import kotlinx.coroutines.launch
import org.json.JSONObject
import unnamed.AppSettings
import unnamed.Contact2
import unnamed.ContactChooserListener
import unnamed.ContactGroup
import unnamed.ContactsLauncher
import unnamed.Event
import unnamed.Logger
import unnamed.PermissionUtils
import unnamed.SearchQuery

/**
 * Owns no cursor or contact data itself; each fetch replaces the value in the matching LiveData,
 * and observers read from there.
 */
class ContactListViewModel(private val repository: ContactsRepository) : BaseContactViewModel(repository) {

    private val contactsList = MutableLiveData<List<Contact2>>()
    private val contactGroups = MutableLiveData<List<ContactGroup>>()
    private val nativeCursors = MutableLiveData<Cursor>()
    private val emptyState = MutableLiveData<Event<Boolean>>()
    private val contactClicks = MutableLiveData<Event<Contact2>>()
    private val contactSelections = MutableLiveData<Event<Contact2>>()
    private val cursorClicks = MutableLiveData<Event<Cursor>>()
    private val emptyVisible = MutableLiveData<Event<Boolean>>()
    private val loadingState = MutableLiveData<Event<Boolean>>()

    /**
     * Changes three things: whether a refresh reloads groups, whether a first refresh forces a
     * fetch, and which click event a tap emits.
     */
    private var contactsLoaded: Boolean = false

    private var contactChooserListener: ContactChooserListener? = null

    private var chooserMode: Boolean = false

    /**
     * Each call of a factory builds a new lambda, so two queries compare equal only when they are
     * the very same instance; refreshContacts relies on this to spot the forced default query.
     */
    private var defaultQueryFactory: (Boolean) -> suspend () -> Result<List<Contact2>> =
        { forceFetch -> { repository.getContacts(forceFetch) } }

    private var searchQueryFactory: (SearchQuery) -> suspend () -> Result<List<Contact2>> =
        { search -> { repository.searchContacts(search) } }

    private var defaultNativeQueryFactory: () -> suspend () -> Result<Cursor> =
        { { repository.getNativeContacts() } }

    private var nativeSearchFactory: (SearchQuery) -> suspend () -> Result<Cursor> =
        { search -> { repository.getNativeContacts(search) } }

    /**
     * Chooses between the cursor path and the repository path in reset, search, refresh and
     * openEditor.
     */
    private var nativeSource: Boolean = false

    /**
     * The last repository query that was run, kept so refreshContacts can replay it; null until
     * the first fetch.
     */
    private var currentQuery: (suspend () -> Result<List<Contact2>>)? = null
    private var lastDefaultQuery: (suspend () -> Result<List<Contact2>>)? = null
    private var nativeQuery: (suspend () -> Result<Cursor>)? = null
    /**
     * Starts as the result of the same permission check fetchNative makes, and decides whether a
     * denied fetch also emits a loading event.
     */
    private var contactsPermission: Boolean = PermissionUtils.hasPermission(appContext(), 5)

    private var currentSearch: SearchQuery = SearchQuery("")
    private var currentFilter: Filter = Filter.ALL
    private var hasSearch: Boolean = false

    enum class Filter {
        ONLINE, ALL, FAVORITE
    }

    private fun fetchContactGroups(forceFetch: Boolean = false) {
        viewModelScope.launch {
            contactGroups.value = repository.getContactGroups(forceFetch)
        }
    }

    /**
     * Records the query before it runs, so a refresh replays it even if this load fails. Empty
     * state is reset to false first, and is raised again only by an empty result or an empty
     * filter. A failed status or null data leaves the list and the empty state untouched.
     */
    fun fetchContacts(query: suspend () -> Result<List<Contact2>>) {
        currentQuery = query
        cancelPendingRequests()
        emptyState.value = Event(false)
        viewModelScope.launch {
            deliverResult(query()) {
                if (it.status == Result.Status.SUCCESS) {
                    it.data?.let { result ->
                        Logger.debug("Result = ${result.size}")
                        if (result.isNotEmpty()) {
                            contactsList.value = result
                            // The filter runs on the list just posted, so observers first get the
                            // full list and then the filtered one. ONLINE filtering is skipped
                            // when the server version check fails, which leaves the list
                            // unfiltered.
                            when (currentFilter) {
                                Filter.ONLINE -> {
                                    if (AppSettings.isServerVersionAtLeast53(appContext())) {
                                        filterOnlineContacts()
                                    }
                                }
                                Filter.FAVORITE -> {
                                    filterFavoritesList()
                                }
                                else -> {
                                }
                            }
                        } else {
                            emptyState.value = Event(true)
                        }
                    }
                }
            }
        }
    }

    private fun fetchDefaultContacts(forceFetch: Boolean = false) {
        val query = defaultQueryFactory(forceFetch)
        // Only a forced query is remembered, so refreshContacts can tell when the last load was
        // forced and rebuild it as a plain load.
        if (forceFetch) lastDefaultQuery = query
        fetchContacts(query)
    }

    /**
     * When the permission is missing, nothing is queried and empty state is raised. The loading
     * event fires only if contactsPermission was still false, and then the flag is set to true, so
     * it fires at most once. If the initial check had passed, no loading event fires at all.
     */
    fun fetchNative(query: suspend () -> Result<Cursor>) {
        if (!PermissionUtils.hasPermission(appContext(), 5)) {
            emptyState.value = Event(true)
            if (!contactsPermission) {
                contactsPermission = true
                loadingState.value = Event(true)
            }
            return
        }
        // Only a query that passes the permission check is kept for replay.
        nativeQuery = query
        cancelPendingRequests()
        viewModelScope.launch {
            deliverResult(query()) {
                if (it.status == Result.Status.SUCCESS) {
                    val cursor = it.data
                    Logger.debug("Result = ${cursor?.count}")
                    // A null cursor and a cursor with zero rows are both treated as an empty
                    // result.
                    if (cursor != null && cursor.count > 0) {
                        nativeCursors.value = cursor
                    } else {
                        emptyState.value = Event(true)
                    }
                }
            }
        }
    }

    /**
     * Overwrites the list with only its favorites, so a later filter change must reload the data
     * to get the other contacts back.
     */
    private fun filterFavoritesList() {
        contactsList.value = contactsList.value?.filter { it ->
            it.isFavorite
        }

        contactsList.value?.let {
            if (it.isEmpty()) {
                emptyState.value = Event(true)
            }
        }
    }

    /**
     * Keeps contacts whose non-empty userId is in the presence map and whose "state" is 1, where a
     * missing state also counts as 1. For example, with a: {state 1}, b: {state 2} and c: {} in
     * the map, a and c are kept. If the map is null, every contact is dropped and empty state is
     * raised.
     */
    fun filterOnlineContacts() {
        if (currentFilter == Filter.ONLINE) {
            @Suppress("UNCHECKED_CAST")
            val presenceCache = PresenceHelper.getInstance(appContext()).presenceMap.value as HashMap<String, JSONObject>?
            if (currentFilter == Filter.ONLINE) {
                contactsList.value = contactsList.value?.filter {
                    it.userId.isNotEmpty()
                            && presenceCache?.containsKey(it.userId) == true
                            && presenceCache[it.userId]?.optInt("state", 1) == 1
                }
                contactsList.value?.let {
                    if (it.isEmpty()) {
                        emptyState.value = Event(true)
                    }
                }
            }
        }
    }

    fun getContactsLiveData(): MutableLiveData<List<Contact2>> = contactsList

    fun getCursorLiveData(): MutableLiveData<Cursor> = nativeCursors

    fun getLoadingLiveData(): MutableLiveData<Event<Boolean>> = loadingState

    fun getFilter(): Filter = currentFilter

    /**
     * Both flags are checked with non-short-circuit "and". For example, primary "Ann" and
     * secondary "Sales" give "Ann | Sales", and no info at all gives "".
     */
    fun displayName(contact: Contact2): String {
        return if (contact.hasPrimaryInfo and contact.hasSecondaryInfo) {
            "${contact.primaryInfo} | ${contact.secondaryInfo}"
        } else if (contact.hasPrimaryInfo and !contact.hasSecondaryInfo) {
            contact.primaryInfo
        } else if (!contact.hasPrimaryInfo and contact.hasSecondaryInfo) {
            contact.secondaryInfo
        } else {
            ""
        }
    }

    /**
     * Only the first column of the current search decides which field is shown. When that field is
     * empty, or the column is not one of those listed, the result falls back to displayName.
     */
    fun displayNameFor(contact: Contact2): String {
        return if (currentSearch.columns.isNotEmpty()) {
            when (currentSearch.columns.first()) {
                ContactFilters.Column.firstNamePronunciation,
                ContactFilters.Column.lastNamePronunciation -> {
                    if (contact.getPronunciation(appContext()).isNotEmpty()) {
                        contact.getPronunciation(appContext())
                    } else {
                        displayName(contact)
                    }
                }
                ContactFilters.Column.otherName -> {
                    if (contact.otherName.isNotEmpty()) {
                        contact.otherName
                    } else {
                        displayName(contact)
                    }
                }
                ContactFilters.Column.nameTitle -> {
                    if (contact.nameTitle.isNotEmpty()) {
                        contact.nameTitle
                    } else {
                        displayName(contact)
                    }
                }
                ContactFilters.Column.email -> {
                    if (contact.email.isNotEmpty()) {
                        contact.email
                    } else {
                        displayName(contact)
                    }
                }
                ContactFilters.Column.location -> {
                    if (contact.location.isNotEmpty()) {
                        contact.location
                    } else {
                        displayName(contact)
                    }
                }
                else -> {
                    displayName(contact)
                }
            }
        } else {
            displayName(contact)
        }
    }

    fun getEmptyState(): MutableLiveData<Event<Boolean>> = emptyState

    /**
     * Checks numbers in the order mobile, home, SMS, office, direct, and uses the first one whose
     * flag is set, otherwise the plain phone number. The SMS case uses a fixed prefix instead of
     * the string resource.
     */
    fun buildPhoneLabel(context: Activity, contact: Contact2): String {
        return if (contact.hasMobileNumber)
            context.getString(R.string.phone_no) + contact.mobileNumber
        else if (contact.hasHomeNumber)
            context.getString(R.string.phone_no) + contact.homeNumber
        else if (contact.hasSmsNumber)
            "SMS: ${contact.smsNumber}"
        else if (contact.hasOfficeNumber)
            context.getString(R.string.phone_no) + contact.officeNumber
        else if (contact.hasDirectNumber)
            context.getString(R.string.phone_no) + contact.directNumber
        else
            context.getString(R.string.phone_no) + contact.phoneNumber
    }

    /**
     * Uses the same priority order as buildPhoneLabel, but requires the number to contain the
     * search text. For example, with search "55", mobile "0123" and home "5550", the result is
     * "5550". If nothing matches, the plain phone number is returned even though it may not
     * contain the text.
     */
    fun matchingNumber(contact: Contact2): String {
        if (currentSearch.text.isEmpty()) {
            return ""
        }

        if (contact.hasMobileNumber.and(contact.mobileNumber.contains(currentSearch.text))) {
            return contact.mobileNumber
        }

        if (contact.hasHomeNumber.and(contact.homeNumber.contains(currentSearch.text))) {
            return contact.homeNumber
        }

        if (contact.hasSmsNumber.and(contact.smsNumber.contains(currentSearch.text))) {
            return contact.smsNumber
        }

        if (contact.hasOfficeNumber.and(contact.officeNumber.contains(currentSearch.text))) {
            return contact.officeNumber
        }

        if (contact.hasDirectNumber.and(contact.directNumber.contains(currentSearch.text))) {
            return contact.directNumber
        }

        return contact.phoneNumber
    }

    fun hasSearch(): Boolean = hasSearch

    override fun onCleared() {
        super.onCleared()
        Logger.debug("Cleared")
    }

    fun getContactClicks(): LiveData<Event<Contact2>> = contactClicks

    fun getEmptyVisible(): LiveData<Event<Boolean>> = emptyVisible

    fun getContactSelections(): LiveData<Event<Contact2>> = contactSelections

    fun getCursorClicks(): LiveData<Event<Cursor>> = cursorClicks

    /**
     * Clears the search text but leaves currentFilter as it is, and reloads without forcing.
     */
    fun resetSearch() {
        currentSearch = SearchQuery("")
        hasSearch = false
        if (nativeSource) {
            fetchNative(defaultNativeQueryFactory())
        } else {
            fetchDefaultContacts()
        }
    }

    /**
     * The key is compared against the localized labels, so an unknown key selects ALL. The current
     * search, even an empty one, is then run again, so the new filter applies to fresh results and
     * not to the list that an earlier filter already shrank.
     */
    fun applyFilterKey(key: String) {
        currentFilter = when (key) {
            appContext().getString(R.string.online) -> Filter.ONLINE
            appContext().getString(R.string.favorite) -> Filter.FAVORITE
            else -> Filter.ALL
        }

        applySearch(currentSearch)
    }

    /**
     * For the native source, replays the last native query or else the default one. For the
     * repository source, groups are loaded only while contactsLoaded is false. With no earlier
     * query, the first load is forced when contactsLoaded is true and plain otherwise.
     */
    fun refreshContacts() {
        if (nativeSource) {
            val queryCopy = nativeQuery ?: run {
                fetchNative(defaultNativeQueryFactory())
                return
            }
            fetchNative(queryCopy)
        } else {
            if (!contactsLoaded) {
                fetchContactGroups()
            }
            val queryCopy = currentQuery ?: run {
                if (contactsLoaded) {
                    forceDefaultFetch()
                } else {
                    fetchDefaultContacts()
                }
                return
            }

            // If the last query was the forced default, a new non-forced default query is built,
            // so refreshing does not keep forcing fetches.
            if (queryCopy == lastDefaultQuery) {
                fetchDefaultContacts()
            } else {
                fetchContacts(queryCopy)
            }
        }
    }

    /**
     * The search is stored before fetching, so displayNameFor and matchingNumber use it as soon as
     * results arrive.
     */
    fun applySearch(search: SearchQuery) {
        Logger.debug("Search : $search")
        currentSearch = search
        if (nativeSource) {
            fetchNative(nativeSearchFactory(search))
        } else {

            fetchContacts(searchQueryFactory(search))
        }
    }

    /**
     * The parameter is non-null, so this always turns chooser mode on, and nothing shown here
     * turns it off again.
     */
    fun setChooserListener(contactChooserListener: ContactChooserListener) {
        this.contactChooserListener = contactChooserListener
        if (this.contactChooserListener != null) {
            chooserMode = true
        }
    }

    fun setContactsLoaded(loaded: Boolean) {
        contactsLoaded = loaded
    }

    /**
     * Replacing a factory does not change the query already kept in currentQuery; the new factory
     * is used from the next default fetch on.
     */
    fun setDefaultQuery(default: (Boolean) -> suspend () -> Result<List<Contact2>>) {
        this.defaultQueryFactory = default
    }

    fun setSearchQuery(default: (SearchQuery) -> suspend () -> Result<List<Contact2>>) {
        this.searchQueryFactory = default
    }

    fun setNativeSource(isNativeSource: Boolean) {
        this.nativeSource = isNativeSource
    }

    fun reloadContactGroups() {
        fetchContactGroups(true)
    }

    /**
     * Raises emptyVisible as soon as the forced fetch is launched, before its result arrives.
     */
    fun forceDefaultFetch() {
        fetchDefaultContacts(true)
        emptyVisible.value = Event(true)
    }

    fun openEditor(context: Context) {
        if (nativeSource) {
            ContactsLauncher.launch(context)
        } else {
            ContactEditorActivity.start(context)
        }
    }

    /**
     * In chooser mode the listener gets the contact directly, or a number picked from a dialog
     * when there is more than one. Otherwise contactsLoaded chooses between the selection event
     * and the click event. postValue can be called from any thread and delivers later on the main
     * thread.
     */
    fun onContactClick(activityContext: Context, contact: Contact2) {
        if (chooserMode) {
            if (contact.getNumbers(appContext()).size > 1) {
                val numbers = contact.getNumbers(appContext())
                val items = numbers.entries.map {
                    // Each label is the number, followed by its map value in parentheses when that
                    // value is non-empty.
                    it.key + if (it.value.isEmpty()) "" else " (${it.value})"
                }.toTypedArray()
                // Keys are copied from the same map as items, so the tapped index picks the
                // matching entry. The listener gets that entry's number, its key.
                val keys = ArrayList(numbers.keys)
                val alert = AlertDialog.Builder(
                    activityContext,
                    android.R.style.ThemeOverlay_Material_Dialog_Alert
                )
                alert.setTitle("Select number")
                alert.setItems(items) { _, item ->
                    contactChooserListener?.onContactChosen(
                        contact.userId,
                        contact.getDisplayName(appContext()),
                        keys[item],
                        contact.email
                    )
                }
                alert.show()
            } else {
                // With zero or one number, the listener gets the contact's plain phone number and
                // not an entry from the numbers map.
                contactChooserListener?.onContactChosen(
                    contact.userId,
                    contact.getDisplayName(appContext()),
                    contact.phoneNumber,
                    contact.email
                )
            }
        } else if (contactsLoaded) {
            contactSelections.postValue(Event(contact))
        } else {
            contactClicks.postValue(Event(contact))
        }
    }

    /**
     * Column indices come from getColumnIndex, which returns -1 for a missing column; the lint
     * warning about this is suppressed.
     */
    @SuppressLint("Range")
    fun onNativeContactPicked(activityContext: Context, cursor: Cursor) {
        if (chooserMode) {
            // The id is read before the coroutine starts, while the cursor is still on the row
            // that was tapped. contact_id must not be null, because the !! throws.
            val contactId = cursor.getString(cursor.getColumnIndex("contact_id"))
            viewModelScope.launch {
                val firstName = cursor.getString(cursor.getColumnIndex("data2")) ?: ""
                val lastName = cursor.getString(cursor.getColumnIndex("data3")) ?: ""
                val fullName = cursor.getString(cursor.getColumnIndex("display_name")) ?: ""
                // For example, data2 "Ann" and data3 "Lee" give "Ann Lee" when the order setting
                // is 0 and "Lee Ann" otherwise. If only one part is set, that part is used; if
                // neither is, display_name is used.
                val name = if (firstName.isEmpty() && lastName.isEmpty())
                    fullName
                else if (firstName.isNotEmpty() && lastName.isNotEmpty()) {
                    if (AppSettings.getContactsOrderBy(appContext()) == 0) {
                        "$firstName $lastName"
                    } else {
                        "$lastName $firstName"
                    }
                } else if (firstName.isEmpty()) lastName else firstName

                val numbersResult = repository.getNumbersOfNativeContact(contactId!!)
                // When the number lookup fails or returns no data, the listener still gets the
                // name, but no number.
                if (numbersResult.status != Result.Status.SUCCESS || numbersResult.data == null) {
                    contactChooserListener?.onContactChosen(name = name)
                } else {
                    val numbers = numbersResult.data!!
                    if (numbers.size > 1) {
                        val items = numbers.entries.map {
                            it.key + if (it.value.isEmpty()) "" else " (${it.value})"
                        }.toTypedArray()
                        val keys = ArrayList(numbers.keys)
                        val alert = AlertDialog.Builder(
                            activityContext,
                            android.R.style.ThemeOverlay_Material_Dialog_Alert
                        )
                        alert.setTitle("Select number")
                        alert.setItems(items) { _, item ->
                            contactChooserListener?.onContactChosen(name = name, number = keys[item])
                        }
                        alert.show()
                    } else {
                        // With one number, its key is sent; with an empty map, an empty string is
                        // sent.
                        val number = numbers.keys.lastOrNull() ?: ""
                        contactChooserListener?.onContactChosen(name = name, number = number)
                    }
                }
            }
        } else {
            // Outside chooser mode the cursor itself is posted, so the observer reads whichever
            // row the cursor is on when the event is delivered.
            cursorClicks.postValue(Event(cursor))
        }
    }
}
