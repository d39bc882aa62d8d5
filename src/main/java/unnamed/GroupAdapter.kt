/*
 * Lists conference groups by name. A click on a row takes the group at the row's current position
 * and passes it to the view model.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.meetMe.R
import com.welsanor.meetMe.conference.details.participants.invite.InviteGroupViewModel

/**
 * The groups that can be invited; a tap selects the group in the view model.
 */
class GroupAdapter(
    context: Context,
    items: List<ConferenceGroup>,
    private val viewModel: InviteGroupViewModel
) : RecyclerView.Adapter<GroupAdapter.GroupViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    private var groups: List<ConferenceGroup> = items

    fun update(items: List<ConferenceGroup>) {
        groups = items
        notifyDataSetChanged()
    }

    /**
     * Inner, so the click handler can read the adapter's current groups list and viewModel.
     */
    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.tvTitle)

        init {
            // Set once per holder and resolved at click time through adapterPosition, so recycled
            // rows select the right group. getOrNull skips NO_POSITION (-1) while a row is being
            // removed or rebound.
            itemView.setOnClickListener {
                groups.getOrNull(adapterPosition)?.let { viewModel.selectGroup(it) }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder =
        GroupViewHolder(inflater.inflate(R.layout.adapter_group, parent, false))

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        holder.title.text = groups[position].name
    }

    override fun getItemCount(): Int = groups.size
}
