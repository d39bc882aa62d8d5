/*
 * Binds one flat list of ConversationDetails into rows that share a layout. Chats and messages
 * differ only by the chatCount boundary that updateAndNotify sets, which isMessageRow checks and
 * the one-conversation subclass overrides. Each bind resolves a name and avatar id from the group
 * or the user, and for message rows shows the body with the query's words in bold and the date. It
 * also wires a click that reports the bound position. updateAndNotify replaces all three inputs
 * together and redraws the whole list.
 */
package unnamed

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.ConversationDetails

/**
 * The results of a chat search: first the conversations whose name matched (the first
 * [updateAndNotify]'s chatCount rows), then one row per matching message with the words searched
 * for in bold. A tap reports the row's position in this list.
 */
open class SearchResultsAdapter(protected val context: Context) : RecyclerView.Adapter<SearchResultsAdapter.ResultViewHolder>() {

    private var results: List<ConversationDetails> = emptyList()
    protected var chatCount = 0
    private var query = ""
    private var listener: ((View, Int) -> Unit)? = null

    fun setOnItemClickListener(listener: (View, Int) -> Unit) {
        this.listener = listener
    }

    fun updateAndNotify(results: List<ConversationDetails>, chatCount: Int, query: String) {
        this.results = results
        this.chatCount = chatCount
        this.query = query
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = results.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder =
        ResultViewHolder(LayoutInflater.from(context).inflate(R.layout.search_result_row_v2, parent, false))

    override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
        val details = results[position]
        // A missing conversation counts as not a group, so that row is named and pictured from
        // details.user.
        val isGroup = details.conversation?.isGroup == true
        val id = (if (isGroup) details.group?.id else details.user?.id) ?: ""
        // A group with an empty or missing name shows its id. A missing user or user name also
        // shows the id, and with no id the row shows "". For example, a group named "" with id
        // "g7" shows "g7".
        holder.name.text = if (isGroup) details.group?.name?.ifEmpty { id } ?: id else details.user?.getName(context) ?: id
        AvatarLoader.loadAvatar(context, holder.avatar, id, isGroup)
        val message = details.displayMessage
        // A message row whose details carry no displayMessage hides both views like a chat row, so
        // a recycled holder never keeps another row's text visible.
        if (isMessageRow(position) && message != null) {
            holder.message.visibility = View.VISIBLE
            holder.message.text = highlight(message.message.body)
            holder.date.visibility = View.VISIBLE
            // A message without a dateTime shows an empty date; the view is not hidden.
            holder.date.text = message.message.dateTime?.let { AppSettings.formatMediumDate(it.time) } ?: ""
        } else {
            holder.message.visibility = View.GONE
            holder.date.visibility = View.GONE
        }
        // The position is captured at bind time. notifyDataSetChanged in updateAndNotify rebinds
        // every visible row, so the position is refreshed whenever the list is replaced.
        holder.itemView.setOnClickListener { listener?.invoke(it, position) }
    }

    /** Rows from chatCount on are messages. */
    protected open fun isMessageRow(position: Int): Boolean = position >= chatCount

    /** The text with each word of the query in bold. */
    private fun highlight(text: String): CharSequence {
        val spannable = SpannableString(text)
        // Splitting on single spaces leaves empty pieces for doubled spaces and for an empty
        // query, and these are dropped, so an empty query bolds nothing. Each word is searched
        // case-insensitively and every occurrence is bolded. For example, query "ab cd" on "Abc cd
        // ab" bolds characters 0–1 and 7–8 for "ab" and 4–5 for "cd".
        query.split(' ').filter { it.isNotBlank() }.forEach { word ->
            var start = text.indexOf(word, ignoreCase = true)
            while (start >= 0) {
                spannable.setSpan(StyleSpan(Typeface.BOLD), start, start + word.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The next search starts after the whole match, so one word's matches never
                // overlap: "aa" in "aaa" is bolded once, at 0.
                start = text.indexOf(word, start + word.length, ignoreCase = true)
            }
        }
        return spannable
    }

    class ResultViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatar: ImageView = view.findViewById(R.id.contact_pic)
        val name: TextView = view.findViewById(R.id.tvName)
        val message: TextView = view.findViewById(R.id.tvMessage)
        val date: TextView = view.findViewById(R.id.tvTime)
    }
}

/**
 * The results of a search within one conversation: every row is a message.
 */
class ConversationSearchResultsAdapter(context: Context) : SearchResultsAdapter(context) {
    override fun isMessageRow(position: Int): Boolean = true
}
