/*
 * Presenter of a contact picker tab. search loads contacts from the repository on the main scope,
 * keeps the list, and shows it as rows of name and primary number. A click maps the row position
 * back to the stored contact.
 */
package unnamed

import android.content.Context
import com.welsanor.contacts.R
import com.welsanor.contacts.picker.ContactPickerContract
import com.welsanor.contacts.refactor.data.source.ContactsRepository
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.network.retro.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Fills a picker tab with the frSIP phonebook (as stored, fetched from the server when nothing
 * is) and hands a tapped contact with its numbers to the listener.
 */
class FrsipContactsPresenter(
    context: Context,
    private val view: ContactListView2,
    private val listener: ContactPickerContract.ContactSelectionListener
) : ContactListView2.Presenter {
    private val context = context.applicationContext
    /**
     * The application context is cast to FrsipApplication, so any other application class fails
     * here with a ClassCastException.
     */
    private val repository = ContactsRepository.create(this.context as FrsipApplication, this.context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var query: Job? = null
    private var contacts: List<Contact> = emptyList()

    init {
        view.setPresenter(this)
    }

    override fun start() {
        view.setEmptyMessage(context.getString(R.string.no_contacts_available))
        search("")
    }

    override fun search(text: String) {
        query?.cancel()
        view.showLoading(true)
        query = scope.launch {
            val result = if (text.isBlank()) repository.getContacts(false)
            else repository.searchContacts(ContactSearch(text))
            // Any non-success result, or a success without data, leaves the list empty, the same
            // as having no contacts.
            contacts = if (result.status == Result.Status.SUCCESS) result.data ?: emptyList() else emptyList()
            view.showLoading(false)
            view.showItems(contacts.map { ContactListView2.Item(it.getDisplayName(context), it.getPrimaryNumber()) })
        }
    }

    override fun onItemClicked(position: Int) {
        // A position outside the last loaded list, such as a click during a reload, is ignored.
        val contact = contacts.getOrNull(position) ?: return
        listener.onContactSelected(contact.getDisplayName(context), contact.getNumbers(context), true)
    }

    override fun stop() {
        // Cancels the scope itself, not just the running query. Later search calls therefore
        // launch nothing, and the presenter cannot be started again.
        scope.cancel()
    }
}
