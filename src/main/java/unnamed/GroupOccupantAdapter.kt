/*
 * RecyclerView adapter that draws one row per group participant: display name, SMS or plain
 * identifier, server label, avatar, admin marker and presence. setParticipants and setPresences
 * each replace their data wholesale and redraw every row. Presence is looked up by user id in the
 * map given to setPresences, so rows only show a presence once both inputs are set.
 * setClickListener must be called before any row is tapped.
 */
package unnamed

import androidx.core.content.ContextCompat
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsiplibrary.custom.views.PresenceView
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.ParticipantUser
import com.welsanor.messaging.v2.data.User
import org.json.JSONObject
import java.util.HashMap

internal class GroupOccupantAdapter(private val context: Context) :
    RecyclerView.Adapter<GroupOccupantAdapter.OccupantViewHolder>() {
    /**
     * lateinit, so a row tap before setClickListener throws UninitializedPropertyAccessException.
     */
    private lateinit var clickListener: (Int) -> Unit
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var participants: List<ParticipantUser> = listOf()
    override fun onBindViewHolder(holder: OccupantViewHolder, position: Int) {
        val user = participants[position]
        // The current user is shown with the localized "you" string instead of their own name.
        holder.nameView.text =
            context.run { if (user.user.isSelf(this)) getString(R.string.you) else user.user.getName(context) }
        // SMS participants show "SMS: " plus the number derived from their id, tinted with the SMS
        // color; others show the raw id tinted with the primary color.
        if (user.user.isSms()) {
            val number = "SMS: " + AppSettings.fromSmsKey(user.user.id)
            holder.numberView.text = number
            ViewTintUtils.applyTint(
                holder.numberView,
                ContextCompat.getColor(context, R.color.sms_message_item_color)
            )
        } else {
            val number: String = user.user.id
            holder.numberView.text = number
            ViewTintUtils.applyTint(
                holder.numberView,
                ContextCompat.getColor(context, R.color.colorPrimary)
            )
        }
        // The label is visible only for cross-site users, but its text is set on every bind.
        holder.serverView.visibility =
            if (user.user.isCrosssite(context))
                View.VISIBLE
            else
                View.GONE
        holder.serverView.text =
            context.getString(R.string.on_server, user.user.serverName)

        // Cross-site users' avatars are loaded by JID, everyone else by plain id.
        AvatarLoader.loadAvatar(context,
            holder.avatarView, if (user.user.isCrosssite(context)) user.user.getJid(context) else user.user.id, false
        )
        // INVISIBLE rather than GONE keeps the icon's space, so non-admin rows keep the same
        // layout.
        holder.ownerIcon.visibility =
            if (user.participant.isAdmin) View.VISIBLE else View.INVISIBLE
        updatePresence(holder, user.user)
        // The lambda captures the position at bind time, which is what the listener receives.
        holder.rootLayout.setOnClickListener {
            clickListener(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OccupantViewHolder {
        val view = inflater.inflate(R.layout.group_occupant_list_item_v2, parent, false)
        return OccupantViewHolder(view)
    }

    fun setClickListener(clickListener: (Int) -> Unit) {
        this.clickListener = clickListener
    }

    /**
     * The list is replaced, not merged, and every row is redrawn.
     */
    fun setParticipants(participants: List<ParticipantUser>) {
        this.participants = participants
        notifyDataSetChanged()
    }

    class OccupantViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rootLayout: RelativeLayout = itemView.findViewById(R.id.rlRoot)
        val nameView: TextView = itemView.findViewById(R.id.contact_name)
        val numberView: TextView = itemView.findViewById(R.id.textNumber)
        val avatarView: ImageView = itemView.findViewById(R.id.contact_pic)
        val ownerIcon: ImageView = itemView.findViewById(R.id.ownerIndicator)
        val serverView: TextView = itemView.findViewById(R.id.tvServer)
        val stateView: TextView = itemView.findViewById(R.id.tvState)
        val presenceView: PresenceView = itemView.findViewById(R.id.user_presence)
    }

    override fun getItemCount(): Int {
        return participants.size
    }

    /**
     * Presence is shown only when the last login server version is at least "5.3", the presence
     * map is not empty, the user's id is present, and its state is non-zero; every other path
     * hides the view.
     */
    fun updatePresence(holder: OccupantViewHolder, user: User) {
        if (AppSettings.isVersionAtLeast(AppSettings.getLastLoginServerVersion(context), "5.3")) {
            if (presences.isEmpty()) {
                holder.presenceView.setVisibility(View.GONE)
                return
            }
            if (presences.containsKey(user.id)) {
                val presence = presences[user.id]
                // A null entry counts as state 0 and hides the view; a JSONObject without a
                // "state" key makes getInt throw.
                val state = presence?.getInt("state") ?: 0
                if (state == 0) {
                    holder.presenceView.setVisibility(View.GONE)
                    return
                }
                holder.presenceView.setVisibility(View.VISIBLE)
                holder.presenceView.setStatus(state, "", false, true)
            } else {
                holder.presenceView.setVisibility(View.GONE)
            }
        } else {
            holder.presenceView.setVisibility(View.GONE)
        }
    }

    private var presences: HashMap<String, JSONObject> = HashMap()
    /**
     * Logs the incoming map, replaces the stored one, and redraws every row so presence indicators
     * update.
     */
    fun setPresences(mPresences: HashMap<String, JSONObject>) {
        Logger.debug("presences: $mPresences")
        presences = mPresences
        notifyDataSetChanged()
    }
}
