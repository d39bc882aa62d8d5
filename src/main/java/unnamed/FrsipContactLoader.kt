/*
 * Splits contact search into a view and a presenter. FrsipContactLoader asks the provider for
 * matches on the IO dispatcher and pushes them to the view on the main thread. ContactAdapter
 * shows the matches as cells that report taps to a listener. A loader is made by loadContacts and
 * then tied to its view by register. Searches started before register still finish, but their
 * results are dropped.
 */
package unnamed

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.virtualmeeting.data.contacts.BaseContact
import com.welsanor.virtualmeeting.data.contacts.frsipcontact.FrsipContactProvider
import com.welsanor.virtualmeeting.ui.attendeesearch.components.ContactSearchCell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Told which contact the user picked. */
interface OnContactClickListener {
    fun onContactClick(contact: BaseContact)
}

/** Told which contact a search cell was tapped for. */
fun interface OnContactSelectedListener {
    fun onContactSelected(contact: BaseContact)
}

/** The contact search as its presenter sees it. */
interface ContactSearchView {
    fun setPresenter(presenter: ContactSearchPresenter)
    fun showContacts(contacts: MutableList<BaseContact>)
}

/** What the contact search asks of its presenter. */
interface ContactSearchPresenter {
    /** Shows all contacts. */
    fun start()

    /** Shows the contacts matching the query (all for an empty one). */
    fun search(query: String)
}

/**
 * The contacts of the search list, one [ContactSearchCell] each.
 */
class ContactAdapter(private val listener: OnContactClickListener) : RecyclerView.Adapter<ContactAdapter.ContactHolder>() {
    private var contacts: List<BaseContact> = emptyList()

    class ContactHolder(val cell: ContactSearchCell<BaseContact>) : RecyclerView.ViewHolder(cell)

    /**
     * The given list is kept as is and every row is redrawn.
     */
    fun setContacts(contacts: List<BaseContact>) {
        this.contacts = contacts
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ContactHolder(ContactSearchCell(parent.context, null))

    override fun onBindViewHolder(holder: ContactHolder, position: Int) {
        // The cell gets a callback that forwards the tapped contact to the listener, so the cell
        // never holds the listener itself.
        holder.cell.setContact(contacts[position]) { listener.onContactClick(it) }
    }

    override fun getItemCount() = contacts.size
}

/**
 * Searches the server's contacts in the local contacts database and shows the result in the view;
 * a new query replaces the search still running.
 */
class FrsipContactLoader private constructor(private val provider: FrsipContactProvider) : ContactSearchPresenter {
    /**
     * A main-thread scope, so results reach the view on the UI thread. SupervisorJob keeps one
     * failed search from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var view: ContactSearchView? = null
    private var running: Job? = null

    override fun start() = search("")

    override fun search(query: String) {
        // Cancelling the older search keeps a slower earlier query from overwriting newer results.
        // withContext checks for cancellation when it returns, so showContacts is skipped for a
        // cancelled search.
        running?.cancel()
        running = scope.launch {
            val contacts = withContext(Dispatchers.IO) {
                provider.setQuery(query)
                provider.contacts
            }
            view?.showContacts(contacts.toMutableList())
        }
    }

    companion object {
        fun loadContacts(context: Context) = FrsipContactLoader(FrsipContactProvider(context))

        /** Makes the loader the view's presenter. */
        fun register(view: ContactSearchView, loader: FrsipContactLoader) {
            loader.view = view
            view.setPresenter(loader)
        }
    }
}
