/*
 * Presents the device's contacts in a picker tab. start sets the empty message and runs an empty
 * search. Each search reads the contacts on the IO dispatcher and shows them on the main thread. A
 * click then reads the chosen contact's numbers and passes them to the selection listener. All of
 * this work runs in one scope that stop cancels.
 */
package unnamed

import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import com.welsanor.contacts.R
import com.welsanor.contacts.picker.ContactPickerContract
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fills a picker tab with the device's own contacts (those with a number) and hands a tapped
 * contact with its numbers to the listener.
 */
class PhoneContactsPresenter(
    context: Context,
    private val view: ContactListView2,
    private val listener: ContactPickerContract.ContactSelectionListener
) : ContactListView2.Presenter {
    private class PhoneContact(val id: String, val name: String)

    /**
     * Only the application context is kept, because the IO work may outlast the screen.
     */
    private val context = context.applicationContext
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and the Main dispatcher
     * means every view call runs on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var query: Job? = null
    private var contacts: List<PhoneContact> = emptyList()

    init {
        view.setPresenter(this)
    }

    override fun start() {
        view.setEmptyMessage(context.getString(R.string.no_phone_contacts))
        search("")
    }

    override fun search(text: String) {
        // Cancelling the earlier search keeps its late results from replacing newer ones.
        query?.cancel()
        view.showLoading(true)
        query = scope.launch {
            // contacts changes only when a search completes, so a click during loading maps to the
            // list that is still on screen.
            contacts = withContext(Dispatchers.IO) {
                NativeContactsUtil.getContactsCursor(context, ContactSearch(text)).use { cursor ->
                    val id = cursor.getColumnIndexOrThrow(StructuredName.CONTACT_ID)
                    val name = cursor.getColumnIndexOrThrow(StructuredName.DISPLAY_NAME)
                    val rows = ArrayList<PhoneContact>()
                    while (cursor.moveToNext()) {
                        // A null id or name becomes "" instead of failing.
                        rows.add(PhoneContact(cursor.getString(id) ?: "", cursor.getString(name) ?: ""))
                    }
                    rows
                }
            }
            view.showLoading(false)
            view.showItems(contacts.map { ContactListView2.Item(it.name, "") })
        }
    }

    override fun onItemClicked(position: Int) {
        // A position that is not in the current list is ignored.
        val contact = contacts.getOrNull(position) ?: return
        scope.launch {
            val numbers = withContext(Dispatchers.IO) { NativeContactsUtil.getNumbers(context, contact.id) }
            listener.onContactSelected(contact.name, numbers, true)
        }
    }

    override fun stop() {
        // After this, the cancelled scope starts nothing, so later searches or clicks do nothing.
        scope.cancel()
    }
}
