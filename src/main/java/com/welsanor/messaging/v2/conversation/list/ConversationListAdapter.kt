/*
 * Binds each ConversationDetails to a row. ListAdapter diffs the items by conversation uid, while
 * presence is kept apart in a map and redraws every row when it changes. The row text is a stored
 * draft if there is one, else a one-line summary of the newest message. Taps and long presses go
 * to the listener with the row's current position.
 */
package com.welsanor.messaging.v2.conversation.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsiplibrary.custom.views.PresenceView
import com.welsanor.messaging.R
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.v2.data.ConversationDetails
import org.json.JSONObject
import unnamed.AppSettings
import unnamed.AvatarLoader
import unnamed.ConversationItemListener

/**
 * The rows of a list of conversations: avatar (with the user's presence), name, the newest
 * message (or the draft kept), its time and the number of unread messages.
 */
open class ConversationListAdapter(private val context: Context) :
    ListAdapter<ConversationDetails, ConversationListAdapter.ConversationViewHolder>(DIFF) {

    private val inflater = LayoutInflater.from(context)
    private var listener: ConversationItemListener? = null
    /**
     * Keyed by user id; only values that are JSONObject are read, and anything else shows no
     * presence.
     */
    private var presences: Map<*, *> = emptyMap<String, JSONObject>()

    fun setListener(listener: ConversationItemListener) {
        this.listener = listener
    }

    /** The presence of the users (user id to {"state", "status"}); the rows are redrawn. */
    fun updatePresence(map: Map<*, *>?) {
        presences = map ?: emptyMap<String, JSONObject>()
        // Presence is not part of the diffed items, so every row is rebound.
        notifyDataSetChanged()
    }

    /**
     * Falls back to the position when a row has no conversation.
     */
    override fun getItemId(position: Int): Long = getItem(position).conversation?.uid ?: position.toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationViewHolder =
        ConversationViewHolder(inflater.inflate(R.layout.conversation_list_item_v2, parent, false))

    override fun onBindViewHolder(holder: ConversationViewHolder, position: Int) {
        val details = getItem(position)
        val isGroup = details.conversation?.isGroup == true
        // Groups are keyed by group id and single chats by user id, with "" when that holder is
        // missing; the same key then serves the draft, avatar and presence lookups.
        val id = (if (isGroup) details.group?.id else details.user?.id) ?: ""
        val serverName = (if (isGroup) details.group?.serverName else details.user?.serverName) ?: ""
        // An empty group name shows the group id; a user name goes through
        // AppSettings.formatDisplayName.
        holder.name.text = if (isGroup) details.group?.name?.ifEmpty { id } ?: id
            else AppSettings.formatDisplayName(details.user?.getName(context) ?: id)
        val draft = Messaging.getDraft(context, id, serverName)
        // A draft always wins over the newest message.
        holder.message.text = if (draft.isNotEmpty()) context.getString(R.string.draft, draft) else lastMessage(details)
        holder.time.text = details.displayMessage?.message?.dateTime?.let {
            // Today's messages show the time, older ones the date.
            if (AppSettings.isSameDay(it, java.util.Date())) AppSettings.formatTimeMedium(it.time)
            else AppSettings.formatMediumDate(it.time)
        } ?: ""
        val unread = details.unreadMessageCount
        // Zero or fewer unread messages hide the badge.
        holder.unread.visibility = if (unread > 0) View.VISIBLE else View.GONE
        holder.unread.text = unread.toString()
        AvatarLoader.loadAvatar(context, holder.avatar, id, isGroup)
        val presence = presences[id] as? JSONObject
        // Shown only for single chats whose presence has a non-zero "state"; a missing state reads
        // as 0 and hides it.
        if (!isGroup && presence != null && presence.optInt("state", 0) != 0) {
            holder.presence.visibility = View.VISIBLE
            holder.presence.setStatus(presence.optInt("state", 1), presence.optString("status", ""), false, true)
        } else {
            holder.presence.visibility = View.GONE
        }
        // bindingAdapterPosition is read at tap time, so it follows moves made since binding; it
        // is -1 (NO_POSITION) when the row is no longer bound.
        holder.itemView.setOnClickListener { listener?.onItemClick(it, holder.bindingAdapterPosition) }
        holder.itemView.setOnLongClickListener {
            listener?.onItemLongClick(it, holder.bindingAdapterPosition)
            // Returning true consumes the long press, so no click follows it.
            true
        }
    }

    /** The newest message as one line: its text, or what it carries. */
    private fun lastMessage(details: ConversationDetails): String {
        val message = details.displayMessage ?: return ""
        // Checked in order: a system message wins over an attachment, a voice clip shows a label
        // instead of its file name, and only a message with none of these shows its body.
        return when {
            message.systemMessage != null -> message.systemMessage!!.display(context)
            message.attachment != null && message.attachment!!.isAudio -> context.getString(R.string.voice_clip)
            message.attachment != null -> message.attachment!!.name
            message.location != null -> context.getString(R.string.location_attachment)
            else -> message.message.body
        }
    }

    class ConversationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatar: ImageView = view.findViewById(R.id.contact_pic)
        val presence: PresenceView = view.findViewById(R.id.user_presence)
        val name: TextView = view.findViewById(R.id.tvName)
        val message: TextView = view.findViewById(R.id.tvMessage)
        val time: TextView = view.findViewById(R.id.tvTime)
        val unread: TextView = view.findViewById(R.id.tvUnreadCount)
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<ConversationDetails>() {
            // Rows count as the same conversation when their uids match; two rows without a
            // conversation also match, as both uids are null.
            override fun areItemsTheSame(oldItem: ConversationDetails, newItem: ConversationDetails) =
                oldItem.conversation?.uid == newItem.conversation?.uid

            // Compared with ConversationDetails' equals; drafts and presence are read at bind
            // time, not from the item.
            override fun areContentsTheSame(oldItem: ConversationDetails, newItem: ConversationDetails) =
                oldItem == newItem
        }
    }
}
