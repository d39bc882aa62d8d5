/*
 * Turns the call log into a searchable pick list of people. start observes the repository's call
 * logs for the resolved owner, at most LIMIT rows, with observeForever, and each delivery rebuilds
 * entries and reapplies an empty search. search narrows entries into shown, and clicks are
 * resolved against shown, so a position always means the row on screen. stop detaches the observer
 * and forgets the LiveData, so the next start loads afresh; observeForever is tied to no
 * lifecycle, so only stop ends the updates.
 */
package unnamed

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.welsanor.call.R
import com.welsanor.contacts.picker.ContactPickerContract
import com.welsanor.history.v2.data.source.HistoryRepository

/**
 * Fills the transfer screen's call history tab with the recent calls, newest first, each person
 * once. Picking one hands its number to the listener.
 */
class CallHistoryPresenter(
    private val application: Application,
    private val view: ContactListView2,
    private val listener: ContactPickerContract.ContactSelectionListener
) : ContactListView2.Presenter {
    private var calls: LiveData<List<CallRecord>>? = null
    private var entries: List<ContactListView2.Item> = emptyList()
    private var shown: List<ContactListView2.Item> = emptyList()
    /**
     * The timeStamp strings are compared as text, newest first. distinctBy then keeps the first
     * and newest row for each number, so a number called at 10:00 and 09:00 appears once, with the
     * 10:00 name.
     */
    private val observer = Observer<List<CallRecord>> { records ->
        entries = records.orEmpty().sortedByDescending { it.timeStamp }
            .map { record ->
                val incoming = record.callDirection == "CallIncoming"
                val name = if (incoming) record.fromDisplayName else record.toDisplayName
                // A blank name falls back to the number. Rows whose number is also empty are
                // dropped by the filter below.
                ContactListView2.Item(name.ifEmpty { record.number }, record.number)
            }
            .filter { it.subtitle.isNotEmpty() }
            .distinctBy { it.subtitle }
        view.showLoading(false)
        // An empty query passes every entry, so a fresh load shows the whole list.
        search("")
    }

    init {
        view.setPresenter(this)
    }

    override fun start() {
        view.setEmptyMessage(application.getString(R.string.no_call_history))
        // This keeps a second start without a stop from attaching a second observer.
        if (calls == null) {
            view.showLoading(true)
            val owner = CallTypes.resolve(application, FeatureFlags.isSpecialDevice())
            calls = HistoryRepository.getRepository(application).getCallLogs(owner, LIMIT).also { it.observeForever(observer) }
        }
    }

    override fun search(text: String) {
        // Names match without regard to case. Numbers must match exactly as typed.
        shown = entries.filter { text.isBlank() || it.title.contains(text, true) || it.subtitle.contains(text) }
        view.showItems(shown)
    }

    override fun onItemClicked(position: Int) {
        // A position outside shown is ignored instead of throwing.
        val entry = shown.getOrNull(position) ?: return
        listener.onContactSelected(entry.title, linkedMapOf(entry.subtitle to ""), false)
    }

    override fun stop() {
        calls?.removeObserver(observer)
        calls = null
    }

    companion object {
        private const val LIMIT = 100
    }
}
