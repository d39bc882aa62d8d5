/*
 * Holds one contact as a Room row and as a Gson-read server record, and derives what the contact
 * screens show from it. Gson maps each JSON key, or its alternates, onto the stored fields. The
 * init block copies in extra constructor arguments given under other screens' names. The display
 * name, the sections and the sort names depend on the user's name order from AppSettings. prepare
 * must run before storing, so that sortKey, sortName and profileId match the current fields.
 * setFavorite reruns prepare because the favourite flag changes the section.
 */
package unnamed

import android.content.Context
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import com.welsanor.contacts.R
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.frsiplibrary.utilities.getOtherKey
import com.welsanor.frsiplibrary.utilities.getStarKey
import java.util.Locale

/**
 * One phonebook entry: a contact of the user's frSIP phonebook, of the corporate directory or of
 * a uChat directory. Read from the server's JSON (the names below are its fields), kept in the
 * contacts databases (one row each, keyed by contactId) and shown by the contact screens.
 *
 * Several screens know a field under another name (work / office / company phone for the phone
 * number, home for the other number, userId for the id); those names are kept as views on the
 * one stored value.
 */
@Entity(tableName = "contacts")
class Contact(
    @PrimaryKey
    @SerializedName(value = "bookid", alternate = ["id", "contactId"])
    var contactId: String = "",
    @SerializedName(value = "imuser", alternate = ["im_user", "username"])
    var imUser: String = "",
    @SerializedName("firstname")
    var firstName: String = "",
    @SerializedName("lastname")
    var lastName: String = "",
    @SerializedName("middlename")
    var middleName: String = "",
    @SerializedName("nickname")
    var nickname: String = "",
    @SerializedName("firstname_p")
    var firstNamePronunciation: String = "",
    @SerializedName("lastname_p")
    var lastNamePronunciation: String = "",
    @SerializedName("othername")
    var otherName: String = "",
    @SerializedName("nametitle")
    var nameTitle: String = "",
    @SerializedName("phone_number")
    var phoneNumber: String = "",
    @SerializedName("mobile_number")
    var mobileNumber: String = "",
    @SerializedName("other_number")
    var otherNumber: String = "",
    @SerializedName("sms_number")
    var smsNumber: String = "",
    @SerializedName("fax")
    var fax: String = "",
    @SerializedName("extension")
    var extension: String = "",
    @SerializedName("email")
    var email: String = "",
    @SerializedName("company")
    var company: String = "",
    @SerializedName("jobTitle")
    var jobTitle: String = "",
    @SerializedName("department")
    var department: String = "",
    @SerializedName("location")
    var location: String = "",
    @SerializedName("address")
    var address: String = "",
    @SerializedName("city")
    var city: String = "",
    @SerializedName("country")
    var country: String = "",
    @SerializedName("postal_code")
    var postalCode: String = "",
    @SerializedName("note")
    var note: String = "",
    @SerializedName("website")
    var website: String = "",
    @SerializedName("birthday")
    var birthday: String = "",
    @SerializedName("anniversary")
    var anniversary: String = "",
    @SerializedName("social")
    var social: String = "",
    @SerializedName("address_history")
    var addressHistory: String = "",
    @SerializedName("student_id")
    var studentId: String = "",
    @SerializedName("role")
    var role: String = "",
    @SerializedName(value = "photo", alternate = ["photo_url", "avatar"])
    var photoUrl: String = "",
    /** The phonebook group (department) the contact is filed under; -1 for none. */
    @SerializedName(value = "group_id", alternate = ["groupId"])
    var groupId: Int = -1,
    @SerializedName("recordType")
    var recordType: String = "",
    @SerializedName(value = "record_owner", alternate = ["recordOwner"])
    var recordOwner: String = "",
    var recordOwnerId: Int = -1,
    @SerializedName("favorite")
    var isFavorite: Boolean = false,
    var profileId: String = "",
    var source: String = "",
    var lookupKey: String? = null,
    @SerializedName("full_name")
    var uChatName: String = "",
    @SerializedName("uchat_firstname")
    var uChatFirstName: String = "",
    @SerializedName("uchat_lastname")
    var uChatLastName: String = "",
    @SerializedName("employee_type")
    var employeeType: String = "",
    @SerializedName("faculty")
    var faculty: String = "",
    @SerializedName("sty_pgm")
    var styPgm: String = "",
    @SerializedName("sty_year")
    var styYear: String = "",
    @SerializedName("sty_level")
    var styLevel: String = "",
    /** Section of the list the contact is shown under; set by prepare(). */
    var sortKey: String = "",
    /** Lower-case name the list is ordered by within a section; set by prepare(). */
    var sortName: String = "",
    // The same values under the names other screens give them; applied when not empty.
    userId: String = "",
    number: String = "",
    companyPhone: String = "",
    mobilePhone: String = "",
    uChatExtension: String = ""
) {
    // Inside init these names are the constructor parameters, not the like-named properties below.
    // init runs after the stored fields are set, so a non-empty alias wins. companyPhone is
    // applied after number, so Contact(number = "1", companyPhone = "2") stores "2".
    init {
        if (userId.isNotEmpty()) this.contactId = userId
        if (number.isNotEmpty()) this.phoneNumber = number
        if (companyPhone.isNotEmpty()) this.phoneNumber = companyPhone
        if (mobilePhone.isNotEmpty()) this.mobileNumber = mobilePhone
        if (uChatExtension.isNotEmpty()) this.extension = uChatExtension
    }

    // Other names of the stored values.
    var id: String
        get() = contactId
        set(value) { contactId = value }
    // No backing field; every read and write goes to contactId.
    var userId: String
        get() = contactId
        set(value) { contactId = value }
    var number: String
        get() = phoneNumber
        set(value) { phoneNumber = value }
    val workNumber: String get() = phoneNumber
    val officeNumber: String get() = phoneNumber
    val work: String get() = phoneNumber
    var companyPhone: String
        get() = phoneNumber
        set(value) { phoneNumber = value }
    var mobilePhone: String
        get() = mobileNumber
        set(value) { mobileNumber = value }
    val mobile: String get() = mobileNumber
    val homeNumber: String get() = otherNumber
    val homePhone: String get() = otherNumber
    val home: String get() = otherNumber
    val faxNumber: String get() = fax
    val directNumber: String get() = extension
    var uChatExtension: String
        get() = extension
        set(value) { extension = value }
    val postal: String get() = address
    val presenceId: String get() = imUser

    // What the list shows under the name: company and department.
    val primaryInfo: String get() = company
    val secondaryInfo: String get() = department
    // Blank counts as absent in these checks: a value of only spaces gives false.
    val hasPrimaryInfo: Boolean get() = primaryInfo.isNotBlank()
    val hasSecondaryInfo: Boolean get() = secondaryInfo.isNotBlank()
    val hasMobileNumber: Boolean get() = mobileNumber.isNotBlank()
    val hasHomeNumber: Boolean get() = otherNumber.isNotBlank()
    val hasSmsNumber: Boolean get() = smsNumber.isNotBlank()
    val hasOfficeNumber: Boolean get() = phoneNumber.isNotBlank()
    val hasDirectNumber: Boolean get() = extension.isNotBlank()

    fun hasMobile(): Boolean = hasMobileNumber
    fun hasWork(): Boolean = hasOfficeNumber
    fun hasWorkNumber(): Boolean = hasOfficeNumber
    fun hasHome(): Boolean = hasHomeNumber
    fun hasOtherNumber(): Boolean = hasHomeNumber
    fun hasAltNumber(): Boolean = hasSmsNumber
    fun hasFax(): Boolean = fax.isNotBlank()
    fun hasPhoto(): Boolean = photoUrl.isNotBlank()
    fun hasWebsite(): Boolean = website.isNotBlank()
    fun hasEmail(): Boolean = email.isNotBlank()
    fun hasPostal(): Boolean = address.isNotBlank()
    // True when any one of the four address parts is filled, unlike hasPostal, which looks at the
    // street address alone.
    fun hasAddress(): Boolean = address.isNotBlank() || city.isNotBlank() || country.isNotBlank() ||
            postalCode.isNotBlank()
    fun hasCompany(): Boolean = company.isNotBlank()
    fun hasJobTitle(): Boolean = jobTitle.isNotBlank()
    fun hasTitle(): Boolean = jobTitle.isNotBlank()
    fun getTitle(): String = jobTitle
    fun hasDepartment(): Boolean = department.isNotBlank()
    fun hasBirthday(): Boolean = birthday.isNotBlank()
    fun hasAnniversary(): Boolean = anniversary.isNotBlank()
    fun hasStudentId(): Boolean = studentId.isNotBlank()
    fun hasNote(): Boolean = note.isNotBlank()
    fun hasSocial(): Boolean = social.isNotBlank()
    fun hasAddressHistory(): Boolean = addressHistory.isNotBlank()
    // Uses only the first, middle and last names, regardless of name order or of the directory
    // names that getDisplayName falls back to.
    fun hasDisplayName(): Boolean = fullName().isNotBlank()
    fun hasRecordOwner(): Boolean = recordOwner.isNotBlank()

    /** A personal entry of a shared phonebook, kept for the user that owns it. */
    fun isPersonalContact(): Boolean = recordType.equals(RECORD_TYPE_PERSONAL, ignoreCase = true)

    /** An entry of the user's own phonebook (editable), as opposed to the corporate directory. */
    fun isLocal(): Boolean = source != SOURCE_CORPORATE

    /** The contact can be called or written to. */
    fun isReachable(): Boolean = getPrimaryNumber().isNotEmpty() || imUser.isNotEmpty()

    /** A personal entry is only the owner's to act on. */
    fun isAccessible(context: Context): Boolean =
        !hasRecordOwner() || recordOwner == Profile.getUsername(context) ||
                recordOwnerId.toString() == Profile.getUserId(context)

    fun isFavorite(context: Context): Boolean = isFavorite

    // prepare reruns so the contact moves into or out of the favourites section.
    fun setFavorite(context: Context, favorite: Boolean) {
        isFavorite = favorite
        prepare(context)
    }

    /** First, middle and last name in the user's name order, with the name title before them. */
    fun getNameText(context: Context): String =
        listOf(nameTitle, orderedName(context, withMiddle = true)).filter { it.isNotBlank() }
            .joinToString(" ")

    /**
     * The name the app shows: first and last name in the user's order, else the directory's
     * full name, nickname, company or, for a contact without name, its first number.
     */
    fun getDisplayName(context: Context): String {
        // The middle name is left out here, and each fallback must be non-blank. For example, with
        // no own name, a blank full_name and uchat first name "Ann" with an empty last name, the
        // result is "Ann" after trimming. When all are empty, the primary number is returned,
        // which may itself be empty.
        val name = orderedName(context, withMiddle = false)
        return when {
            name.isNotBlank() -> name
            uChatName.isNotBlank() -> uChatName
            uChatFirstName.isNotBlank() || uChatLastName.isNotBlank() ->
                "$uChatFirstName $uChatLastName".trim()
            nickname.isNotBlank() -> nickname
            company.isNotBlank() -> company
            else -> getPrimaryNumber()
        }
    }

    fun getCollapsedTitle(context: Context): String = getDisplayName(context)

    /** Label of the title row of the contact screen. */
    fun getTitleLabel(context: Context): String = context.getString(R.string.contact_title_label)

    /** Job title and company, as shown under the name. */
    fun getSubtitle(context: Context): String =
        listOf(jobTitle, company).filter { it.isNotBlank() }.joinToString(" · ")

    /** How the name is read, in the user's name order. */
    fun getPronunciation(context: Context): String {
        // Order 0 puts the first name first; any other value puts the last name first.
        val parts = if (AppSettings.getContactsOrderBy(context) == 0)
            listOf(firstNamePronunciation, lastNamePronunciation)
        else listOf(lastNamePronunciation, firstNamePronunciation)
        return parts.filter { it.isNotBlank() }.joinToString(" ")
    }

    fun getInitials(context: Context): String {
        val parts = listOf(firstName, lastName).filter { it.isNotBlank() }
        // One letter per non-blank first and last name, so "ann" and "lee" give "AL". With neither
        // name, the first letter of the display name is used, or "" if that is blank.
        val letters = if (parts.isNotEmpty()) parts.map { it.trim().first() }
        else getDisplayName(context).trim().take(1).toList()
        return letters.joinToString("").uppercase(Locale.getDefault())
    }

    /** Key of the avatar colour: the same contact always gets the same colour. */
    fun getAvatarColor(): String = contactId.ifEmpty { imUser.ifEmpty { getPrimaryNumber() } }

    /**
     * Section of the list: favourites first (star key), then the initial letter, then other
     * signs (other key), digits and '+' last ("\uFFFF").
     */
    fun getSortKey(context: Context): String {
        // Favourites take the star section whatever their name.
        if (isFavorite) return getStarKey().toString()
        // A blank display name goes to the other-signs section.
        val first = getDisplayName(context).trim().firstOrNull() ?: return getOtherKey().toString()
        return when {
            first.isDigit() || first == '+' || first == '-' -> "\uFFFF"
            // uppercase can give more than one character, as it does for 'ß'; take(1) keeps the
            // key one character long.
            first.isLetter() -> first.uppercase(Locale.getDefault()).take(1)
            else -> getOtherKey().toString()
        }
    }

    /** The first number the contact has: mobile, office, other, extension, then SMS. */
    fun getPrimaryNumber(): String = listOf(mobileNumber, phoneNumber, otherNumber, extension, smsNumber)
        .firstOrNull { it.isNotBlank() } ?: ""

    /** Every number of the contact with its label, in the order of getPrimaryNumber. */
    fun getNumbers(context: Context): Map<String, String> {
        // Keyed by number in insertion order. putIfAbsent keeps the first label for a repeated
        // number, so mobile and office numbers that are both "100" give one entry labelled mobile.
        val numbers = LinkedHashMap<String, String>()
        if (mobileNumber.isNotBlank()) numbers[mobileNumber] = context.getString(R.string.contact_number_mobile)
        if (phoneNumber.isNotBlank()) numbers.putIfAbsent(phoneNumber, context.getString(R.string.contact_number_office))
        if (otherNumber.isNotBlank()) numbers.putIfAbsent(otherNumber, context.getString(R.string.contact_number_other))
        if (extension.isNotBlank()) numbers.putIfAbsent(extension, context.getString(R.string.contact_number_extension))
        if (smsNumber.isNotBlank()) numbers.putIfAbsent(smsNumber, context.getString(R.string.contact_number_sms))
        return numbers
    }

    /**
     * Fills what is derived from the other fields before the contact is stored: the owning
     * profile, the list section and the sort name.
     */
    fun prepare(context: Context) {
        // An existing profile id is kept, so a stored contact stays with its profile.
        if (profileId.isEmpty()) profileId = Profile.getProfileKey(context)
        // Sections and sort names are snapshots: changing a name or the name order later needs
        // another prepare.
        sortKey = getSortKey(context)
        // Lower-cased in the default locale, so ordering within a section ignores case.
        sortName = getDisplayName(context).lowercase(Locale.getDefault())
    }

    /** Nothing the editor edits is filled in. */
    fun isEmpty(): Boolean = editableValues().all { it.isBlank() }

    /** Same values in every field the editor edits. */
    fun isSameAs(other: Contact): Boolean = editableValues() == other.editableValues()

    // The display name followed by the id, for example "Ann Lee (42)".
    fun toString(context: Context): String = "${getDisplayName(context)} ($contactId)"

    fun toLogString(context: Context): String = toString(context)

    // Uses the raw first and last names, so it needs no Context.
    override fun toString(): String = "Contact($contactId, $firstName $lastName)"

    private fun fullName(): String = listOf(firstName, middleName, lastName).filter { it.isNotBlank() }
        .joinToString(" ")

    // Shared by getNameText and getDisplayName; blank parts are dropped, so no double spaces
    // appear.
    private fun orderedName(context: Context, withMiddle: Boolean): String {
        val first = if (withMiddle) listOf(firstName, middleName) else listOf(firstName)
        val parts = if (AppSettings.getContactsOrderBy(context) == 0) first + lastName
        else listOf(lastName) + first
        return parts.filter { it.isNotBlank() }.joinToString(" ")
    }

    // The fixed field list behind isEmpty and isSameAs; adding a field here changes both.
    internal fun editableValues(): List<String> = listOf(firstName, middleName, lastName, nickname,
        company, jobTitle, phoneNumber, smsNumber, country, city, postalCode, address, email, note,
        website, birthday)

    companion object {
        const val STRING_ROLE_STUDENT = "student"
        const val RECORD_TYPE_PERSONAL = "personal"
        // defaultSource returns this for contacts made on the device, and isLocal counts such
        // contacts as local.
        const val SOURCE_PHONEBOOK = "phonebook"
        const val SOURCE_CORPORATE = "corporate"

        /** Source of a contact made on this device. */
        @JvmStatic
        fun defaultSource(): String = SOURCE_PHONEBOOK
    }
}
