/*
 * Binds the create-conversation contact list to the contactsLive list held by the shared
 * CreateConversationViewModel. Each row shows one of two layouts: an "add new recipient" line, or
 * a contact row with name, typed number, avatar, selection state and a switch-number button. Row
 * taps go to the single OnItemClickListener, which must be set before any click arrives because it
 * is lateinit. The switch button opens NumberSwitchBottomSheetDialog through the hosting
 * FragmentActivity, so the context passed in must be one.
 */
package com.welsanor.messaging.v2.create.conversation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.numberswitch.NumberSwitchBottomSheetDialog
import org.jetbrains.anko.sdk27.coroutines.onClick
import unnamed.AvatarLoader
import unnamed.ContactViewHolder
import androidx.core.content.ContextCompat
import unnamed.FeatureFlags
import unnamed.NumberTypeFormatter
import unnamed.ViewTintUtils
import unnamed.ViewUtils

class IMContactAdapter(
    private val context: Context,
    private val mViewModel: CreateConversationViewModel
) : RecyclerView.Adapter<ContactViewHolder>() {

    /**
     * Assigned only through setOnItemClickListener; a click before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var onItemClickListener: OnItemClickListener
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        // Rows bind straight from the live list, so getItemCount and this method must read the
        // same snapshot, and a null list or null entry leaves the row as last bound.
        val contacts = mViewModel.contactsLive.value ?: return
        val contactItem = contacts[position] ?: return

        // An add-new item reuses the same holder: the contact layout is hidden and its number is
        // formatted into the prompt text.
        if (contactItem.isAddNew) {
            ViewUtils.hide(holder.contactLayout)
            ViewUtils.show(holder.addNewRecipientText)
            holder.addNewRecipientText.text = context.getString(R.string.add_new_as_recipient, contactItem.number)
            holder.addNewRecipientText.setOnClickListener {
                // bindingAdapterPosition is read at click time, so the position stays current if
                // rows shift after binding.
                onItemClickListener.onItemClick(holder.itemView, holder.bindingAdapterPosition)
            }
            return
        }

        // Both views are reset here because a recycled holder may have last shown an add-new item.
        ViewUtils.show(holder.contactLayout)
        ViewUtils.hide(holder.addNewRecipientText)
        holder.nameText.text = contactItem.name

        // "IM" contacts get the options colour and every other type gets the SMS colour; the label
        // text comes from NumberTypeFormatter either way.
        val numberForDisplay: String = if (contactItem.type == "IM") {
            ViewTintUtils.setTint(
                holder.numberText,
                ContextCompat.getColor(context, R.color.default_message_options_color)
            )
            NumberTypeFormatter.format(contactItem.type)
        } else {
            ViewTintUtils.setTint(
                holder.numberText,
                ContextCompat.getColor(context, R.color.sms_message_item_color)
            )
            NumberTypeFormatter.format(contactItem.type)
        }
        holder.numberText.text = context.getString(
            R.string.phone_number_holder_contact_list,
            numberForDisplay,
            contactItem.number
        )

        // When this flag is on, the formatted label is replaced by the bare number in gray,
        // overriding both the text and tint set above.
        if (FeatureFlags.hideNumbers()) {
            holder.numberText.text = contactItem.number
            ViewTintUtils.setTint(
                holder.numberText,
                ContextCompat.getColor(context, android.R.color.darker_gray)
            )
        }

        if (FeatureFlags.isExtensionVisible(context)) {
            val extensionCount = contactItem.extensionCount
            // The button shows for any count other than null, 0 or 1; for example 3 shows it and 1
            // hides it.
            if (extensionCount != null && extensionCount != 0 && extensionCount != 1) {
                holder.switchNumberButton.visibility = View.VISIBLE
            } else {
                holder.switchNumberButton.visibility = View.GONE
            }
        } else {
            holder.switchNumberButton.visibility = View.GONE
        }

        // Lets the user pick another number of this contact
        holder.switchNumberButton.onClick {
            // The contact is read from the live list at the position captured when the row was
            // bound.
            val contact = mViewModel.contactsLive.value!![position]
            val dialog = NumberSwitchBottomSheetDialog(contact, position)
            dialog.show(
                (context as FragmentActivity).supportFragmentManager,
                "NumberChoiceBottomSheet"
            )
        }

        AvatarLoader.load(context, holder.avatarImage, contactItem.avatarUrl, false)
        // Hidden first so a recycled holder does not keep the previous row's icon.
        ViewUtils.hide(holder.selectedIcon)

        val selectedContactsList = mViewModel.selectedContacts.value
        if (selectedContactsList != null) {
            if (mViewModel.isContactSelected(contactItem)) {
                if (contactItem.type == "IM") {
                    holder.selectedIcon.setImageResource(R.drawable.ic_group_user_selected)
                } else {
                    holder.selectedIcon.setImageResource(R.drawable.ic_sms_user_selected)
                }
                ViewUtils.show(holder.selectedIcon)
            } else if (selectedContactsList.size > 0) {
                holder.selectedIcon.setImageResource(R.drawable.ic_unselected)
                ViewUtils.show(holder.selectedIcon)
            }
        }

        holder.contactLayout.setOnClickListener {
            onItemClickListener.onItemClick(holder.itemView, holder.bindingAdapterPosition)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val view = inflater.inflate(R.layout.listview_contacts_adapter, parent, false)
        return ContactViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mViewModel.contactsLive.value?.size ?: 0
    }

    /**
     * Ids equal positions, so they identify a slot in the list, not a particular contact.
     */
    override fun getItemId(position: Int) = position.toLong()
}
