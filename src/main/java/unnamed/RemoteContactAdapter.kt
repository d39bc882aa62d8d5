/*
 * A plain BaseAdapter over a fixed list. It reuses convertView and rebinds the name, the server
 * text and the tap listener each time.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.welsanor.messaging.R

/**
 * The users the cross-site search found: name and domain; a tap picks one.
 */
class RemoteContactAdapter(
    private val context: Context,
    private val results: List<RemoteContact>,
    private val listener: Listener
) : BaseAdapter() {

    interface Listener {
        fun onResultSelected(position: Int)
    }

    override fun getCount(): Int = results.size

    override fun getItem(position: Int): RemoteContact = results[position]

    /**
     * The row position serves as the id.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.remote_contact_item, parent, false)
        val result = results[position]
        view.findViewById<TextView>(R.id.tvName).text = result.name
        // The on_server string formats the domain into the second line.
        view.findViewById<TextView>(R.id.tvServer).text = context.getString(R.string.on_server, result.domain)
        // Set on every bind, so a recycled row reports its new position, not the one it was first
        // made for.
        view.setOnClickListener { listener.onResultSelected(position) }
        return view
    }
}
