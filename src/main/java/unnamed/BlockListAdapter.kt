/*
 * Adapts a list of block items, any of which may be null, to recycled row views and works out each
 * row's name and block-type text as it is drawn. A name comes from the item first, then from the
 * fragment's getFullName2, then from the raw jid.
 */
package unnamed

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.welsanor.blockage.BlockListFragment
import com.welsanor.messaging.model.BlockItem
import welsanor.com.root.R

/**
 * Rows of the block list: who is blocked (by name when known; "*" is everyone) and what is
 * refused.
 */
class BlockListAdapter(
    private val activity: Activity?,
    private val items: List<BlockItem?>,
    private val fragment: BlockListFragment
) : BaseAdapter() {

    override fun getCount(): Int = items.size

    /**
     * Gives null for a position outside the list; getView shows that as a blank name with the
     * all-types label.
     */
    override fun getItem(position: Int): BlockItem? = items.getOrNull(position)

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses a recycled row when one is given; both texts are set on every call so no earlier
        // row's text remains.
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.block_list_item, parent, false)
        val item = getItem(position)
        val context = parent.context
        // For example, an item with an empty name whose jid getFullName2 cannot resolve shows the
        // jid itself.
        val name = when {
            item == null -> ""
            item.jid == "*" -> context.getString(R.string.block_everyone)
            item.name.isNotEmpty() -> item.name
            else -> fragment.getFullName2(item.jid).ifEmpty { item.jid }
        }
        view.findViewById<TextView>(R.id.blockItemName).text = name
        // A null item, or a type other than IM or Call, shows the all-types label.
        view.findViewById<TextView>(R.id.blockItemType).text = when (item?.type) {
            BlockItem.BlockType.IM -> context.getString(R.string.block_type_im)
            BlockItem.BlockType.Call -> context.getString(R.string.block_type_call)
            else -> context.getString(R.string.block_type_all)
        }
        return view
    }
}
