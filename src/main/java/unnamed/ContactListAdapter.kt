/*
 * Binds contact rows in a RecyclerView from one of two sources: a Contacts Provider cursor when
 * one is set, otherwise an in-memory list of Contact2. onBindViewHolder, row clicks, getItemCount
 * and getIndexLabel all check the cursor first, so a non-null cursor always wins over the list.
 * getIndexLabel supplies section letters both to each row's index header and to the fast-scroll
 * bubble through getSectionName. setPresenceMap redraws every row, while setContacts and setCursor
 * only swap the source, so callers must call refresh afterwards.
 */
package unnamed

import android.app.Activity
import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welsanor.contacts.R
import com.welsanor.contacts.refactor.list.ContactListViewModel
import com.welsanor.frsiplibrary.custom.views.PresenceView
import com.welsanor.frsiplibrary.utilities.getOtherKey
import com.welsanor.frsiplibrary.utilities.getStarKey
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView

import java.util.HashMap
import java.util.Locale
import java.util.regex.Pattern

import org.json.JSONObject

/**
 * Binds contacts either from the Android Contacts Provider or from an in-memory contact list.
 */
class ContactListAdapter(
    private val activity: Activity,
    private var contacts: List<Contact2> = emptyList(),
    private var cursor: Cursor? = null,
    private val viewModel: ContactListViewModel
) : RecyclerView.Adapter<ContactListAdapter.ContactViewHolder>(),
    FastScrollRecyclerView.SectionedAdapter {

    /**
     * Keyed by contact number. A list row shows its presence indicator only when its number is a
     * key here, and setPresenceMap replaces the whole map.
     */
    private var presenceMap: HashMap<String, JSONObject> = hashMapOf()

    private val inflater = LayoutInflater.from(activity)
    /**
     * find() succeeds if any character of the input is in this class. Sort keys with none of these
     * characters get an empty header, so for example "A" and "か" show a header while "É" does not.
     */
    private val indexPattern: Pattern = Pattern.compile("[ABCDEFGHIJKLMNOPQRSTUVWXYZあかさたなはまやらわ]")

    /**
     * View Holder for views
     */
    inner class ContactViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val layoutParent: RelativeLayout = itemView.findViewById(R.id.layoutParent)
        val nameView: TextView = itemView.findViewById(R.id.textName)
        val nickNameView: TextView = itemView.findViewById(R.id.textNickName)
        val numberView: TextView = itemView.findViewById(R.id.textNumber)
        val contactImage: ImageView = itemView.findViewById(R.id.imageContact)
        val imageTextView: TextView = itemView.findViewById(R.id.textImage)
        val indexView: TextView = itemView.findViewById(R.id.textIndex)
        val presenceView: PresenceView = itemView.findViewById(R.id.user_presence)

        init {
            // bindingAdapterPosition is NO_POSITION while the row is being removed or rebound, and
            // such clicks are dropped.
            layoutParent.setOnClickListener {
                val position = bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                if (cursor != null) {
                    cursor?.let {
                        // The shared cursor is moved to the clicked row first, so
                        // onNativeContactPicked reads that row's columns rather than wherever the
                        // last bind left it.
                        it.moveToPosition(position)
                        viewModel.onNativeContactPicked(activity, it)
                    }
                } else {
                    viewModel.onContactClick(activity, contacts[position])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder =
        ContactViewHolder(inflater.inflate(R.layout.adapter_contact_list, parent, false))

    /**
     * The cursor is checked before the list, matching getItemCount, so positions always index the
     * same source that was counted.
     */
    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        if (cursor != null) {
            bindCursorRow(holder, position)
        } else {
            bindContact(holder, position)
        }
    }

    /** Binds a row when the adapter is backed by the Android Contacts cursor. */
    private fun bindCursorRow(holder: ContactViewHolder, position: Int) {
        cursor?.let { cursor ->
            cursor.moveToPosition(position)
            // A missing CONTACT_ID becomes "". The id is later parsed as a Long for the photo URI
            // and also seeds the avatar background.
            val contactID = cursor.getString(cursor.getColumnIndex(
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID
            )) ?: ""
            var firstName: String? = cursor.getString(
                cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)
            )
            if (firstName == null) {
                firstName = ""
            }
            var lastName: String? = cursor.getString(
                cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)
            )
            if (lastName == null) {
                lastName = ""
            }
            var displayName = cursor.getString(
                cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
            )
            if (displayName == null) {
                displayName = ""
            }
            var firstLastName: String
            var lastFirstName: String
            var name: String = displayName
            // Example: given "Ana" and family "Ito" gives "Ana Ito" when the order setting is 0
            // and "Ito Ana" otherwise. With only one part set, that part is used alone, and with
            // neither the display name is used.
            when {
                firstName == "" && lastName == "" -> {
                    name = displayName
                }
                firstName != "" && lastName != "" -> {
                    firstLastName = "$firstName $lastName"
                    lastFirstName = "$lastName $firstName"
                    name = if (AppSettings.getContactsOrderBy(activity) == 0)
                        firstLastName else lastFirstName
                }
                firstName == "" -> name = lastName
                else -> name = firstName
            }
            val phonetic = cursor.getString(
                cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_NAME)
            ) ?: ""
            // The cursor query must supply a non-empty "indexer" column. Its first character,
            // upper-cased, becomes the avatar's initial.
            val indexer = cursor.getString(cursor.getColumnIndex("indexer"))
                .substring(0, 1).uppercase(Locale.getDefault())
            // The display-photo URI is built as the contact's content URI with the id appended,
            // followed by the display_photo path segment.
            ViewTintUtils.setDisplayPhoto(
                holder.contactImage,
                Uri.withAppendedPath(
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID.toLong()),
                    ContactsContract.Contacts.Photo.DISPLAY_PHOTO
                )
            )
            holder.nameView.text = name
            holder.nickNameView.text = phonetic
            holder.nickNameView.visibility = if (holder.nickNameView.text.isNullOrBlank()) View.GONE else View.VISIBLE
            // The header shows only on the first row of a section. Later rows with the same label
            // get a single space. getIndexLabel moves the shared cursor, so after these calls the
            // cursor sits at position - 1 or position, not necessarily at this row.
            val indexText = getIndexLabel(position)
            holder.indexView.text = if (position != 0 &&
                getIndexLabel(position - 1) == indexText) " " else indexText
            holder.imageTextView.background = AvatarHelper.drawables.createBackground(activity, contactID)
            holder.imageTextView.text = indexer
        }
    }

    /** Binds a row when the adapter is backed by the in-memory contact list. */
    private fun bindContact(holder: ContactViewHolder, position: Int) {
        val contact = contacts[position]

        holder.nameView.text = contact.getDisplayName(activity)
        // During a search, the second line shows the matched name and the number that matched. The
        // number row is forced visible here, and then hidden below if its text is blank.
        if (viewModel.hasSearch()) {
            holder.nickNameView.text = viewModel.displayNameFor(contact)
            holder.numberView.text = viewModel.matchingNumber(contact)
            holder.numberView.visibility = View.VISIBLE
        } else {
            holder.nickNameView.text = viewModel.displayName(contact)
            holder.numberView.text = viewModel.buildPhoneLabel(activity, contact)
        }
        holder.nickNameView.visibility = if (holder.nickNameView.text.isNullOrBlank()) View.GONE else View.VISIBLE

        // A number label containing "sms" in any case is drawn in the SMS color. All other labels
        // use the digit color.
        if (holder.numberView.text.contains("sms", ignoreCase = true)) {
            holder.numberView.setTextColor(activity.resources.getColor(R.color.sms_message_item_color))
        } else {
            holder.numberView.setTextColor(activity.resources.getColor(R.color.digitColor))
        }

        holder.numberView.visibility = if (holder.numberView.text.isNullOrBlank()) View.GONE else View.VISIBLE
        // The placeholder is reset in both branches so a recycled view never keeps another
        // contact's photo. The load by number runs only when hasPhoto() is true.
        if (contact.hasPhoto()) {
            ViewTintUtils.setPlaceholder(holder.contactImage, R.drawable.transparent_image)
            viewModel.loadPhoto(holder.contactImage, contact.number, false, R.drawable.transparent_image)
        } else {
            ViewTintUtils.setPlaceholder(holder.contactImage, R.drawable.transparent_image)
        }

        // Empty numbers skip the lookup entirely. A presence entry without "state" is shown with
        // state 1.
        if (contact.number.isNotEmpty() && presenceMap.containsKey(contact.number)) {
            holder.presenceView.visibility = View.VISIBLE
            presenceMap[contact.number]?.let { status ->
                holder.presenceView.setStatus(status.optInt("state", 1), "", false, true)
            }
        } else {
            holder.presenceView.visibility = View.GONE
        }
        holder.imageTextView.background = AvatarHelper.drawables.createBackground(activity, contact.getAvatarColor())
        holder.imageTextView.text = contact.getInitials(activity)

        // Same mapping as the list branch of getIndexLabel, but the header appears only when the
        // sort key differs from the previous row's key. Every other row gets "".
        holder.indexView.text =
            if ((position == 0 || contacts[position - 1].getSortKey(activity) != contact.getSortKey(activity))) {
                when (contacts[position].getSortKey(activity)) {
                    "\uFFFF" -> "#"
                    getStarKey().toString() -> "★"
                    getOtherKey().toString() -> "..."
                    else -> if (indexPattern.matcher(contacts[position].getSortKey(activity)).find()) contacts[position].getSortKey(activity) else ""
                }
            } else ""
        // Rows get the three-line height only when both the nickname and the number are visible.
        // Otherwise they get the two-line height.
        holder.layoutParent.minimumHeight = if (holder.nickNameView.visibility == View.VISIBLE && holder.numberView.visibility == View.VISIBLE)
            activity.resources.getDimensionPixelOffset(R.dimen.default_recycler_view_height_three_lines_dense)
        else
            activity.resources.getDimensionPixelOffset(R.dimen.default_recycler_view_height_two_lines_dense)
    }

    /** Sets Presence map and refreshes view */
    fun setPresenceMap(presenceMap: HashMap<String, JSONObject>?) {
        // A null map is ignored and the previous presence data stays in use.
        if (presenceMap == null) return
        this.presenceMap = presenceMap
        refresh()
    }

    fun refresh(){
        notifyDataSetChanged()
    }


    /**
     * When a cursor is set its count is used even if the list is non-empty.
     */
    override fun getItemCount(): Int = cursor?.count ?: contacts.size

    /** Sets Contact list */
    fun setContacts(contacts: List<Contact2>) {
        // No notification is sent here, so the RecyclerView keeps showing old rows until refresh
        // is called.
        this.contacts = contacts
    }

    /** Sets Cursor with Contact list*/
    fun setCursor(cursor: Cursor?) {
        // Passing null switches back to the in-memory list. As with setContacts, refresh must
        // follow.
        this.cursor = cursor
    }

    /** Returns Cursor */
    fun getCursor(): Cursor? {
        return this.cursor
    }

    /** Returns List of Contacts */
    fun getContacts(): List<Contact2> {
        return contacts
    }

    /**
     * @param position is position of contact
     * @return the first letter if it is one of the index letters,
     * "#" if the first character is a digit or sign, "★" for starred contacts,
     * "..." for other symbols, "" otherwise
     */
    fun getIndexLabel(position: Int): String {
        // Cursor branch, traced: "+81…" gives "#" and "5…" gives "#"; "a…" gives "A"; "ё…" is a
        // letter outside indexPattern and gives ""; "@…" gives "...". Digits are caught first, so
        // the letter branch only sees letters. This branch moves the shared cursor as a side
        // effect.
        return if(cursor != null){
            cursor?.moveToPosition(position)
            val key: String = cursor.let { if (it != null) it.getString(it.getColumnIndex("indexer")) else " " }
            val char = key.substring(0, 1).uppercase(Locale.getDefault()).toCharArray()
            var index = ""
            when {
                (char[0].isDigit() || char[0] == '+' || char[0] == '-') -> index = "#"
                char[0].isLetterOrDigit() -> {
                    if (indexPattern.matcher(String(char)).find())
                        index = String(char)
                }
                else -> index = "..."
            }
            index
        }else{
            val char = contacts[position].getSortKey(activity)
            when(char){
                "\uFFFF" -> "#"
                getStarKey().toString() -> "★"
                getOtherKey().toString() -> "..."
                else -> if(indexPattern.matcher(char).find()) char else ""
            }
        }

    }

    /**
     * The fast-scroll bubble uses the same label as the row headers, so "#", "★" and "..." appear
     * there too.
     */
    override fun getSectionName(position: Int): String {
        return getIndexLabel(position)
    }
}
