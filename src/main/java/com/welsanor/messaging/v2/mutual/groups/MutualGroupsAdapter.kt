package com.welsanor.messaging.v2.mutual.groups

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.v2.data.Group
import unnamed.AvatarLoader

/**
 * The rows of the mutual groups list: the group's avatar and name; a tap opens its conversation.
 */
class MutualGroupsAdapter(private val activity: Activity, private val viewModel: MutualGroupsViewModel) :
    RecyclerView.Adapter<MutualGroupsAdapter.GroupViewHolder>() {

    private var groups: List<Group> = emptyList()

    fun setGroups(groups: List<Group>) {
        this.groups = groups
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder =
        GroupViewHolder(LayoutInflater.from(activity).inflate(R.layout.mutual_group_item, parent, false))

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val group = groups[position]
        holder.name.text = group.name.ifEmpty { group.id }
        AvatarLoader.loadAvatar(activity, holder.avatar, group.id, true)
        holder.itemView.setOnClickListener { Messaging.getInstance().openGroupChat(activity, group) }
    }

    override fun getItemCount(): Int = groups.size

    class GroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatar: ImageView = view.findViewById(R.id.contact_pic)
        val name: TextView = view.findViewById(R.id.tvName)
    }
}
