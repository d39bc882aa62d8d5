/*
 * Drives a contact detail screen by turning one Contact into many LiveData values for the view to
 * observe. loadContact sets the header colors, then either binds a local-only contact directly or
 * calls refresh, which fetches the contact from the corporate or regular repository in
 * viewModelScope and binds it on success. bindContact stores the contact in contactData, and every
 * action method (call, email, navigate, delete, favorite) later reads it through currentContact.
 * The app bar listener and bindContact share isCollapsed and hasDisplayName, so the collapsed
 * title and action row stay right whichever happens first. ContactsAvatarCallback derives
 * toned-down colors from the loaded avatar and pushes them back into primaryColor and
 * secondaryColor.
 */
package com.welsanor.contacts.refactor.view

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.welsanor.contacts.R
import com.welsanor.contacts.refactor.FavoriteContactSyncState
import com.welsanor.contacts.refactor.data.source.ContactsRepository
import com.welsanor.contacts.refactor.edit.ContactEditorActivity
import com.welsanor.contacts.refactor.viewmodel.BaseContactViewModel
import com.welsanor.frsiplibrary.network.retro.Result
import com.welsanor.frsiplibrary.utilities.pickSwatch
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.launch
import unnamed.AppSettings
import unnamed.AvatarLoadCallback
import unnamed.Contact
import unnamed.ContactColorHelper
import unnamed.Event
import unnamed.FeatureFlags
import androidx.core.graphics.ColorUtils
import unnamed.LicenseUtils
import unnamed.Logger
import androidx.lifecycle.MutableLiveData
import androidx.palette.graphics.Palette

