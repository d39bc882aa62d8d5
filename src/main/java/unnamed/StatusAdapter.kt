/*
 * Both setters replace the adapter's state and redraw every row, so the checked row follows the
 * last value set. A tap does not change the selection by itself; the listener has to call
 * setSelectedValue for the check to move.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import welsanor.com.root.R

/**
 * The status choices as a radio list: one row per label, the row of the selected label checked.
 * A tap tells the listener the row's index.
 */
class StatusAdapter(
    private val context: Context,
    private var items: ArrayList<CharSequence>,
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<StatusAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(index: Int)
    }

    /**
     * Null until set, so at first no row is checked. It is compared with each label's text, so two
     * rows with the same label are both checked.
     */
    private var selectedValue: String? = null

    fun setItems(items: ArrayList<CharSequence>) {
        // Keeps the given list itself, not a copy.
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * Checks the row whose label is value.
     */
    fun setSelectedValue(value: String) {
        selectedValue = value
        notifyDataSetChanged()
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.settings_item_status_choice, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val label = items[position].toString()
        holder.radio.text = label
        holder.radio.isChecked = label == selectedValue
        // The position is read when the tap happens, not when the row is bound, so a row that has
        // moved since binding still reports its current index.
        holder.radio.setOnClickListener { listener.onItemClick(holder.adapterPosition) }
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val radio: RadioButton = itemView.findViewById(R.id.rbStatus)
    }
}
