/*
 * Loads the app's own contacts and the device's native contacts through a ContactsRepository and
 * publishes them through LiveData. init must run first, because the repository and application are
 * lateinit and the default queries read them. Each fetch awaits its query in viewModelScope and
 * hands the Result to processResponse. processResponse posts errors to errorEvent and then runs
 * the caller's success handling. chooseNativeContact builds a display name from a cursor row,
 * looks up that contact's numbers, and reports the choice through listener, showing a picker
 * dialog when there are several numbers.
 */
package com.welsanor.call.parking.notify

import android.app.Application
import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.viewModelScope
import com.welsanor.contacts.refactor.data.source.ContactsRepository
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.network.retro.Result
import kotlinx.coroutines.launch
import unnamed.ApiError
import unnamed.AppSettings
import unnamed.BaseViewModel
import unnamed.Contact2
import unnamed.Event
import unnamed.Logger
import unnamed.NotifyListener
import unnamed.SearchQuery
import androidx.lifecycle.MutableLiveData

class NotifyContactListViewModel: BaseViewModel() {

    private lateinit var contactsRepository: ContactsRepository
    lateinit var application: Application
        private set

    var contacts = MutableLiveData<List<Contact2>>()
    var nativeContacts = MutableLiveData<Cursor>()
    var noContactsEvent = MutableLiveData<Event<Boolean>>()
    lateinit var errorEvent: MutableLiveData<ApiError>

    var listener: NotifyListener? = null

    /**
     * Call this before any fetch or search, since reading the lateinit repository or application
     * before it is set throws.
     */
    suspend fun init(app: Application) {
        application = app
        contactsRepository = ContactsRepository.create(app as FrsipApplication, app)
    }

    override fun onCleared() {
        super.onCleared()

        Logger.log("Cleared")
    }

    /**
     * Fetch contacts
     */
    fun fetchContacts(
        query: suspend () -> Result<List<Contact2>> = default(AppSettings.getFetchFirstTime(application))
    ) = viewModelScope.launch {
        // A non-null but empty list raises noContactsEvent and leaves contacts unchanged. Null
        // data on SUCCESS does nothing.
        processResponse(query()) { result ->
            if (result.status == Result.Status.SUCCESS) {
                val remoteResult = result.data
                if (remoteResult != null) {
                    Logger.log("Result = ${remoteResult.size}")
                    if (remoteResult.isNotEmpty())
                        contacts.setValue(remoteResult)
                    else
                        noContactsEvent.setValue(Event(true))
                }
            }
        }
    }

    fun fetchNative(
        query: suspend () -> Result<Cursor> = defaultNative()
    ) = viewModelScope.launch {
        processResponse(query()) { result ->
            if (result.status == Result.Status.SUCCESS) {
                val nativeResult = result.data
                Logger.log("Result = ${nativeResult?.count}")
                // A null cursor and a cursor with zero rows are both treated as having no
                // contacts.
                if (nativeResult != null && nativeResult.count > 0)
                    nativeContacts.setValue(nativeResult)
                else
                    noContactsEvent.setValue(Event(true))
            }
        }
    }

    /**
     * Returns a suspend lambda instead of running the query, so the repository is only called when
     * a fetch invokes it inside its coroutine.
     */
    private val default = { forceFetch: Boolean ->
        suspend { contactsRepository.getContacts(forceFetch) }
    }

    private val defaultNative = {
        suspend { contactsRepository.getNativeContacts() }
    }

    /**
     * Builds the same kind of deferred query as default, bound to a given SearchQuery, so it can
     * be passed as a fetch's query argument.
     */
    val defaultSearch = { search: SearchQuery ->
        suspend { contactsRepository.searchContacts(search) }
    }

    val nativeSearch = { search: SearchQuery ->
        suspend { contactsRepository.getNativeContacts(search) }
    }

    /**
     * The cursor must already be positioned on the chosen row, and id must be non-null because
     * id!! throws.
     */
    fun chooseNativeContact(cursor: Cursor, id: String?, activityContext: Context) = viewModelScope.launch {
        var firstName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA2)) ?: ""
        var lastName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3)) ?: ""

        val displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.DISPLAY_NAME)) ?: ""
        // For example, first name "Ana" and last name "Lee" give "Ana Lee" when the order setting
        // is 0, and "Lee Ana" otherwise. Only one part present gives that part alone, and neither
        // gives the display name.
        val mName = if (firstName.isEmpty() && lastName.isEmpty()) {
            displayName
        } else if (firstName.isNotEmpty() && lastName.isNotEmpty()) {
            if (AppSettings.getContactsOrderBy(application) == 0) {
                "$firstName $lastName"
            } else {
                "$lastName $firstName"
            }
        } else if (firstName.isEmpty()) {
            lastName
        } else {
            firstName
        }


        val nativeNumbers = contactsRepository.getNumbersOfNativeContact(id!!)
        val numbers = nativeNumbers.data
        // If the number lookup fails or returns no data, the listener still receives the name,
        // with no number.
        if (nativeNumbers.status != Result.Status.SUCCESS || numbers == null) {
            listener?.onContactSelected(name = mName)
            return@launch
        }

        if (numbers.size > 1) {
            val items = Array(numbers.size) { "" }
            var i = 0
            numbers.forEach { (number, type) ->
                items[i++] = number + if (type.isEmpty()) "" else " ($type)"
            }

            // Both the map's forEach and its keys iterate in the same order, so the tapped index
            // maps back to the number whose label was shown.
            val keys = ArrayList(numbers.keys)
            // show multiple contact numbers
            AlertDialog.Builder(activityContext)
                .setTitle("Select number")
                .setItems(items) { _, item ->
                    listener?.onContactSelected(name = mName, number = keys[item])
                }
                .show()
        } else {
            // has only one number
            var number = ""
            // With one entry this takes its key. With an empty map, number stays empty and is
            // still sent to the listener.
            numbers.forEach { (key, _) ->
                number = key
            }

            listener?.onContactSelected(name = mName, number = number)
        }
    }

    /**
     * An ERROR result posts its error and still reaches process, where the callers act only on
     * SUCCESS.
     */
    fun <T> processResponse(result: Result<T>, process: (Result<T>) -> Unit) {
        viewModelScope.launch {
            when(result.status) {
                Result.Status.ERROR -> errorEvent.setValue(result.error)
                Result.Status.LOADING, Result.Status.SUCCESS -> {}
            }
            process(result)
        }
    }
}