class ContactViewViewModel(private val contactsRepository: ContactsRepository) :
    BaseContactViewModel(contactsRepository) {
    /**
     * Set by onAppBarOffsetChanged when no scroll range is left; bindContact reads it so a contact
     * that arrives while the bar is already collapsed gets its collapsed title at once.
     */
    private var isCollapsed = false
    /**
     * Cached by bindContact; while false, onAppBarOffsetChanged keeps the action row GONE at every
     * scroll position.
     */
    private var hasDisplayName = false
    /**
     * Remembered from the last refresh so that refresh() with no arguments uses the same source;
     * it also switches off the personal toggle in bindContact.
     */
    private var isCorporate = false
    /**
     * Only loadContact sets this, and only to true; nothing here resets it, so every later refresh
     * returns early.
     */
    private var isLocalOnly = false

    /**
     * Last id passed to refresh, reused as its default argument so a plain refresh() reloads the
     * same contact.
     */
    private var currentId = ""
    /**
     * Holds the bound contact; currentContact and every action method read from it.
     */
    private val contactData = MutableLiveData<Contact>()
    private val toolbarAlpha = MutableLiveData<Float>()
    private val collapsedTitleVisibility = MutableLiveData<Int>()
    private val actionVisibility = MutableLiveData<Int>()
    private val collapsedTitle = MutableLiveData<String>()
    private val primaryColor = MutableLiveData<Int>()
    private val secondaryColor = MutableLiveData<Int>()
    /**
     * The Event-wrapped text fields are written only when the contact has that field, so a field
     * the next bound contact lacks keeps its earlier value.
     */
    private val photoUrl = MutableLiveData<Event<String>>()
    private val photoVisibility = MutableLiveData<Int>()
    private val mobileNumber = MutableLiveData<Event<String>>()
    private val workNumber = MutableLiveData<Event<String>>()
    private val website = MutableLiveData<Event<String>>()
    private val favoriteVisibility = MutableLiveData<Int>()
    private val phoneVisibility = MutableLiveData<Int>()
    private val emailVisibility = MutableLiveData<Int>()
    private val emailAddress = MutableLiveData<Event<String>>()
    private val postalAddress = MutableLiveData<Event<String>>()
    private val mobileVisibility = MutableLiveData<Int>()
    private val mobileSmsVisibility = MutableLiveData<Int>()
    private val shareVisibility = MutableLiveData<Int>()
    private val editVisibility = MutableLiveData<Int>()
    private val navigateVisibility = MutableLiveData<Int>()
    private val callVisibility = MutableLiveData<Int>()
    private val nameText = MutableLiveData<Event<String>>()
    private val titleText = MutableLiveData<Event<String>>()
    private val faxNumber = MutableLiveData<Event<String>>()
    private val birthdayText = MutableLiveData<Event<String>>()
    private val anniversaryText = MutableLiveData<Event<String>>()
    private val companyText = MutableLiveData<Event<String>>()
    private val roleIconRes = MutableLiveData<Event<Int>>()
    private val schoolIconRes = MutableLiveData<Event<Int>>()
    private val studentIdText = MutableLiveData<Event<String>>()
    private val noteText = MutableLiveData<Event<String>>()
    private val socialText = MutableLiveData<Event<String>>()
    private val homeNumber = MutableLiveData<Event<String>>()
    private val addressHistoryText = MutableLiveData<Event<String>>()
    private val avatarText = MutableLiveData<Event<String>>()
    private val titleLabel = MutableLiveData<String>()
    private val workNumberVisibility = MutableLiveData<Int>()
    private val homeNumberVisibility = MutableLiveData<Int>()
    private val faxNumberVisibility = MutableLiveData<Int>()
    private val corporateEnabled = MutableLiveData<Boolean>()
    private val personalEnabled = MutableLiveData<Boolean>()
    /**
     * Starts at false so that toggleFavorite has a non-null value to invert even before any
     * contact is bound.
     */
    private val favorite = MutableLiveData<Boolean>(false)
    private val deleteDialog = MutableLiveData<Event<Boolean>>()
    private val deleteSucceeded = MutableLiveData<Event<Boolean>>()
    private val deleteFailed = MutableLiveData<Event<Boolean>>()
    private val departmentText = MutableLiveData<Event<String>>()

    fun getContactData(): LiveData<Contact> = contactData
    fun getToolbarAlpha(): LiveData<Float> = toolbarAlpha
    fun getCollapsedTitleVisibility(): LiveData<Int> = collapsedTitleVisibility
    fun getActionVisibility(): LiveData<Int> = actionVisibility
    fun getCollapsedTitle(): LiveData<String> = collapsedTitle
    fun getPrimaryColor(): LiveData<Int> = primaryColor
    fun getSecondaryColor(): LiveData<Int> = secondaryColor
    fun getPhotoUrl(): LiveData<Event<String>> = photoUrl
    fun getPhotoVisibility(): LiveData<Int> = photoVisibility
    fun getMobileNumber(): LiveData<Event<String>> = mobileNumber
    fun getWorkNumber(): LiveData<Event<String>> = workNumber
    fun getWebsite(): LiveData<Event<String>> = website
    fun getFavoriteVisibility(): LiveData<Int> = favoriteVisibility
    fun getPhoneVisibility(): LiveData<Int> = phoneVisibility
    fun getEmailVisibility(): LiveData<Int> = emailVisibility
    fun getEmailAddress(): LiveData<Event<String>> = emailAddress
    fun getPostalAddress(): LiveData<Event<String>> = postalAddress
    fun getMobileVisibility(): LiveData<Int> = mobileVisibility
    fun getMobileSmsVisibility(): LiveData<Int> = mobileSmsVisibility
    fun getShareVisibility(): LiveData<Int> = shareVisibility
    fun getEditVisibility(): LiveData<Int> = editVisibility
    fun getNavigateVisibility(): LiveData<Int> = navigateVisibility
    fun getCallVisibility(): LiveData<Int> = callVisibility
    fun getNameText(): LiveData<Event<String>> = nameText
    fun getTitleText(): LiveData<Event<String>> = titleText
    fun getFaxNumber(): LiveData<Event<String>> = faxNumber
    fun getBirthdayText(): LiveData<Event<String>> = birthdayText
    fun getAnniversaryText(): LiveData<Event<String>> = anniversaryText
    fun getCompanyText(): LiveData<Event<String>> = companyText
    fun getRoleIconRes(): LiveData<Event<Int>> = roleIconRes
    fun getSchoolIconRes(): LiveData<Event<Int>> = schoolIconRes
    fun getStudentIdText(): LiveData<Event<String>> = studentIdText
    fun getNoteText(): LiveData<Event<String>> = noteText
    fun getSocialText(): LiveData<Event<String>> = socialText
    fun getHomeNumber(): LiveData<Event<String>> = homeNumber
    fun getAddressHistoryText(): LiveData<Event<String>> = addressHistoryText
    fun getAvatarText(): LiveData<Event<String>> = avatarText
    fun getTitleLabel(): LiveData<String> = titleLabel
    fun getWorkNumberVisibility(): LiveData<Int> = workNumberVisibility
    fun getHomeNumberVisibility(): LiveData<Int> = homeNumberVisibility
    fun getFaxNumberVisibility(): LiveData<Int> = faxNumberVisibility
    fun getCorporateEnabled(): LiveData<Boolean> = corporateEnabled
    fun getPersonalEnabled(): LiveData<Boolean> = personalEnabled
    fun getFavorite(): LiveData<Boolean> = favorite
    fun getDeleteDialog(): LiveData<Event<Boolean>> = deleteDialog
    fun getDeleteSucceeded(): LiveData<Event<Boolean>> = deleteSucceeded
    fun getDeleteFailed(): LiveData<Event<Boolean>> = deleteFailed
    fun getDepartmentText(): LiveData<Event<String>> = departmentText

    /**
     * Null until the first bindContact, so callers of action methods must handle a missing
     * contact.
     */
    private val currentContact: Contact?
        get() = contactData.value

    // First available number: mobile, then work, home and fax
    fun getPrimaryLabel(): String = currentContact?.run {
        // With only work and fax numbers present, hasMobile fails and work is returned; with no
        // contact loaded or no number at all, the result is empty.
        when {
            hasMobile() -> mobile
            hasWork() -> work
            hasHome() -> home
            hasFax() -> fax
            else -> ""
        }
    } ?: ""

    /**
     * Returns a suspend thunk rather than calling the repository directly, so
     * FavoriteContactSyncState receives a deferred update it can run itself.
     */
    private var defaultUpdate: (Contact) -> suspend () -> Result<Boolean> = {
        { contactsRepository.updateFavoriteList(it) }
    }

    /**
     * Same shape as defaultUpdate; delete builds the thunk and runs it straight away inside its
     * coroutine.
     */
    private var defaultDelete: (Contact) -> suspend () -> Result<Boolean> = {
        { contactsRepository.deleteContact(it) }
    }

    fun openEditor(activity: ContactViewActivity) {
        // Passes currentContact as is, which is null when no contact has been bound yet.
        ContactEditorActivity.start(activity, currentContact)
    }

    fun sendEmail(activity: ContactViewActivity) {
        // ACTION_VIEW on a mailto URI leaves the choice of mail app to the system.
        activity.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("mailto:${currentContact?.email}")
            )
        )
    }

    /**
     * Order matters: the LiveData is flipped first, then the new value is stored on the contact,
     * then the same LiveData goes to the sync. A null favorite value stays null and is stored as
     * false.
     */
    fun toggleFavorite() {
        favorite.setValue(favorite.value?.not())
        currentContact?.setFavorite(getContext(), favorite.value ?: false)
        FavoriteContactSyncState.syncFavorite(currentContact, defaultUpdate, favorite)
    }

    /**
     * Uses setValue throughout, so it must run on the main thread; it is called directly from
     * loadContact and from refresh's coroutine in viewModelScope.
     */
    private fun bindContact(contact: Contact) {
        contactData.setValue(contact)
        // Cached for onAppBarOffsetChanged, which recomputes actionVisibility on every scroll.
        hasDisplayName = contact.getNameText(getContext()).isNotEmpty()
        actionVisibility.setValue(if (hasDisplayName) View.VISIBLE else View.GONE)

        if (FeatureFlags.isSchoolMode()) {
            schoolIconRes.setValue(Event(R.drawable.baseline_school_black))
            avatarText.setValue(Event(contact.id))
        }

        // The offset listener sets the collapsed title only when the bar moves, so this covers a
        // contact that is bound after the bar has already collapsed.
        if (isCollapsed) {
            collapsedTitle.setValue(contact.getCollapsedTitle(getContext()))
        }

        when {
            contact.hasPhoto() -> {
                photoUrl.setValue(Event(contact.photoUrl))
                photoVisibility.setValue(View.VISIBLE)
            }
            else -> photoVisibility.setValue(View.GONE)
        }

        when {
            contact.hasMobile() -> {
                // In school mode the SMS action stays hidden even when a mobile number exists.
                mobileSmsVisibility.setValue(if (FeatureFlags.isSchoolMode()) View.GONE else View.VISIBLE)
                mobileNumber.setValue(Event(contact.mobile))
                mobileVisibility.setValue(View.VISIBLE)
            }
            else -> {
                mobileVisibility.setValue(View.GONE)
                mobileSmsVisibility.setValue(View.GONE)
            }
        }

        // Only the first available number shows its label
        if (contact.hasWork()) {
            workNumber.setValue(Event(contact.work))
            // Work shows its row as VISIBLE only when no mobile exists; otherwise it is INVISIBLE,
            // which keeps its layout space.
            workNumberVisibility.setValue(if (!contact.hasMobile()) View.VISIBLE else View.INVISIBLE)
        }
        if (contact.hasHome()) {
            homeNumber.setValue(Event(contact.home))
            homeNumberVisibility.setValue(
                if (!contact.hasMobile() and !contact.hasWork())
                    View.VISIBLE else View.INVISIBLE
            )
        }
        if (contact.hasFax()) {
            faxNumber.setValue(Event(contact.fax))
            // Example: with mobile, work and fax present, work and fax are both INVISIBLE; with
            // only work and fax, work is VISIBLE and fax INVISIBLE. A number the contact lacks
            // leaves its visibility untouched.
            faxNumberVisibility.setValue(
                if (!contact.hasMobile() and !contact.hasWork() and !contact.hasHome())
                    View.VISIBLE else View.INVISIBLE
            )
        }

        if (contact.hasWebsite())
            website.setValue(Event(contact.website))

        // This row is GONE only when the contact has neither an email nor a postal address.
        phoneVisibility.setValue(if (!contact.hasEmail() && !contact.hasPostal()) {
            View.GONE
        } else View.VISIBLE)

        if (contact.hasEmail())
            emailAddress.setValue(Event(contact.email))

        if (contact.hasPostal())
            postalAddress.setValue(Event(contact.postal))

        // Follows hasPostal alone, independent of whether an email exists.
        emailVisibility.setValue(if (contact.hasPostal()) View.VISIBLE else View.GONE)
        // In school mode every contact counts as local, whatever contact.isLocal returns; this
        // flag drives share, edit and call.
        val isLocal = FeatureFlags.isSchoolMode() or contact.isLocal()
        // Example: a reachable non-local contact gets share and navigate VISIBLE, edit and call
        // GONE; an unreachable non-local one loses share as well.
        shareVisibility.setValue(if (!isLocal && !contact.isReachable())
            View.GONE else View.VISIBLE)
        editVisibility.setValue(if (isLocal) View.VISIBLE else View.GONE)
        navigateVisibility.setValue(
            if (contact.isReachable()) View.VISIBLE else View.GONE
        )
        callVisibility.setValue(
            if (isLocal && contact.isReachable()) View.VISIBLE else View.GONE
        )

        if (contact.hasDisplayName())
            nameText.setValue(Event(contact.getNameText(getContext())))

        if (contact.hasTitle())
            titleText.setValue(Event(contact.getTitle()))

        if (contact.hasDepartment())
            departmentText.setValue(Event(contact.department))

        if (contact.hasBirthday())
            birthdayText.setValue(Event(contact.birthday))

        if (contact.hasAnniversary())
            anniversaryText.setValue(Event(contact.anniversary))

        if (contact.hasCompany()) {
            companyText.setValue(Event(contact.company))
        }

        if (contact.hasStudentId()) {
            studentIdText.setValue(Event(contact.studentId))
            // Role is compared ignoring case; roleIconRes receives a string resource id here.
            val isStudent = contact.role.equals(Contact.STRING_ROLE_STUDENT, true)
            roleIconRes.setValue(
                Event(if (isStudent) R.string.faculty_student else R.string.faculty_employee)
            )
        }

        if (contact.hasNote())
            noteText.setValue(Event(contact.note))

        if (contact.hasSocial())
            socialText.setValue(Event(contact.social))

        if (contact.hasAddressHistory())
            addressHistoryText.setValue(Event(contact.addressHistory))

        // The favorite star needs a phonebook license, no school mode and an accessible contact.
        favoriteVisibility.setValue(when {
            canUsePersonal(contact) -> View.VISIBLE
            else -> View.GONE
        })

        corporateEnabled.setValue(canUseCorporate(contact))
        // On the local-only path no refresh runs, so isCorporate keeps its earlier value, false
        // unless an earlier refresh set it.
        personalEnabled.setValue(
            AppSettings.isPersonalEnabled(getContext()) && !isCorporate
        )

        // Resets favorite from the contact's stored state, replacing any value set by
        // toggleFavorite before this bind.
        favorite.setValue(contact.isFavorite(getContext()))
    }

    /**
     * The non-short-circuit `and` means the license and accessibility checks run even in school
     * mode, though the result is then false.
     */
    private fun canUseCorporate(contact: Contact): Boolean {
        val canUseLdap =
            (!FeatureFlags.isSchoolMode()) and LicenseUtils.hasLdapLicense(getContext())
        return canUseLdap and contact.isAccessible(getContext())
    }

    private fun canUsePersonal(contact: Contact): Boolean {
        val canUsePhonebook =
            (!FeatureFlags.isSchoolMode()) and LicenseUtils.hasPhonebookLicense(getContext())
        return canUsePhonebook and contact.isAccessible(getContext())
    }

    /**
     * Does nothing when there is no contact or no photo URL; otherwise the repository loads the
     * avatar with a transparent placeholder and the palette callback recolors the header.
     */
    fun loadPhoto(imageView: ImageView) {
        currentContact?.photoUrl?.let { url ->
            contactsRepository.getBigAvatar(
                imageView, url, false, R.drawable.transparent_image,
                ContactsAvatarCallback(imageView, this)
            )
        }
    }

    /**
     * Fetches the contact details in the background and binds them.
     */
    fun refresh(id: String = currentId, isCorporate: Boolean = this.isCorporate) {
        // A local-only contact is never fetched again; hideProgress is still called before
        // returning.
        if (isLocalOnly) {
            Logger.debug("Contact is local only. Ignoring refresh")
            hideProgress()
            return
        }

        // Saved before the launch, so later default-argument refreshes repeat this id and source
        // even while the fetch is running.
        this.isCorporate = isCorporate
        currentId = id

        showProgress()
        viewModelScope.launch {
            val result = if (isCorporate) {
                contactsRepository.getCorporateContact(id)
            } else {
                contactsRepository.getContact(id)
            }
            // On SUCCESS the payload is cast to Contact and bound; any other status leaves the
            // shown data unchanged in this block.
            handleResult(result) { response ->
                Logger.debug("local contacts fetched")
                if (response.status == Result.Status.SUCCESS) {
                    bindContact(response.data as Contact)
                }
            }
        }
    }

    /**
     * Load a contact and set its colors. A local-only contact is displayed
     * immediately, any other one is refreshed.
     */
    fun loadContact(contact: Contact, isCorporate: Boolean, isLocalOnly: Boolean) {
        // Colors come from the id alone, so the header is tinted before any fetch completes.
        primaryColor.setValue(ContactColorHelper.getPrimaryColor(getContext(), contact.id))
        secondaryColor.setValue(ContactColorHelper.getSecondaryColor(getContext(), contact.id))
        titleLabel.setValue(contact.getTitleLabel(getContext()))

        // The flag is written only when true, so a non-local load never clears an earlier
        // local-only state.
        if (isLocalOnly) {
            this.isLocalOnly = isLocalOnly
            bindContact(contact)
        } else refresh(contact.id, isCorporate)
    }

    /**
     * Passed to the avatar loader; after a successful load it reads the bitmap back from the
     * ImageView and recolors the view model from it.
     */
    class ContactsAvatarCallback(
        private val view: ImageView,
        private val model: ContactViewViewModel
    ) : AvatarLoadCallback {

        override fun onLoaded() {
            // Assumes the loaded drawable is a BitmapDrawable.
            val bitmap = (view.drawable as BitmapDrawable).bitmap
            val builder = Palette.from(bitmap)
            builder.generate {
                applyPalette(model, it)
            }
        }

        private fun applyPalette(model: ContactViewViewModel, palette: Palette?) {
            // When the palette is null or pickSwatch gives nothing, color is null and the current
            // colors stay.
            val color = palette?.let {
                pickSwatch(it)
            }?.let {
                // HSL order is hue, saturation, lightness; for example lightness 0.8 and
                // saturation 0.7 become 0.55 and 0.5, while 0.4 and 0.3 pass unchanged.
                val hsl = it.hsl
                // if too bright, reduce brightness
                if (hsl[2] > .55f) hsl[2] = .55f
                // if too saturated, reduce saturation
                if (hsl[1] > .50f) hsl[1] = .5f
                ColorUtils.HSLToColor(hsl)
            }
            color?.let {
                // The colors are stored under the id of the contact bound now, read when the
                // palette finishes.
                val id = model.currentContact?.id.toString()
                ContactColorHelper.setPrimaryColor(id, it)
                // Both slots get the same color, then the secondary color is read back through
                // ContactColorHelper rather than using the stored value directly.
                ContactColorHelper.setSecondaryColor(id, color)
                val colorSecondary = ContactColorHelper.getSecondaryColor(model.getContext(), id)

                // postValue works from any thread, so these updates don't depend on the thread the
                // palette callback runs on.
                model.primaryColor.postValue(it)
                model.secondaryColor.postValue(colorSecondary)
            }
        }
    }

    /**
     * Hands the contact's imUser to the repository, or an empty string when no contact is bound.
     */
    fun openPhoto(activity: ContactViewActivity) {
        // The conversation is with the contact's IM user.
        contactsRepository.startConversation(activity, currentContact?.imUser ?: "")
    }

    fun showDeleteDialog() {
        deleteDialog.setValue(Event(true))
    }

    fun navigateToAddress(activity: ContactViewActivity) {
        // Spaces in the postal address become plus signs to form the navigation query.
        val uri = Uri.parse("google.navigation:q="
                + currentContact?.postal?.replace(" ", "+"))
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    /**
     * Defaults to the first available number and passes the contact's collapsed title as the name
     * for startVideoCall.
     */
    fun callNumber(activity: ContactViewActivity, number: String = getPrimaryLabel()) {
        contactsRepository.startVideoCall(
            activity,
            number, currentContact?.getCollapsedTitle(activity).toString()
        )
    }

    /**
     * Same arguments as callNumber, but handed to the repository's startAudioCall.
     */
    fun textNumber(activity: ContactViewActivity, number: String = getPrimaryLabel()) {
        contactsRepository.startAudioCall(
            activity,
            number, currentContact?.getCollapsedTitle(activity).toString()
        )
    }

    /**
     * Wraps onAppBarOffsetChanged so the screen can register it on its AppBarLayout.
     */
    fun createOffsetListener(): AppBarLayout.OnOffsetChangedListener =
        AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            this.onAppBarOffsetChanged(appBarLayout, verticalOffset)
        }

    private fun onAppBarOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // verticalOffset runs from 0 when fully expanded down to minus totalScrollRange, so
        // totalScroll is the scroll distance left before full collapse.
        val totalScroll = appBarLayout.totalScrollRange + verticalOffset

        isCollapsed = totalScroll == 0

        if (isCollapsed) {
            collapsedTitle.setValue(contactData.value?.getCollapsedTitle(getContext()))
        } else {
            collapsedTitle.setValue("")
        }

        // Example: range 300, offset -260 gives 40, so alpha 0.4 with title and actions VISIBLE;
        // offset -290 gives 10, alpha 0.1, both INVISIBLE; offset 0 gives 300 and alpha 1.
        toolbarAlpha.setValue(if (totalScroll <= 100) totalScroll / 100f else 1f)
        collapsedTitleVisibility.setValue(if (totalScroll < 25) View.INVISIBLE else View.VISIBLE)
        actionVisibility.setValue(if (hasDisplayName)
            if (totalScroll < 25) View.INVISIBLE else View.VISIBLE
        else View.GONE)
    }

    /**
     * Delete the current contact
     */
    fun delete() {
        // Progress is shown before the coroutine checks for a contact; without one it returns
        // without setting either delete result.
        showProgress()
        viewModelScope.launch {
            val contact = currentContact ?: return@launch
            // defaultDelete(contact) builds the thunk and the trailing call runs it inside this
            // coroutine.
            val result = defaultDelete(contact)()
            handleResult(result) {
                // Any status other than SUCCESS sets deleteFailed.
                if (it.status == Result.Status.SUCCESS) {
                    deleteSucceeded.setValue(Event(true))
                } else {
                    deleteFailed.setValue(Event(true))
                }
            }
        }
    }
}
