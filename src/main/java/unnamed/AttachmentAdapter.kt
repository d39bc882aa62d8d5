/*
 * Shows a list of message attachments: each row shows either an image thumbnail fetched through
 * the image loader or a tinted file box with the file's name and formatted size. Rows are always
 * read from messages through the items getter, so assigning a new list replaces what the adapter
 * shows. A tap on a row goes through onItemClicked to clickListener, which is lateinit and must be
 * set with setOnItemClickListener before the first tap.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.MessageDetails

class AttachmentAdapter internal constructor(
        private val context: Context,
        private val imageLoader: ImageLoader,
        messageWithAttachment: List<MessageDetails>
) : RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder>() {

    /**
     * Looked up once from the context and used for every row in onCreateViewHolder.
     */
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Re-reads messages on every access, so getItemCount and onBindViewHolder always see the
     * latest assigned list.
     */
    private val items: List<MessageDetails>
        get() = messages
    /**
     * Reading this before setOnItemClickListener has run throws, because it is lateinit.
     */
    lateinit var clickListener: OnItemClickListener
    /**
     * The rows shown; assigning a new list (then notifying) changes them.
     */
    var messages: List<MessageDetails>

    init {
        this.messages = messageWithAttachment
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        clickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentViewHolder {
        val view = inflater.inflate(R.layout.item_layout_attachment_list, parent, false)
        return AttachmentViewHolder(view)
    }

    override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
        val messageDetails = items[position]

        // Holders are reused between rows, so the scale type is set again on every bind.
        holder.thumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
        val attachment = messageDetails.attachment
        // A null attachment takes the file branch, with an empty name and a size of 0.
        if (attachment != null && attachment.isImage) {
            holder.thumbnail.visibility = View.VISIBLE
            holder.fileLayout.visibility = View.GONE
            // The incoming flag of the message decides which file getFile returns; a null file
            // passes a null path to the loader.
            val fileAttached = attachment.getFile(messageDetails.message.isIncoming)
            imageLoader.load(fileAttached?.path, holder.thumbnail, 200)
        } else {
            // INVISIBLE, unlike GONE, keeps the thumbnail's space in the layout while the file box
            // is shown.
            holder.thumbnail.visibility = View.INVISIBLE
            holder.fileLayout.visibility = View.VISIBLE
            // The tint colour follows the file type derived from the name; "" is used when there
            // is no attachment.
            TintUtils.setBackgroundTint(
                holder.fileLayout,
                ColorUtils.getColor(context, FileTypeUtils.getColorRes(attachment?.name ?: ""))
            )
            holder.name.text = attachment?.name ?: ""
            holder.size.text = FileSizeFormatter.format(attachment?.size ?: 0L, false)
        }

        // The listener is replaced on each bind and captures the position of that bind.
        holder.root.setOnClickListener {
            onItemClicked(position, it)
        }
    }

    private fun onItemClicked(position: Int, view: View) {
        clickListener.onItemClick(view, position)
    }

    override fun getItemCount(): Int {
        return items.size
    }


    /**
     * Each view is looked up once, when the holder is created, and is then reused for every row
     * bound to it.
     */
    inner class AttachmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var thumbnail: ImageView = itemView.findViewById(R.id.ivThumbnail)
        var name: TextView = itemView.findViewById(R.id.tv_name)
        var size: TextView = itemView.findViewById(R.id.tv_size)
        var fileLayout: FrameLayout = itemView.findViewById(R.id.fl_file)
        var root: FrameLayout = itemView.findViewById(R.id.root)
    }

}
