/*
 * Turns a list of speed dials into rows and routes every row action to SpeedDialViewModel.
 * onBindViewHolder sets the name and number, the edit-mode checkbox, the call and message buttons
 * and the presence badge. Click listeners hand calls, video calls, messages and selection toggles
 * to the view model. updateSpeedDials and setPresenceMap replace the backing data and redraw every
 * row. The parking spot range is read once when the adapter is built, so later setting changes
 * apply only to a new adapter.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.call.R
import com.welsanor.call.parking.SpeedDialViewModel
import com.welsanor.frsiplibrary.custom.views.PresenceView
import org.json.JSONObject

/**
 * Binds each SpeedDial to a row. A row shows either the resolved contact or the speed dial's
 * own label and number, depending on the parking spot range.
 */
class SpeedDialAdapter(
        private val context: Context,
        private val viewModel: SpeedDialViewModel,
        private var speedDials: List<SpeedDial>
) : RecyclerView.Adapter<SpeedDialAdapter.SpeedDialViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * The map is keyed by a contact's imUser; each value carries "state" and "status".
     * setPresenceMap replaces the whole map rather than merging into it.
     */
    private var presenceMap = HashMap<String, JSONObject>()
    private val rangeStart = AppSettings.getParkingSpotStart(context)
    private val rangeEnd = AppSettings.getParkingSpotEnd(context)

    override fun onBindViewHolder(holder: SpeedDialViewHolder, position: Int) {
        val speedDial = speedDials[position]
        // The contact is resolved again on each bind, and the click listeners below capture it.
        val contact = speedDial.getContact(context)

        Logger.debug("SpeedDial[$position] = ${speedDial.getNumber()}")
        Logger.info("contact[$position] = $contact")
        // Entries inside the parking spot range show the speed dial's own label
        if (contact.getDisplayName(context).isNotEmpty() && !speedDial.isInRange(rangeStart, rangeEnd)) {
            holder.nameText.text = contact.getDisplayName(context)
            holder.numberText.text = viewModel.getContactNumberText(contact)
        } else {
            holder.nameText.text = speedDial.getDisplayName(context)
            holder.numberText.text = viewModel.getSpeedDialNumberText(speedDial)
        }
        holder.checkBox.isChecked = speedDial.isSelected()
        // The checkbox appears only in edit mode and only for unlocked dials. Edit mode must
        // already hold a value, or the !! throws.
        holder.checkBox.visibility = if (viewModel.getEditMode().value!! && !speedDial.isLocked()) View.VISIBLE else View.GONE

        viewModel.loadContactImage(holder.contactImage, contact.imUser, false, R.drawable.img_placeholder)

        if (speedDial.isCallable()) {
            holder.videoCallButton.visibility = if (FeatureFlags.isVideoCallHidden()) View.GONE else View.VISIBLE
            holder.videoCallButton.isEnabled = true
            holder.audioCallButton.visibility = View.VISIBLE
        } else {
            holder.audioCallButton.visibility = View.GONE
            holder.videoCallButton.isEnabled = false
        }

        if (viewModel.canSendMessage(contact)) {
            holder.messageButton.visibility = View.VISIBLE
            // This must run after numberText is set above. For example, "SMS 555" enables the
            // button, while a number without "sms" leaves it visible but disabled.
            holder.messageButton.isEnabled = holder.numberText.text.contains("sms", ignoreCase = true)
        } else {
            holder.messageButton.visibility = View.GONE
        }

        if (presenceMap.containsKey(contact.imUser)) {
            holder.presenceView.visibility = View.VISIBLE
            presenceMap[contact.imUser]?.let {
                // A missing "state" falls back to 1.
                holder.presenceView.setStatus(it.optInt("state", 1), it.optString("status"), false, true)
            }
        } else {
            holder.presenceView.visibility = View.GONE
        }

        // The position is read at click time through bindingAdapterPosition, so it stays correct
        // after rows move. notifyItemChanged rebinds the row so its checkbox shows the toggled
        // selection.
        holder.parentLayout.setOnClickListener {
            Logger.debug("parentView onClick : %s", holder.bindingAdapterPosition)
            if (viewModel.getEditMode().value!!) {
                if (!speedDial.isLocked()) {
                    Logger.debug("editMode True")
                    viewModel.toggleSelection(holder.bindingAdapterPosition)
                    notifyItemChanged(holder.bindingAdapterPosition)
                }
            } else Logger.debug("editMode False")
        }

        holder.audioCallLayout.setOnClickListener {
            // The contact's number is preferred; an empty number falls back to dialling the speed
            // dial itself.
            if (contact.phoneNumber.isNotEmpty())
                viewModel.callContact(contact)
            else
                viewModel.callSpeedDial(speedDial)
        }

        holder.videoCallLayout.setOnClickListener {
            // The layout still receives taps on non-callable rows, but the disabled button makes
            // them do nothing.
            if (holder.videoCallButton.isEnabled) {
                if (contact.phoneNumber.isNotEmpty()) {
                    viewModel.videoCallContact(contact)
                } else {
                    viewModel.videoCallSpeedDial(speedDial)
                }
            }
        }

        holder.messageLayout.setOnClickListener {
            viewModel.messageContact(contact)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpeedDialViewHolder {
        val view = inflater.inflate(R.layout.speed_dial_list_item, parent, false)
        return SpeedDialViewHolder(view)
    }

    /**
     * A null map keeps the current presence data and rows unchanged. A non-null map is stored as
     * given and every row is rebound.
     */
    fun setPresenceMap(newPresenceMap: HashMap<String, JSONObject>?) {
        if (newPresenceMap != null) {
            presenceMap = newPresenceMap
            notifyDataSetChanged()
        } else {
            Logger.info("Presence Null")
        }
    }

    fun updateSpeedDials(newList: List<SpeedDial>) {
        speedDials = newList
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return speedDials.size
    }

    /**
     * Each view is looked up once per holder, so onBindViewHolder only reads these fields.
     */
    inner class SpeedDialViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameText: TextView = itemView.findViewById(R.id.textName)
        val checkBox: CheckBox = itemView.findViewById(R.id.cb_selected)
        val contactImage: ImageView = itemView.findViewById(R.id.imageContact)
        val numberText: TextView = itemView.findViewById(R.id.textNumber)

        val messageLayout: LinearLayout = itemView.findViewById(R.id.fl_message)
        val audioCallLayout: LinearLayout = itemView.findViewById(R.id.fl_audio_call)
        val videoCallLayout: LinearLayout = itemView.findViewById(R.id.fl_video_call)

        val messageButton: Button = itemView.findViewById(R.id.im_message)
        val audioCallButton: Button = itemView.findViewById(R.id.audio_call)
        val videoCallButton: Button = itemView.findViewById(R.id.video_call)

        val parentLayout: RelativeLayout = itemView.findViewById(R.id.layoutParent)

        val presenceView: PresenceView = itemView.findViewById(R.id.userPresence)
    }
}
