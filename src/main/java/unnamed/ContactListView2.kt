/*
 * A searchable list fragment whose content and tap handling belong to an attached Presenter. The
 * presenter pushes items, an empty message and a loading flag in, and the fragment reports edits,
 * taps, start and stop back. That state lives in fields that outlive the views, and updateViews
 * re-applies it whenever it changes or the views are rebuilt.
 */
package unnamed

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.contacts.R

/**
 * One tab of a picker: a search field over a list of entries (contacts, calls…). What it lists and
 * what a tap does is its presenter's business; the presenter attaches itself.
 */
class ContactListView2 : Fragment() {

    /** An entry of the list: a title (the name) and a subtitle (a number, a label). */
    class Item(val title: String, val subtitle: String)

    /** Fills a ContactListView2 and acts on it. */
    interface Presenter {
        /** The view is shown: load the entries. */
        fun start()

        /** The search text changed (empty: everything). */
        fun search(text: String)

        /** The entry at this position was tapped. */
        fun onItemClicked(position: Int)

        /** The view is gone: stop what runs. */
        fun stop()
    }

    /**
     * When null, edits, taps, start and stop go nowhere, so it must be set before onViewCreated
     * for start to fire.
     */
    private var presenter: Presenter? = null
    private var items: List<Item> = emptyList()
    private var loading = false
    private var emptyMessage = ""
    /**
     * These are null before onViewCreated and after onDestroyView, hence the safe calls; state set
     * in the meantime is applied by the next updateViews.
     */
    private var list: RecyclerView? = null
    private var emptyView: TextView? = null
    private var progress: ProgressBar? = null
    /**
     * Outlives the views and is reattached to each new RecyclerView; it reads items directly.
     */
    private val adapter = ItemAdapter()

    fun setPresenter(presenter: Presenter) {
        this.presenter = presenter
    }

    fun getItems(): List<Item> = items

    fun showItems(items: List<Item>) {
        this.items = items
        adapter.notifyDataSetChanged()
        updateViews()
    }

    /** Shown instead of the list while it is empty. */
    fun setEmptyMessage(message: String) {
        emptyMessage = message
        updateViews()
    }

    fun showLoading(loading: Boolean) {
        this.loading = loading
        updateViews()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_contact_picker_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        list = view.findViewById<RecyclerView>(R.id.pickerList).also {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        emptyView = view.findViewById(R.id.pickerEmpty)
        progress = view.findViewById(R.id.pickerProgress)
        view.findViewById<EditText>(R.id.pickerSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Fires after every edit, deletions included; a null Editable is reported as "".
                presenter?.search(s?.toString() ?: "")
            }
        })
        // Applies state that was pushed before the views existed, then lets the presenter start
        // loading.
        updateViews()
        presenter?.start()
    }

    override fun onDestroyView() {
        // Stopped while the views still exist; the fields keep items, message and loading for a
        // later view.
        presenter?.stop()
        list = null
        emptyView = null
        progress = null
        super.onDestroyView()
    }

    private fun updateViews() {
        progress?.visibility = if (loading) View.VISIBLE else View.GONE
        // Example: zero items while loading shows the progress bar over an empty list; once
        // loading is false, the message replaces the list.
        val empty = items.isEmpty() && !loading
        emptyView?.visibility = if (empty) View.VISIBLE else View.GONE
        emptyView?.text = emptyMessage
        list?.visibility = if (empty) View.GONE else View.VISIBLE
    }

    private inner class ItemAdapter : RecyclerView.Adapter<ItemAdapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(R.id.pickerItemTitle)
            val subtitle: TextView = view.findViewById(R.id.pickerItemSubtitle)

            init {
                view.setOnClickListener {
                    // NO_POSITION while the holder is being removed or waiting to be rebound; such
                    // taps are dropped instead of being reported with a stale index.
                    val position = bindingAdapterPosition
                    if (position != RecyclerView.NO_POSITION) presenter?.onItemClicked(position)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.contact_picker_item, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.title.text = item.title
            holder.subtitle.text = item.subtitle
            // An empty subtitle is hidden, so the row shows only the title.
            holder.subtitle.visibility = if (item.subtitle.isEmpty()) View.GONE else View.VISIBLE
        }

        override fun getItemCount(): Int = items.size
    }
}
