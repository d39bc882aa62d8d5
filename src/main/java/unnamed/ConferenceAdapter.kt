/*
 * Shows a list of Conference items in a RecyclerView, one inflated row per item, and reports row
 * taps by conference name. onCreateViewHolder inflates the row, and the holder looks up its four
 * text views once and wires the click. onBindViewHolder then fills those views from the item at
 * the bound position. The list is read again on each bind and click, and getItemCount follows its
 * size.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.meetMe.R

class ConferenceAdapter(val mContext: Context, val mConference: List<Conference>,
                        val listener: OnConferenceClickListener?) :
        RecyclerView.Adapter<ConferenceAdapter.ConferenceViewHolder>() {

    companion object {
        val TAG = ConferenceAdapter::class.java.simpleName
    }

    private val inflater = LayoutInflater.from(mContext)

    /**
     * Holds the row's views; the click handler reads the item at the holder's current adapter
     * position at tap time, so it follows the row after rebinding.
     */
    inner class ConferenceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title = itemView.findViewById<View>(R.id.tvTitle) as TextView
        val secondaryTitle = itemView.findViewById<View>(R.id.tvSecondaryTitle) as TextView
        val primarySubtitle = itemView.findViewById<View>(R.id.tvPrimarySubtitle) as TextView
        val status = itemView.findViewById<View>(R.id.tvStatus) as TextView

        init {
            itemView.setOnClickListener {
                listener?.onConferenceClick(mConference[adapterPosition].getName())
            }

            ViewAlphaUtils.setElevation(itemView, 2.0f)
        }
    }

    interface OnConferenceClickListener {
        fun onConferenceClick(conferenceName: String?)
    }

    override fun onBindViewHolder(holder: ConferenceViewHolder, position: Int) {
        val c = mConference[position]
        holder.title.text = c.getName()
        holder.secondaryTitle.text = c.getDescription()
        holder.secondaryTitle.visibility = if (c.getDescription().isNullOrEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
        // A maximum of 0 means no limit: with 0 the row shows the unlimited text, with 25 it shows
        // the max-participants text filled with "25".
        holder.primarySubtitle.text = if (c.getMaxParticipants().toString() == "0") {
            mContext.getString(R.string.meetme_unlimited_participants)
        } else {
            mContext.getString(R.string.meetme_max_participants, c.getMaxParticipants().toString())
        }

        // The status is wrapped in brackets, so a status of open shows "[open]".
        holder.status.text = "[${c.getStatus()}]"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConferenceViewHolder {
        val view = inflater.inflate(R.layout.adapter_conference, parent, false)
        return ConferenceViewHolder(view)
    }

    override fun getItemCount(): Int = mConference.size
}
