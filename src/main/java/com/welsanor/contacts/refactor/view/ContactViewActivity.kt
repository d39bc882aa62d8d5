/*
 * Shows one contact's detail screen: the launching intent carries the contact as JSON, and every
 * onResume hands it to ContactViewViewModel, whose LiveData streams then drive the whole UI.
 * onCreate registers a long list of observers, each forwarding one value to a small bind method
 * that sets text, visibility, colors or click handlers on the view binding. Button taps and menu
 * items call back into the view model for calling, texting, emailing, navigating, editing,
 * favoriting and deleting. Favorite-sync progress from the shared FavoriteContactSyncState object
 * is observed only between onResume and onPause. Presence data from PresenceHelper drives the
 * status view and the toolbar presence icon shown while the app bar is collapsed.
 */
package com.welsanor.contacts.refactor.view

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.welsanor.contacts.R
import com.welsanor.contacts.refactor.FavoriteContactSyncState
import com.welsanor.frsiplibrary.presence.PresenceHelper
import com.welsanor.frsiplibrary.utilities.setStatusBarColor
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import java.util.Locale

import org.json.JSONObject
import org.koin.androidx.viewmodel.ext.android.viewModel

import unnamed.ActivityContactViewBinding
import unnamed.AppSettings
import androidx.core.content.ContextCompat
import unnamed.Contact
import unnamed.EdgeToEdgeHelper
import unnamed.EventObserver
import unnamed.Event
import unnamed.Logger
import unnamed.PresenceStatusUpdate
import unnamed.ViewTintUtils

class ContactViewActivity : AppCompatActivity() {
    /**
     * Koin's viewModel() delegate creates the view model lazily on first access and keeps it
     * across configuration changes, so LiveData values survive rotation and are re-delivered to
     * the new observers.
     */
    private val viewModel: ContactViewViewModel by viewModel()

