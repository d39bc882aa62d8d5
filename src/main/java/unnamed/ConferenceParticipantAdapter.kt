/*
 * Fills RecyclerView rows from a list of conference participants, showing each one's name with
 * caller number, join time, join-option label, admin badge and mute or listen-only controls. The
 * row's look depends on a nullable listener. When it reports a moderator, the select checkbox
 * shows, the action icons hide and row clicks are forwarded. Long presses and mute taps are
 * forwarded for any role, always as adapter positions. Subclasses supply a theme color resource,
 * and 0 means the default theme color. A swipe dismissal removes the row from the list the caller
 * passed in, and moves are refused.
 */
package unnamed

import androidx.core.content.ContextCompat
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welsanor.meetMe.R
import com.welsanor.meetMe.data.ConferenceParticipant

import java.util.ArrayList

internal abstract class ConferenceParticipantAdapter(
    mContext: Context,
    mParticipants: ArrayList<ConferenceParticipant>,
    private val listener: ParticipantActionListener?
) : RecyclerView.Adapter<ConferenceParticipantAdapter.ViewHolder>(), ItemTouchAdapter {
    private val context: Context = mContext
    /**
     * The list is held by reference, so removals here change the caller's list, and the caller
     * must notify the adapter after changing it.
     */
    private val participants: ArrayList<ConferenceParticipant> = mParticipants
    private val inflater: LayoutInflater = LayoutInflater.from(mContext)

    // Falls back to the default theme color when the subclass supplies none
    private val themeColor: Int
        get() = if (getThemeColorRes() == 0) R.color.defaultTheme else getThemeColorRes()

    /**
     * Every position passed to these callbacks is an adapter position, which can be
     * RecyclerView.NO_POSITION while a row is being removed.
     */
    internal interface ParticipantActionListener {
        fun isModerator(): Boolean

        fun onMuteToggle(position: Int)

        fun isItemChecked(position: Int): Boolean

        fun onItemClick(position: Int)

        fun onItemLongPress(position: Int)
    }

    override fun getItemCount(): Int = participants.size

    /**
     * Return a color resource id, or 0 to get the default theme color through themeColor.
     */
    abstract fun getThemeColorRes(): Int

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.adapter_participants, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = participants[position]
        // A participant named Ann with number 100 shows as "Ann <100>". An empty name shows the
        // no_name string wrapped in angle brackets instead.
        holder.titleView.text = "${getDisplayName(item)} <${item.callerIDNum}>"
        holder.subtitleView.text =
            context.getString(
                R.string.meetme_joined_at,
                AppSettings.formatDateTimeMedium(item.joinTime)
            )
        holder.typeView.text = getOptionLabel(item.joinOption)
        holder.separatorView.visibility = getOptionIconVisibility(item.joinOption)
        holder.adminIcon.visibility = getRoleVisibility(item.joinRole)
        // The talk-only icon is always hidden here, though it is still tinted below.
        holder.talkOnlyIcon.visibility = View.GONE
        holder.selectCheckBox.isChecked = isItemSelected(position)
        holder.selectCheckBox.visibility = getCheckboxVisibility()
        // Both containers get this value first, but bindJoinVisibility then sets them again, so
        // only the two icons keep the moderator-based visibility.
        val actionVisibility = getActionVisibility()
        holder.mutedContainer.visibility = actionVisibility
        holder.mutedIcon.visibility = actionVisibility
        holder.listenOnlyContainer.visibility = actionVisibility
        holder.listenOnlyIcon.visibility = actionVisibility
        bindJoinVisibility(holder, item.joinOption)
        holder.typeView.setTextColor(ContextCompat.getColor(context, themeColor))
        AppSettings.tintDrawable(holder.adminIcon.drawable, ContextCompat.getColor(context, themeColor))
        AppSettings.tintDrawable(holder.talkOnlyIcon.drawable, ContextCompat.getColor(context, themeColor))
        // The muted icon is solid gray when the participant is muted and transparent gray
        // otherwise.
        AppSettings.tintDrawable(holder.mutedIcon.drawable, getGrayColor(item.muted))
        AppSettings.tintDrawable(holder.listenOnlyIcon.drawable, ContextCompat.getColor(context, R.color.red))
    }

    /**
     * The position must be within the list, or removeAt throws before the adapter is notified.
     */
    override fun onItemDismiss(position: Int) {
        participants.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Returning false refuses every drag reorder.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean = false

    /**
     * Only Talk and Listen get a label. Any other option gets an empty string, and
     * getOptionIconVisibility hides its separator to match.
     */
    private fun getOptionLabel(option: ConferenceParticipant.JoinOption): String {
        return when (option) {
            ConferenceParticipant.JoinOption.Talk -> context.getString(R.string.user_talk)
            ConferenceParticipant.JoinOption.Listen -> context.getString(R.string.user_listen)
            else -> ""
        }
    }

    private fun getOptionIconVisibility(option: ConferenceParticipant.JoinOption): Int {
        return if (option == ConferenceParticipant.JoinOption.Talk || option == ConferenceParticipant.JoinOption.Listen) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * A Listen participant shows only the listen-only container, and every other option shows only
     * the mute container, so exactly one is visible.
     */
    private fun bindJoinVisibility(holder: ViewHolder, option: ConferenceParticipant.JoinOption) {
        when (option) {
            ConferenceParticipant.JoinOption.Listen -> {
                holder.mutedContainer.visibility = View.GONE
                holder.listenOnlyContainer.visibility = View.VISIBLE
            }
            else -> {
                holder.mutedContainer.visibility = View.VISIBLE
                holder.listenOnlyContainer.visibility = View.GONE
            }
        }
    }

    private fun getRoleVisibility(role: ConferenceParticipant.JoinRole): Int {
        return if (role == ConferenceParticipant.JoinRole.Admin) View.VISIBLE else View.GONE
    }

    private fun getCheckboxVisibility(): Int {
        // A null listener counts as not a moderator, so the checkbox is hidden and the actions are
        // shown.
        return if (listener?.isModerator() == true) View.VISIBLE else View.GONE
    }

    private fun getActionVisibility(): Int {
        return if (listener?.isModerator() == true) View.GONE else View.VISIBLE
    }

    private fun getDisplayName(participant: ConferenceParticipant): String {
        return if (participant.callerIDName.length == 0) {
            "<${context.getString(R.string.no_name)}>"
        } else {
            participant.callerIDName
        }
    }

    private fun isItemSelected(position: Int): Boolean {
        // With no listener, every row reads as unchecked.
        return listener?.isItemChecked(position) == true
    }

    /**
     * The muted flag picks solid gray when true and the transparent gray when false.
     */
    private fun getGrayColor(enabled: Boolean): Int {
        return if (enabled) {
            ContextCompat.getColor(context, R.color.custom_gray)
        } else {
            ContextCompat.getColor(context, R.color.custom_gray_transparent)
        }
    }

    /**
     * Declared inner so its click handlers can reach the adapter's listener. The views are looked
     * up once for each inflated row.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById<View>(R.id.tvTitle) as TextView
        val subtitleView: TextView = itemView.findViewById<View>(R.id.tvPrimarySubtitle) as TextView
        val typeView: TextView = itemView.findViewById<View>(R.id.tvType) as TextView
        val separatorView: TextView = itemView.findViewById<View>(R.id.tvSeparator) as TextView
        val adminIcon: ImageView = itemView.findViewById<View>(R.id.ivAdmin) as ImageView
        val talkOnlyIcon: ImageView = itemView.findViewById<View>(R.id.ivTalkOnly) as ImageView
        val selectCheckBox: CheckBox = itemView.findViewById<View>(R.id.cbSelect) as CheckBox
        val mutedIcon: ImageView = itemView.findViewById<View>(R.id.ivMuted) as ImageView
        val listenOnlyIcon: ImageView = itemView.findViewById<View>(R.id.ivListenOnly) as ImageView
        val listenOnlyContainer: FrameLayout = itemView.findViewById<View>(R.id.flListenOnly) as FrameLayout
        val mutedContainer: FrameLayout = itemView.findViewById<View>(R.id.flMuted) as FrameLayout

        init {
            // A tap is forwarded only while the listener reports a moderator, and is ignored
            // otherwise.
            itemView.setOnClickListener { v ->
                if (listener?.isModerator() == true) {
                    listener?.onItemClick(adapterPosition)
                }
            }
            itemView.setOnLongClickListener { v ->
                listener?.onItemLongPress(adapterPosition)
                // Returning false reports the long press as not consumed.
                false
            }
            // A mute tap is forwarded whatever the role, so the listener must check permission
            // itself.
            mutedContainer.setOnClickListener { v ->
                listener?.onMuteToggle(adapterPosition)
            }
            ViewAlphaUtils.setElevation(itemView, 2.0f)
        }
    }

    companion object {
        private val TAG = ConferenceParticipantAdapter::class.java.simpleName
    }
}
