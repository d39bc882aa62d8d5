/*
 * Two RecyclerView holders over the same row layout, each looking its views up once at creation so
 * that binding only sets values. They read the same ids: the group member holder reuses the
 * contact row, showing a member in the name and number fields without holding the selection mark,
 * the switch-number button or the add-recipient text.
 */
package unnamed

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R

/**
 * A contact row of the new-chat list (layout listview_contacts_adapter): name, number, avatar,
 * the selection mark and the button to pick another number; or, for a typed number, the offer to
 * add it as a recipient.
 */
class ContactViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val contactLayout: View = view.findViewById(R.id.contactLayout)
    val addNewRecipientText: TextView = view.findViewById(R.id.addNewRecipientText)
    val nameText: TextView = view.findViewById(R.id.nameText)
    val numberText: TextView = view.findViewById(R.id.numberText)
    val avatarImage: ImageView = view.findViewById(R.id.contact_pic)
    val selectedIcon: ImageView = view.findViewById(R.id.selectedIcon)
    val switchNumberButton: ImageButton = view.findViewById(R.id.switchNumberButton)
}

/**
 * A member row of the mention list of a group conversation (layout listview_contacts_adapter).
 */
class GroupMemberViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val rootLayout: View = view.findViewById(R.id.contactLayout)
    val userNameView: TextView = view.findViewById(R.id.nameText)
    /**
     * userExtView is the row's numberText field.
     */
    val userExtView: TextView = view.findViewById(R.id.numberText)
    val userIconView: ImageView = view.findViewById(R.id.contact_pic)
}