    private lateinit var binding: ActivityContactViewBinding
    private var snackbar: Snackbar? = null
    /**
     * Both items are assigned in onCreateOptionsMenu and read in onPrepareOptionsMenu; the
     * framework creates the menu before preparing it, which is what keeps these lateinit reads
     * from failing.
     */
    lateinit var menuDelete: MenuItem
    lateinit var menuFavorite: MenuItem
    /**
     * Becomes true the first time updatePresence draws a status and is never reset here; the app
     * bar offset listener reads it to decide whether the toolbar presence views take part in
     * collapsing.
     */
    var presenceShown: Boolean = false
    /**
     * Last presence drawn, kept so updatePresence can skip a redraw when an equal status arrives
     * again.
     */
    var presenceState: PresenceStatusUpdate? = null

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_contact_view, menu)
        menuDelete = menu.findItem(R.id.menuDelete)
        menuFavorite = menu.findItem(R.id.menuFavorite)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Every branch falls through to super, so the handled items still return the framework
     * default. Delete only asks the view model for a dialog; the contact is removed later, when
     * the user confirms in showDeleteConfirmation.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home ->
                onBackPressed()

            R.id.menuFavorite ->
                viewModel.toggleFavorite()

            R.id.menuDelete ->
                viewModel.showDeleteDialog()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()

        // Paired with the registration in onResume. LiveData drops lifecycle observers only on
        // destroy, so without this each resume would stack another pair of observers and show
        // duplicate snackbars.
        FavoriteContactSyncState.apply {
            isInProgress.removeObservers(this@ContactViewActivity)
            snackBarMessage.removeObservers(this@ContactViewActivity)
        }
    }

    /**
     * Runs again after every invalidateOptionsMenu call from onFavoriteStateChanged and
     * onFavoriteToggled. Comparing with == true treats a null LiveData value as false, so an item
     * stays hidden until its flag is set. Example: getFavorite() holding true picks the filled
     * star, while false or null picks the outline.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menuDelete.isVisible = viewModel.getCorporateEnabled().value == true
        menuFavorite.isVisible = viewModel.getPersonalEnabled().value == true
        menuFavorite.setIcon(
            if (viewModel.getFavorite().value == true)
                R.drawable.baseline_star_white
            else
                R.drawable.baseline_star_outline_white
        )
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()

        // The contact is parsed and reloaded on every resume, not only on creation, so returning
        // from another screen such as the editor runs loadContact again with the intent's data.
        // Missing flags default to false, matching the defaults in start.
        val contact = Gson().fromJson(intent.getStringExtra(CONTACT), Contact::class.java)
        viewModel.loadContact(
            contact,
            intent.getBooleanExtra(IS_CORPORATE, false),
            intent.getBooleanExtra(LOCAL_ONLY, false)
        )

        // Observed only while resumed; onPause removes both observers.
        FavoriteContactSyncState.apply {
            isInProgress.observe(
                this@ContactViewActivity,
                Observer { onFavoriteSyncChanged(it) })
            snackBarMessage.observe(
                this@ContactViewActivity,
                EventObserver { showSnackbarMessage(it) })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.applyInsetPadding = false

        binding = ActivityContactViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setDisplayShowTitleEnabled(false)
        }

        // The view model's listener and the one added further down both receive every offset
        // change of the same app bar.
        binding.appBarLayout.addOnOffsetChangedListener(viewModel.createOffsetListener())
        binding.swipeRefreshLayout.setOnRefreshListener {
            onRefresh()
        }

        // Every observer below uses this activity as lifecycle owner, so values arrive only while
        // it is started. Stream and binder names do not always match the view they fill, so check
        // the bind method's body before changing a row.
        viewModel.getContactData().observe(this) { bindContact(it) }
        viewModel.getTitleLabel().observe(this) { bindTitleText(it) }
        // Values wrapped in Event are handed out once. When observers re-attach after a
        // configuration change, getContentIfNotHandled() returns null and the binders below skip.
        viewModel.getPhotoUrl().observe(this) { bindAvatar(it.getContentIfNotHandled()) }
        viewModel.getPhotoVisibility().observe(this) { bindFooterVisibility(it) }
        viewModel.getPrimaryColor().observe(this) { bindColors(it) }
        viewModel.getSecondaryColor().observe(this) { bindPrimaryColor(it) }
        viewModel.getCollapsedTitle().observe(this) { bindToolbarTitle(it) }
        viewModel.getToolbarAlpha().observe(this) { bindHeaderAlpha(it) }
        viewModel.getCollapsedTitleVisibility().observe(this) { bindTopVisibility(it) }
        viewModel.getActionVisibility().observe(this) { bindLowerVisibility(it) }
        viewModel.refreshing.observe(this) { bindRefreshing(it) }
        // The work number goes to bindEmail (work-number row), the fax number to bindWebsite (fax
        // row), the home number to bindFax (other-number row) and the mobile number to bindMessage
        // (message-number row).
        viewModel.getWorkNumber().observe(this) { bindEmail(it.getContentIfNotHandled()) }
        viewModel.getMobileVisibility().observe(this) { bindMenuVisibility(it) }
        viewModel.getMobileSmsVisibility().observe(this) { bindQuickActionsVisibility(it) }
        viewModel.getFaxNumber().observe(this) { bindWebsite(it.getContentIfNotHandled()) }
        viewModel.getHomeNumber().observe(this) { bindFax(it.getContentIfNotHandled()) }
        viewModel.getMobileNumber().observe(this) { bindMessage(it.getContentIfNotHandled()) }
        viewModel.getWorkNumberVisibility().observe(this) { bindLayoutVisibility(it) }
        viewModel.getHomeNumberVisibility().observe(this) { bindListVisibility(it) }
        viewModel.getFaxNumberVisibility().observe(this) { bindRecyclerVisibility(it) }
        // The website fills the website row through bindOwner. The email address fills the
        // mobile-number row, whose taps send email. The postal address fills the home-number row,
        // whose taps open navigation.
        viewModel.getWebsite().observe(this) { bindOwner(it.getContentIfNotHandled()) }
        viewModel.getPhoneVisibility().observe(this) { bindHeaderVisibility(it) }
        viewModel.getEmailAddress().observe(this) { bindPrimaryPhone(it.getContentIfNotHandled()) }
        viewModel.getEmailVisibility().observe(this) { bindSecondaryVisibility(it) }
        viewModel.getPostalAddress().observe(this) { bindSecondaryPhone(it.getContentIfNotHandled()) }
        viewModel.getShareVisibility().observe(this) { bindActionsVisibility(it) }
        viewModel.getFavoriteVisibility().observe(this) { bindBannerVisibility(it) }
        viewModel.getNavigateVisibility().observe(this) { bindCardVisibility(it) }
        viewModel.getCallVisibility().observe(this) { bindPanelVisibility(it) }
        // EventObserver hands over only unhandled, non-null content, which is why these binders
        // take a non-null String or Int, unlike the lines that pass getContentIfNotHandled()
        // straight through.
        viewModel.getAvatarText().observe(this, EventObserver { bindNoteText(it) })
        // Name, title, department, birthday, anniversary, company and student id each go to a
        // binder that reveals its own row; the student-id row is shown by both the student id text
        // and the role label resource on the next lines.
        viewModel.getNameText().observe(this) { bindNoteLabel(it.getContentIfNotHandled()) }
        viewModel.getTitleText().observe(this) { bindExtraLabel(it.getContentIfNotHandled()) }
        viewModel.getDepartmentText().observe(this) { bindExtraField(it.getContentIfNotHandled()) }
        viewModel.getBirthdayText().observe(this) { bindOrganization(it.getContentIfNotHandled()) }
        viewModel.getAnniversaryText().observe(this) { bindDepartment(it.getContentIfNotHandled()) }
        viewModel.getCompanyText().observe(this) { bindJobTitle(it.getContentIfNotHandled()) }
        viewModel.getStudentIdText().observe(this) { bindBirthday(it.getContentIfNotHandled()) }
        viewModel.getRoleIconRes().observe(this) { bindIntegerField(it.getContentIfNotHandled()) }
        viewModel.getSchoolIconRes().observe(this, EventObserver { bindAvatarResource(it) })
        viewModel.getNoteText().observe(this, EventObserver { bindRoleText(it) })
        viewModel.getSocialText().observe(this, EventObserver { bindNicknameText(it) })
        viewModel.getAddressHistoryText().observe(this, EventObserver { bindSubtitleText(it) })
        viewModel.getDeleteDialog().observe(this) { showDeleteConfirmation(it) }
        viewModel.getEditVisibility().observe(this) { bindInfoVisibility(it) }
        // Both the corporate flag and the favorite flag only trigger invalidateOptionsMenu, so the
        // menu picks up changes to either; the personal flag is read in onPrepareOptionsMenu but
        // is not observed.
        viewModel.getCorporateEnabled().observe(this) { onFavoriteStateChanged(it) }
        viewModel.getFavorite().observe(this) { onFavoriteToggled(it) }
        // The event contents are not read: every emission of the success stream toasts and closes
        // the screen, and every emission of the failure stream shows a snackbar.
        viewModel.getDeleteSucceeded().observe(this) { onDeleteSuccess(it) }
        viewModel.getDeleteFailed().observe(this) { onDeleteFailure(it) }

        // Show the toolbar name (and presence icon) only while the app bar is fully collapsed
        binding.appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appbar, verticalOffset ->
            val seekPosition = (Math.abs(verticalOffset) - appbar.getTotalScrollRange())

            if (seekPosition == 0) {
                binding.textToolbarName.visibility = View.VISIBLE
                if (presenceShown) {
                    binding.layoutToolbarPresence.visibility = View.VISIBLE
                    binding.presenceIconToolbar.visibility = View.VISIBLE
                }

            } else {
                binding.textToolbarName.visibility = View.INVISIBLE
                if (presenceShown) {
                    binding.layoutToolbarPresence.visibility = View.INVISIBLE
                    binding.presenceIconToolbar.visibility = View.INVISIBLE
                } else {
                    // With no presence drawn yet, the presence container is removed from layout
                    // instead of only being hidden.
                    binding.layoutToolbarPresence.visibility = View.GONE
                }
            }

        })

        // The presence and message buttons both end in openPhoto, and buttonEdit below opens the
        // editor through onShareClick.
        binding.buttonPresence.setOnClickListener {
            onPresenceClick()
        }
        binding.buttonMessage.setOnClickListener {
            onMessageButtonClick()
        }
        binding.buttonVideoCall.setOnClickListener {
            onVideoCallClick()
        }
        binding.buttonVoiceCall.setOnClickListener {
            onVoiceCallClick()
        }
        binding.buttonEdit.setOnClickListener {
            onShareClick()
        }

        // The same primary color tints all ten field icons; it is resolved once per icon through
        // ContextCompat so the theme-aware value is used.
        val bgColor = R.color.colorPrimary
        binding.imageNote.setColorFilter(ContextCompat.getColor(this, bgColor))
        binding.imageHome.setColorFilter(ContextCompat.getColor(this, bgColor))
        binding.imageCall.setColorFilter(ContextCompat.getColor(this, bgColor))
        binding.imageMobile.setColorFilter(ContextCompat.getColor(this, bgColor))
        binding.imageEmail.setColorFilter(ContextCompat.getColor(this, bgColor))
        binding.imageFax.setColorFilter(ContextCompat.getColor(this, bgColor))
        binding.imageWebsite.setColorFilter(ContextCompat.getColor(this, bgColor))
        binding.imageSocial.setColorFilter(ContextCompat.getColor(this, bgColor))
        binding.imageTitle.setColorFilter(ContextCompat.getColor(this, bgColor))
        binding.imageWork.setColorFilter(ContextCompat.getColor(this, bgColor))
    }

    private fun onRefresh() {
        viewModel.refresh()
    }

    private fun bindContact(contact: Contact) {
        // The display name is written into four views: the collapsing title, the toolbar name, the
        // header name and the uppercased "about" label, which uses the default locale.
        val displayName = contact.getDisplayName(this)
        binding.collapsingToolbar.title = displayName
        binding.textToolbarName.text = displayName
        binding.textHeaderName.text = displayName
        binding.textAbout.text = getString(R.string.about_s, displayName).uppercase(Locale.getDefault())
        binding.textSubtitle.text = contact.getSubtitle(this)

        // Each contact emission adds another observer on the presence map when the server check
        // passes; the equality check in updatePresence keeps repeated deliveries from redrawing an
        // unchanged status.
        if (AppSettings.isServerVersionAtLeast53(this)) {
            PresenceHelper.getInstance(this)
                .presenceMap.observe(this) { list ->
                    updatePresence(contact.presenceId, list)
                }
        }
    }

    private fun bindRefreshing(refreshing: Boolean) {
        binding.swipeRefreshLayout.isRefreshing = refreshing
    }

    private fun bindMenuVisibility(visibility: Int) {
        binding.buttonVideoCall.visibility = visibility
    }

    private fun bindInfoVisibility(visibility: Int) {
        binding.buttonEdit.visibility = visibility
    }

    /**
     * One visibility value drives the voice-call button and the call buttons of all four number
     * rows.
     */
    private fun bindQuickActionsVisibility(visibility: Int) {
        binding.apply {
            buttonVoiceCall.visibility = visibility
            buttonWorkNumber.visibility = visibility
            buttonFaxNumber.visibility = visibility
            buttonOtherNumber.visibility = visibility
            buttonMessageNumber.visibility = visibility
        }
    }

    private fun bindListVisibility(visibility: Int) {
        binding.imageDepartment.visibility = visibility
    }

    private fun bindLayoutVisibility(visibility: Int) {
        binding.imageBirthday.visibility = visibility
    }

    private fun bindRecyclerVisibility(visibility: Int) {
        binding.imageCompany.visibility = visibility
    }

    /**
     * resourceId is a string resource resolved by setText. Null leaves the row untouched, because
     * the row binders only ever show their rows and never hide them.
     */
    private fun bindIntegerField(resourceId: Int?) {
        resourceId?.let {
            binding.layoutStudentId.visibility = View.VISIBLE
            binding.textStudentIdLabel.setText(resourceId)
        }
    }

    private fun bindAvatarResource(resourceId: Int) {
        binding.imageSchool.setImageResource(resourceId)
    }

    /**
     * Same pattern for each text row below: non-null content reveals the row and sets its text,
     * and null, such as already-handled content after re-attach, changes nothing.
     */
    private fun bindJobTitle(jobTitle: String?) {
        jobTitle?.also {
            binding.layoutCompany.visibility = View.VISIBLE
            binding.textCompany.text = jobTitle
        }
    }

    private fun bindBirthday(birthday: String?) {
        birthday?.also {
            binding.layoutStudentId.visibility = View.VISIBLE
            binding.textStudentId.text = birthday
        }
    }

    private fun bindDepartment(department: String?) {
        department?.also {
            binding.layoutAnniversary.visibility = View.VISIBLE
            binding.textAnniversary.text = department
        }
    }

    private fun bindOrganization(organization: String?) {
        organization?.also {
            binding.layoutBirthday.visibility = View.VISIBLE
            binding.textBirthday.text = organization
        }
    }

    private fun bindOwner(owner: String?) {
        owner?.also {
            binding.layoutWebsite.visibility = View.VISIBLE
            binding.textWebsite.text = owner
        }
    }

    /**
     * The favorite-visibility stream controls the whole "more fields" section.
     */
    private fun bindBannerVisibility(visibility: Int) {
        binding.sectionMoreFields.visibility = visibility
    }

    private fun bindActionsVisibility(visibility: Int) {
        binding.layoutAbout.visibility = visibility
        binding.textAbout.visibility = visibility
        binding.dividerAbout.visibility = visibility
    }

    private fun bindHeaderVisibility(visibility: Int) {
        binding.sectionPhone.visibility = visibility
    }

    private fun bindLowerVisibility(visibility: Int) {
        binding.textSubtitle.visibility = visibility
    }

    private fun bindTopVisibility(visibility: Int) {
        binding.textHeaderName.visibility = visibility
    }

    private fun bindSecondaryVisibility(visibility: Int) {
        binding.sectionEmail.visibility = visibility
    }

    private fun bindFooterVisibility(visibility: Int) {
        binding.buttonMessage.visibility = visibility
        binding.buttonPresence.visibility = visibility
    }

    private fun bindNoteLabel(name: String?) {
        name?.also {
            binding.layoutName.visibility = View.VISIBLE
            binding.textName.text = name
        }
    }

    private fun bindToolbarTitle(title: String?) {
        binding.collapsingToolbar.title = title
    }

    private fun bindExtraLabel(title: String?) {
        title?.also {
            binding.layoutTitle.visibility = View.VISIBLE
            binding.textTitle.text = title
        }
    }

    private fun bindExtraField(title: String?) {
        title?.also {
            binding.layoutDepartment.visibility = View.VISIBLE
            binding.textDepartment.text = title
        }
    }

    /**
     * The URL argument is not used; the view model loads the photo straight into imageAvatar.
     * Because the observer passes getContentIfNotHandled(), the load runs on every emission, even
     * when the content is null.
     */
    private fun bindAvatar(url: String?) {
        viewModel.loadPhoto(binding.imageAvatar)
    }

    private fun bindPanelVisibility(callVisibility: Int) {
        binding.sectionCall.visibility = callVisibility
    }

    private fun bindCardVisibility(visibility: Int) {
        binding.sectionNavigate.visibility = visibility
    }

    private fun bindTitleText(labelText: String?) {
        binding.textTitleLabel.text = labelText
    }

    /**
     * Header name and subtitle share one alpha, so both fade together as the view model's offset
     * listener emits new values.
     */
    private fun bindHeaderAlpha(alpha: Float) {
        binding.textHeaderName.alpha = alpha
        binding.textSubtitle.alpha = alpha
    }

    private fun bindPrimaryColor(color: Int?) {
        // The secondary color stream sets the status bar; it must not emit null, because the !!
        // would throw.
        setStatusBarColor(color!!)
    }

    private fun bindColors(color: Int?) {
        // The same color is passed three times as the refresh spinner's color scheme, then tints
        // the avatar background, the collapsed toolbar scrim and the edit button.
        binding.swipeRefreshLayout.setColorSchemeColors(color!!, color, color)
        ViewTintUtils.tint(binding.layoutAvatar, color)
        binding.collapsingToolbar.setContentScrimColor(color)
        binding.buttonEdit.backgroundTintList = ColorStateList.valueOf(color)
    }

    private fun bindNoteText(noteText: String) {
        binding.layoutAvatarText.visibility = View.VISIBLE
        binding.textAvatarText.text = noteText
    }

    private fun bindNicknameText(nicknameText: String) {
        binding.layoutSocial.visibility = View.VISIBLE
        binding.textSocial.text = nicknameText
    }

    private fun bindRoleText(roleText: String) {
        binding.layoutNote.visibility = View.VISIBLE
        binding.textNote.text = roleText
    }

    private fun bindSubtitleText(subTitle: String) {
        binding.layoutAddressHistory.visibility = View.VISIBLE
        binding.textAddressHistory.text = subTitle
    }

    /**
     * Filled from the email address stream: both the row and its button send email.
     * setOnClickListener replaces the previous listener, so repeated emissions do not stack
     * handlers.
     */
    private fun bindPrimaryPhone(phone: String?) {
        phone?.also {
            binding.layoutMobileNumber.visibility = View.VISIBLE
            binding.dividerMobileNumber.visibility = View.VISIBLE
            binding.textMobileNumber.text = it
            binding.layoutMobileNumber.setOnClickListener {
                viewModel.sendEmail(this@ContactViewActivity)
            }
            binding.buttonMobileNumber.setOnClickListener {
                viewModel.sendEmail(this@ContactViewActivity)
            }
        }
    }

    private fun bindSecondaryPhone(secondaryPhone: String?) {
        secondaryPhone?.also {
            binding.layoutHomeNumber.visibility = View.VISIBLE
            binding.dividerHomeNumber.visibility = View.VISIBLE
            binding.textHomeNumber.text = secondaryPhone
            binding.layoutHomeNumber.setOnClickListener {
                viewModel.navigateToAddress(this@ContactViewActivity)
            }
            binding.buttonHomeNumber.setOnClickListener {
                viewModel.navigateToAddress(this@ContactViewActivity)
            }
        }
    }

    /**
     * A row tap texts the captured number and a button tap calls it; the lambdas keep the value
     * from this emission. bindFax, bindMessage and bindWebsite follow the same pattern for their
     * rows.
     */
    private fun bindEmail(email: String?) {
        email?.also {
            binding.layoutWorkNumber.visibility = View.VISIBLE
            binding.textWorkNumber.text = email
            binding.layoutWorkNumber.setOnClickListener {
                viewModel.textNumber(this@ContactViewActivity, email)
            }
            binding.buttonWorkNumber.setOnClickListener {
                viewModel.callNumber(this@ContactViewActivity, email)
            }
        }
    }

    private fun bindFax(faxNumber: String?) {
        faxNumber?.also {
            binding.layoutOtherNumber.visibility = View.VISIBLE
            binding.textOtherNumber.text = faxNumber
            binding.layoutOtherNumber.setOnClickListener {
                viewModel.textNumber(this@ContactViewActivity, faxNumber)
            }
            binding.buttonOtherNumber.setOnClickListener {
                viewModel.callNumber(this@ContactViewActivity, faxNumber)
            }
        }
    }

    private fun bindMessage(messageNumber: String?) {
        messageNumber?.also {
            binding.layoutMessageNumber.visibility = View.VISIBLE
            binding.textMessageNumber.text = messageNumber
            binding.layoutMessageNumber.setOnClickListener {
                viewModel.textNumber(this@ContactViewActivity, messageNumber)
            }
            binding.buttonMessageNumber.setOnClickListener {
                viewModel.callNumber(this@ContactViewActivity, messageNumber)
            }
        }
    }

    private fun bindWebsite(webUrl: String?) {
        webUrl?.also {
            binding.layoutFaxNumber.visibility = View.VISIBLE
            binding.textFaxNumber.text = webUrl
            binding.layoutFaxNumber.setOnClickListener {
                viewModel.textNumber(this@ContactViewActivity, webUrl)
            }
            binding.buttonFaxNumber.setOnClickListener {
                viewModel.callNumber(this@ContactViewActivity, webUrl)
            }
        }
    }

    private fun showDeleteConfirmation(event: Event<Boolean>) {
        // Any unhandled content, true or false, opens the dialog, because the value inside let is
        // never checked. OK calls viewModel.delete(), whose outcome returns through the delete
        // success and failure streams; Cancel only closes the dialog.
        event.getContentIfNotHandled()?.let {
            val dialog = AlertDialog.Builder(
                this,
                android.R.style.ThemeOverlay_Material_Dialog_Alert
            ).apply {
                setMessage(R.string.message_delete_contact)
                setPositiveButton(R.string.ok) { _, _ ->
                    viewModel.delete()
                }
                setNegativeButton(R.string.cancel_add) { _, _ -> }
            }
            dialog.show()
        }
    }

    /**
     * The one-argument textNumber and callNumber overloads receive no number from this screen; the
     * view model chooses the target.
     */
    private fun onVideoCallClick() {
        viewModel.textNumber(this)
    }

    private fun onVoiceCallClick() {
        viewModel.callNumber(this)
    }

    private fun onShareClick() {
        viewModel.openEditor(this)
    }

    /**
     * The flag is not read; the menu rebuild picks up current values from the view model.
     */
    private fun onFavoriteStateChanged(enabled: Boolean) {
        invalidateOptionsMenu()
    }

    private fun onFavoriteToggled(favorite: Boolean) {
        invalidateOptionsMenu()
    }

    private fun onPresenceClick() {
        viewModel.openPhoto(this)
    }

    private fun onMessageButtonClick() {
        viewModel.openPhoto(this)
    }

    private fun onDeleteSuccess(event: Event<*>) {
        Toast.makeText(this, R.string.message_delete_contact_success, Toast.LENGTH_LONG).show()
        // The toast is shown before finish, so it stays visible after the screen closes.
        finish()
    }

    private fun onDeleteFailure(event: Event<*>) {
        Snackbar.make(binding.parentLayout, R.string.message_delete_contact_not_success, Snackbar.LENGTH_LONG).show()
    }

    private fun onFavoriteSyncChanged(isSyncInProgress: Boolean?) {
        // isFavoriteSyncCompleted is read at the moment progress changes; a null progress value
        // would throw at the !!.
        onFavoriteSyncChanged(
            isSyncInProgress!!,
            FavoriteContactSyncState.isFavoriteSyncCompleted,
            binding.parentLayout
        )
    }

    /**
     * The message depends on favoriteSyncCompleted: null keeps the generic text, true chooses the
     * "adding" text and false the "removing" text. A new indefinite snackbar is created only while
     * sync is in progress; when it stops, the last stored snackbar is dismissed, or nothing
     * happens if none exists. Each call appends a ProgressBar next to the snackbar's text view,
     * including the call that dismisses it.
     */
    fun onFavoriteSyncChanged(
        isSyncInProgress: Boolean,
        favoriteSyncCompleted: Boolean?,
        parentView: View
    ) {
        var message = R.string.favorite_in_progress_message
        favoriteSyncCompleted?.also {
            if (it) {
                message = R.string.adding_favorite_in_progress_message
            } else {
                message = R.string.removing_favorite_in_progress_message
            }
        }
        if (isSyncInProgress) {
            snackbar = Snackbar.make(parentView, message, Snackbar.LENGTH_INDEFINITE)
        }
        snackbar?.apply {
            val snackbarLayout = view.findViewById<View>(
                com.google.android.material.R
                    .id.snackbar_text
            ).parent as ViewGroup
            val progressBar = ProgressBar(context)
            snackbarLayout.addView(progressBar)
            if (isSyncInProgress) {
                show()
            } else {
                dismiss()
            }
        }
    }

    private fun showSnackbarMessage(messageResId: Int) {
        // Shows a long snackbar on the parent layout for the given string resource.
        val displaySnackBar = { messageResId: Int ->
            Snackbar.make(binding.parentLayout, messageResId, Snackbar.LENGTH_LONG).show()
        }
        displaySnackBar(messageResId)
    }

    companion object {
        /**
         * Keys carry the class's full name so these extras stay distinct from any others in the
         * same intent.
         */
        const val IS_CORPORATE = "com.welsanor.contacts.refactor.view.ContactViewActivity.IS_CORPORATE"
        const val CONTACT = "com.welsanor.contacts.refactor.view.ContactViewActivity.CONTACT"
        const val LOCAL_ONLY = "com.welsanor.contacts.refactor.view.ContactViewActivity.LOCAL_ONLY"

        /**
         * The contact goes through Gson as JSON and is read back with Contact::class.java in
         * onResume; both flags default to false, as the reads there do.
         */
        fun start(context: Context, contact: Contact, isCorporate: Boolean = false, localOnly: Boolean = false) {
            val intent = Intent(context, ContactViewActivity::class.java)
            intent.putExtra(CONTACT, Gson().toJson(contact))
            intent.putExtra(IS_CORPORATE, isCorporate)
            intent.putExtra(LOCAL_ONLY, localOnly)
            context.startActivity(intent)
        }
    }

    // Presence
    fun updatePresence(
        id: String?,
        presenceMap: HashMap<String, JSONObject>?
    ) {
        Logger.debug("presence UID : %s", id)
        // Requires an id, a map and an entry for that id; otherwise nothing changes and any
        // earlier status stays on screen.
        if (id != null && presenceMap != null &&
            presenceMap.containsKey(id)
        ) {
            val statusObj = presenceMap.get(id)
            // A missing "state" defaults to 1 and a missing "status" to an empty string before the
            // two are combined into a PresenceStatusUpdate.
            val stateNumber = statusObj?.optInt("state", 1)!!
            val state = presenceMap.get(id)?.optString("status", "")!!
            val tempPresence = PresenceStatusUpdate(stateNumber, state)
            Logger.debug("temp Presence : %s", tempPresence)
            // Returns early when the new status equals the one already drawn, avoiding a redraw on
            // repeated map emissions.
            presenceState?.also {
                if (tempPresence == it)
                    return
                Logger.debug("updating Presence : %s", tempPresence)
            }

            presenceState = tempPresence
            binding.presenceView.visibility = View.VISIBLE

            // This block always runs right after the assignment; setting presenceShown lets the
            // app bar listener show the toolbar presence views once the bar is collapsed.
            presenceState?.also {
                presenceShown = true
                binding.presenceView.setStatus(it.state, it.status, true, false)
                binding.presenceIconToolbar.setStatusIconOnly(it.state, it.status)
            }
        }
    }

}
