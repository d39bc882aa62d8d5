/*
 * Shows a list of image entries, where the literal entry "add" becomes an add-photo tile and every
 * other entry is loaded as a cropped thumbnail. A parallel selections list holds one Boolean per
 * entry and decides which frame background each row gets. It is filled once at construction with
 * only the first entry selected. setClickListener must be called before any row is tapped, because
 * the listener is lateinit.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.welsanor.imagechooser.R

class ImagePickerAdapter(
    private val mContext: Context,
    private val layoutId: Int,
    private val imageLoader: ImageLoader,
    private val mFiles: ArrayList<String>
) : RecyclerView.Adapter<ImagePickerAdapter.ImageViewHolder>() {

    private val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private lateinit var mClickListener: ItemClickListener
    /**
     * Indexed by adapter position, with one entry per element of mFiles at construction time.
     */
    private val selections = mutableListOf<Boolean>()

    init {
        // Example: three files give [true, false, false].
        mFiles.indices.forEach { i -> selections.add(i == 0) }
    }

    fun clearSelections() {
        // Nothing is redrawn here, so the caller must notify or call setSelected afterwards.
        mFiles.indices.forEach { i -> selections[i] = false }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder =
        ImageViewHolder(inflater.inflate(layoutId, parent, false))

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val file = mFiles[position]
        if(file != null) {
            if (file == "add") {
                holder.thumbnail.scaleType = ImageView.ScaleType.CENTER
                holder.thumbnail.setImageDrawable(
                    mContext.resources.getDrawable(
                        R.drawable.add_photo_alternate
                    )
                )
            } else {
                holder.thumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
                // A path known to ImageFileHelper is preferred; otherwise the entry itself is used as
                // the path.
                val path = ImageFileHelper.getInstance().find(file)?.path ?: file
                imageLoader.load(path, holder.thumbnail, 150)
            }

            // The listener receives the position captured at bind time.
            holder.parentLayout.setOnClickListener { mClickListener.onItemClick(it, position) }
            if (selections[position])
                holder.selectorFrame.setBackgroundResource(R.drawable.image_background_pressed)
            else
                holder.selectorFrame.setBackgroundResource(R.drawable.image_selector)
        }
    }

    override fun getItemCount() = mFiles.size

    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(R.id.ivThumbnail)
        val parentLayout: RelativeLayout = itemView.findViewById(R.id.parent_layout)
        val selectorFrame: FrameLayout = itemView.findViewById(R.id.flSelector)
    }

    fun setClickListener(listener: ItemClickListener) {
        this.mClickListener = listener
    }

    /**
     * Only this row is redrawn and other flags are left as they are. Single selection therefore
     * depends on the caller using clearSelections first.
     */
    fun setSelected(position: Int, selected: Boolean) {
        selections[position] = selected
        notifyItemChanged(position)
    }
}
