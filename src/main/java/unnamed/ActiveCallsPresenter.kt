/*
 * The presenter half of ContactListView2 for the transfer screen's calls tab. The constructor
 * registers it with the view; start then takes a snapshot of the core's calls, and search filters
 * that snapshot into shown, the list whose indices match the rows on screen. onItemClicked maps a
 * row index back through shown, so it always refers to the list last sent to the view.
 */
package unnamed

import android.content.Context
import com.welsanor.call.CallManager
import com.welsanor.call.R
import com.welsanor.contacts.picker.ContactPickerContract
import com.welsanor.frsiplibrary.applications.FrsipApplication
import org.linphone.core.Call
import org.linphone.core.Core

/**
 * Fills the transfer screen's first tab with the other calls in progress (every call but the one
 * being transferred). Picking one hands its call id to the listener, flagged as a call, so the
 * two calls are joined.
 */
class ActiveCallsPresenter(
    context: Context,
    private val view: ContactListView2,
    private val core: Core,
    private val transferredCallId: String,
    private val listener: ContactPickerContract.ContactSelectionListener
) : ContactListView2.Presenter {
    /**
     * The cast has no check, so the application must be a FrsipApplication, or building the
     * presenter throws.
     */
    private val application = context.applicationContext as FrsipApplication
    /**
     * The snapshot from the last start; it does not follow the core until start runs again.
     */
    private var calls: List<Call> = emptyList()
    private var shown: List<Call> = emptyList()

    init {
        view.setPresenter(this)
    }

    /** Lists the calls again; the screen calls it whenever a call changes state. */
    override fun start() {
        view.setEmptyMessage(application.getString(R.string.no_other_calls))
        // Leaves out the call being transferred, matched by call id, and calls already in End or
        // Released.
        calls = core.calls.filter { it.callLog.callId != transferredCallId && it.state != Call.State.End && it.state != Call.State.Released }
        search("")
    }

    override fun search(text: String) {
        // Blank text keeps every call. The name matches ignoring case ("ann" finds "Anna"); the
        // username matches case-sensitively anywhere ("23" finds "1234").
        shown = calls.filter { text.isBlank() || name(it).contains(text, true) || it.remoteAddress.username.orEmpty().contains(text) }
        view.showItems(shown.map { ContactListView2.Item(name(it), it.remoteAddress.username.orEmpty()) })
    }

    private fun name(call: Call): String = CallManager.getRemoteDisplayName(application, call).orEmpty()

    override fun onItemClicked(position: Int) {
        // A position outside shown is ignored.
        val call = shown.getOrNull(position) ?: return
        // Passes the call id with an empty map and true, marking the pick as a call.
        listener.onContactSelected(call.callLog.callId, LinkedHashMap(), true)
    }

    /**
     * There is nothing to release: the presenter holds no listener or subscription of its own.
     */
    override fun stop() {
    }
}
