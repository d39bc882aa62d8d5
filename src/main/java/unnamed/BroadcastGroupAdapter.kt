/*
 * Draws one recycled row per group, filling in its name, picture and a selected or unselected
 * icon. The selection is read from the fragment each time a row is drawn, so redrawing the list
 * shows the current picks.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.welsanor.messaging.R
import com.welsanor.messaging.fragments.FrsipBroadcastListFragment
import com.welsanor.messaging.v2.data.Group

/**
 * The groups a broadcast can go to, each with its picture, its name and whether the user has
 * picked it in [fragment] (its selectedGroups, matched by id).
 */
class BroadcastGroupAdapter(
    private val context: Context,
    private val groups: List<Group>,
    private val fragment: FrsipBroadcastListFragment
) : BaseAdapter() {

    override fun getCount(): Int = groups.size

    /**
     * Indexes the list directly, so a position out of range throws.
     */
    override fun getItem(position: Int): Group = groups[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.broadcast_group_item, parent, false)
        val group = getItem(position)
        view.findViewById<TextView>(R.id.tvName).text = group.name
        AvatarLoader.loadAvatar(context, view.findViewById(R.id.contact_pic), group.id, true)
        // Matches by id rather than by object, so a separately made Group with the same id counts
        // as picked; each row scans the whole selection.
        val selected = fragment.selectedGroups.any { it.id == group.id }
        // Both branches set an icon, so a recycled row never keeps the previous group's state.
        view.findViewById<ImageView>(R.id.selectedIcon)
            .setImageResource(if (selected) R.drawable.ic_group_user_selected else R.drawable.ic_unselected)
        return view
    }
}
