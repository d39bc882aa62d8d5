/*
 * Base screen for a single conference. It reads the conference number from the launching intent,
 * loads the conference from ConferenceRepository, and wires the toolbar, the action rows, the join
 * button and one shared popup to handlers in the companion object. The mute, unmute and kick rows
 * first stamp the popup's content view with an action id and then show it. The popup's two frames
 * read that tag and send the group or self variant of the action to actionPresenter. The activity
 * listens to the repository only between onStart and onStop, and onConferenceUpdated replaces the
 * stored conference and redraws the lock icon.
 */
package com.welsanor.meetMe.conference.details

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.welsanor.meetMe.R
import com.welsanor.meetMe.data.source.ConferenceRepository
import com.google.android.material.floatingactionbutton.FloatingActionButton
import unnamed.ActionPresenter
import unnamed.AppSettings
import unnamed.ChangePasswordDialogFragment
import unnamed.ChangePasswordPresenter
import androidx.core.content.ContextCompat
import unnamed.Conference
import unnamed.ConferenceDetailsView
import unnamed.ConferenceParticipantsProvider
import unnamed.ConferenceRecordingProvider
import unnamed.InvitePresenter
import unnamed.InvitePresenterImpl
import unnamed.RecordingPresenter

abstract class FrsipConferenceDetailsActivity :
        AppCompatActivity(),
        RecordingPresenter.Listener,
        ConferenceDetailsView,
        InvitePresenterImpl.Listener {

    /**
     * A zero from getToolbarColor means unset, so black is used. The value is a color resource id
     * that is resolved through ContextCompat.getColor.
     */
    private val dialogTextColor: Int
        get() = if (getToolbarColor() != 0) getToolbarColor() else android.R.color.black

    /**
     * The companion has no fields; every handler receives the activity as thizz, so all state it
     * reads or changes lives on the instance.
     */
    companion object {

        /**
         * FrsipConferenceActivity.openDetails stores the conference number under this key, and
         * onCreate reads it back.
         */
        val conferenceNumberKey: String
            get() = "com.welsanor.meetMe.conference.details.ConferenceDetailsActivity.CONFERENCE_NUMBER"

        /**
         * Only a conference whose locked is true shows the lock icon; a null conference or an
         * unlocked one shows the unlock icon.
         */
        fun getLockIcon(thizz: FrsipConferenceDetailsActivity): Int {
            return if (thizz.conference?.locked == true) R.drawable.ic_meetme_conference_action_lock
            else R.drawable.ic_meetme_conference_action_unlock
        }

        /**
         * Admin path: the tag left by onMuteClick, onUnMuteClick or onKickClick selects muteAll,
         * unmuteAll or kickAll. A missing or non-Int tag runs nothing, and the popup is dismissed
         * in every case.
         */
        fun onActionPopupClick(thizz: FrsipConferenceDetailsActivity, view: View) {
            thizz.popupWindow.contentView.tag?.let {
                if (it is Int) {
                    when (it) {
                        thizz.muteActionId -> thizz.actionPresenter?.muteAll()
                        thizz.unmuteActionId -> thizz.actionPresenter?.unmuteAll()
                        thizz.kickActionId -> thizz.actionPresenter?.kickAll()
                    }
                }
            }

            thizz.popupWindow.dismiss()
        }

        /**
         * Same dispatch as onActionPopupClick, but it acts on the user alone: mute or unmute self,
         * while the kick id maps to leaving the conference.
         */
        fun onNonAdminPopupClick(thizz: FrsipConferenceDetailsActivity, view: View) {
            thizz.popupWindow.contentView.tag?.let {
                if (it is Int) {
                    when (it) {
                        thizz.muteActionId -> thizz.actionPresenter?.muteSelf()
                        thizz.unmuteActionId -> thizz.actionPresenter?.unmuteSelf()
                        thizz.kickActionId -> thizz.actionPresenter?.leaveConference()
                    }
                }
            }

            thizz.popupWindow.dismiss()
        }

        /**
         * Only flips the lock in the repository; the lock icon is not touched here and is redrawn
         * only in onConferenceUpdated.
         */
        fun onLockClick(thizz: FrsipConferenceDetailsActivity, view: View) {
            ConferenceRepository.getInstance(thizz)
                    .toggleLock(thizz.conferenceNumber)
        }

        /**
         * Asks for confirmation before dialing; only the positive button reaches onJoinConfirm,
         * and cancel does nothing. Button colors are set in the show listener because AlertDialog
         * buttons exist only once the dialog is shown.
         */
        fun onJoinClick(thizz: FrsipConferenceDetailsActivity, view: View) {
            AppSettings.createAlertDialogBuilder(thizz)
                    .setPositiveButton(
                            R.string.continue_text
                    ) { dialog, which -> onJoinConfirm(thizz, dialog, which) }
                    .setNegativeButton(
                            R.string.cancel_add
                    ) { dialog, which -> onJoinCancel(dialog, which) }
                    .setMessage(thizz.getString(R.string.meetme_joining_conference, thizz.conferenceNumber))
                    .create().apply {
                        setOnShowListener { dialog -> onJoinDialogShow(thizz, this, dialog) }
                    }.show()
        }

        fun onJoinDialogShow(thizz: FrsipConferenceDetailsActivity,
                             dialog: AlertDialog, dialogInterface: DialogInterface) {
            // dialogTextColor is a color resource id, so it is resolved to a color value here; the
            // positive button keeps its default color.
            val color = ContextCompat.getColor(thizz, thizz.dialogTextColor)

            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color)
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(color)
        }

        fun onJoinConfirm(thizz: FrsipConferenceDetailsActivity,
                          dialog: DialogInterface, which: Int) {
            // The dialed string is the number with a Conference- prefix, e.g. 1234 becomes
            // Conference-1234.
            thizz.dialConference("Conference-${thizz.conferenceNumber}")
        }

        fun onJoinCancel(dialog: DialogInterface, which: Int) {}

        fun onMuteClick(thizz: FrsipConferenceDetailsActivity, view: View) {
            // The tag has to be set before the popup is shown, since the popup's click handlers
            // read it to pick the action; onUnMuteClick and onKickClick do the same with their
            // ids.
            thizz.popupWindow.contentView.tag = thizz.muteActionId
            thizz.popupWindow.showAsDropDown(view)
        }

        fun onUnMuteClick(thizz: FrsipConferenceDetailsActivity, view: View) {
            thizz.popupWindow.contentView.tag = thizz.unmuteActionId
            thizz.popupWindow.showAsDropDown(view)
        }

        fun onKickClick(thizz: FrsipConferenceDetailsActivity, view: View) {
            thizz.popupWindow.contentView.tag = thizz.kickActionId
            thizz.popupWindow.showAsDropDown(view)
        }

        fun onInviteClick(thizz: FrsipConferenceDetailsActivity, view: View) {
            thizz.showInviteDialog()
        }

    }

    lateinit var buttonJoin: FloatingActionButton

    lateinit var layoutActions: LinearLayout
    lateinit var layoutMute: LinearLayout
    lateinit var layoutUnMute: LinearLayout
    lateinit var layoutKick: LinearLayout
    lateinit var layoutInvite: LinearLayout
    lateinit var layoutLock: LinearLayout

    lateinit var imageMute: ImageView
    lateinit var imageUnMute: ImageView
    lateinit var imageKick: ImageView
    lateinit var imageInvite: ImageView
    lateinit var imageLock: ImageView

    lateinit var muteText: TextView
    lateinit var unMuteText: TextView
    lateinit var kickText: TextView
    lateinit var inviteText: TextView
    lateinit var lockText: TextView

    /**
     * Contains a tag that is only one of muteActionId, unmuteActionId, or kickActionId.
     */
    lateinit var popupWindow: PopupWindow

    /**
     * Created by showDetailsFragment during onCreate; the popup handlers call it through safe
     * calls.
     */
    var actionPresenter: ActionPresenter? = null
    /**
     * Stays null until showInviteDialog runs, so inviteParticipant before then has no effect.
     */
    var invitePresenter: InvitePresenter? = null
    var conference: Conference? = null

    /**
     * Empty until onCreate reads the intent extra. If the extra is missing it stays empty, and the
     * empty value is then used for the repository lookup, the title and the presenters.
     */
    var conferenceNumber: String = ""

    /**
     * Tag values for popupWindow; the handlers compare against them with equality, so the three
     * must differ from each other.
     */
    val muteActionId: Int = 0
    val unmuteActionId: Int = 1
    val kickActionId: Int = 2

    /**
     * RootConferenceDetailsActivity starts its invite picker with this code and matches the result
     * against it.
     */
    val requestCode = 1

    /**
     * The join button and the action row are always hidden or shown together.
     */
    override fun setActionsHidden(hidden: Boolean) {
        buttonJoin.visibility = if (hidden) View.GONE else View.VISIBLE

        layoutActions.visibility = if (hidden) View.GONE else View.VISIBLE
    }

    override fun onConferenceUpdated(conference: Conference) {
        // Stored before the icon update because getLockIcon reads this.conference.
        this.conference = conference

        // Update lock icon.
        imageLock.setImageDrawable(
                ContextCompat.getDrawable(this, getLockIcon(this))
        )
    }

    abstract fun createDetailsFragment(): ConferenceRecordingProvider

    abstract fun createInviteDialog(): ConferenceParticipantsProvider

    abstract fun createPasswordFragment(): ChangePasswordDialogFragment

    abstract fun getToolbarColor(): Int

    abstract fun dialConference(conferenceNum: String)

    fun inviteParticipant(number: String) {
        invitePresenter?.invite(number)
    }

    /**
     * The fragment acts as the presenter's view, and the activity as both context and listener.
     * replace puts the fragment into flContainer, removing any fragment already there.
     */
    fun showDetailsFragment() {
        createDetailsFragment().run {
            actionPresenter = RecordingPresenter(
                    this@FrsipConferenceDetailsActivity, this, conferenceNumber, this@FrsipConferenceDetailsActivity
            )

            val fm = supportFragmentManager
            fm.beginTransaction()
                    .apply {
                        replace(R.id.flContainer, this@run)
                        commit()
                    }
        }
    }

    /**
     * Each call builds a new dialog and presenter, replacing any earlier invitePresenter.
     */
    override fun showInviteDialog() {
        createInviteDialog().run {
            invitePresenter = InvitePresenterImpl(
                    this@FrsipConferenceDetailsActivity,
                    this,
                    conferenceNumber,
                    this@FrsipConferenceDetailsActivity
            )

            this.show(
                    supportFragmentManager,
                    ConferenceParticipantsProvider.tag
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conference_details)

        // Initialize toolbar
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Only a non-null extra overwrites the empty default.
        intent.getStringExtra(conferenceNumberKey)?.let { conferenceNumber ->
            this.conferenceNumber = conferenceNumber
        }
        // Loaded once here; after this, only onConferenceUpdated replaces it.
        conference = ConferenceRepository.getInstance(this)
                .getConference(conferenceNumber)
        supportActionBar?.title = conferenceNumber
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater
        // Inflated without a parent because the PopupWindow becomes its host.
        val popupView = inflater.inflate(
                R.layout.popup_menu_conference_action_selection,
                null
        )
        popupWindow = PopupWindow(this).apply {
            // Being focusable lets the popup take touches and close on back or an outside tap.
            isFocusable = true
            width = ViewGroup.LayoutParams.WRAP_CONTENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            contentView = popupView
        }.apply {
            // flAll applies the chosen action to everyone and flNonAdmin to the user alone; both
            // read the tag set by the row that opened the popup.
            val frameAll = contentView.findViewById<ViewGroup>(R.id.flAll)
            frameAll.setOnClickListener { onActionPopupClick(this@FrsipConferenceDetailsActivity, it) }
            val frameNonAdmin = contentView.findViewById<ViewGroup>(R.id.flNonAdmin)
            frameNonAdmin.setOnClickListener { onNonAdminPopupClick(this@FrsipConferenceDetailsActivity, it) }
        }

        buttonJoin = findViewById<FloatingActionButton>(R.id.fabJoin).apply {
            setOnClickListener { onJoinClick(this@FrsipConferenceDetailsActivity, it) }
        }

        layoutActions = findViewById<LinearLayout>(R.id.llActions)

        layoutMute = findViewById<LinearLayout>(R.id.llMute).apply {
            setOnClickListener { onMuteClick(this@FrsipConferenceDetailsActivity, it) }
        }
        layoutUnMute = findViewById<LinearLayout>(R.id.llUnMute).apply {
            setOnClickListener { onUnMuteClick(this@FrsipConferenceDetailsActivity, it) }
        }
        layoutKick = findViewById<LinearLayout>(R.id.llKick).apply {
            setOnClickListener { onKickClick(this@FrsipConferenceDetailsActivity, it) }
        }
        layoutInvite = findViewById<LinearLayout>(R.id.llInvite).apply {
            setOnClickListener { onInviteClick(this@FrsipConferenceDetailsActivity, it) }
        }
        layoutLock = findViewById<LinearLayout>(R.id.llLock).apply {
            setOnClickListener { onLockClick(this@FrsipConferenceDetailsActivity, it) }
        }

        imageMute = findViewById(R.id.ivMute)
        imageUnMute = findViewById(R.id.ivUnMute)
        imageKick = findViewById(R.id.ivKick)
        imageInvite = findViewById(R.id.ivInvite)
        imageLock = findViewById(R.id.ivLock)

        // The lock icon is not tinted here; its drawable is swapped in onConferenceUpdated
        // instead.
        imageMute.setColorFilter(ContextCompat.getColor(this, android.R.color.black))
        imageUnMute.setColorFilter(ContextCompat.getColor(this, android.R.color.black))
        imageKick.setColorFilter(ContextCompat.getColor(this, android.R.color.black))
        imageInvite.setColorFilter(ContextCompat.getColor(this, android.R.color.black))

        muteText = findViewById(R.id.tvMute)
        unMuteText = findViewById(R.id.tvUnMute)
        kickText = findViewById(R.id.tvKick)
        inviteText = findViewById(R.id.tvInvite)
        lockText = findViewById(R.id.tvLock)

        // Runs last, so actionPresenter is created only after every view has been bound.
        showDetailsFragment()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_conference_details, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.action_change_password -> {
                createPasswordFragment().run {
                    // This presenter instance is not kept by the activity.
                    ChangePasswordPresenter(
                            this@FrsipConferenceDetailsActivity,
                            this,
                            conferenceNumber
                    )

                    this@run.show(
                            supportFragmentManager,
                            ChangePasswordDialogFragment.TAG
                    )
                }

            }
        }
        // Super is called for every item, including the two handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // Registering in onStart and removing the listener in onStop limits updates to the span
        // when the screen is visible.
        ConferenceRepository.getInstance(this).addListener(this)
    }

    override fun onStop() {
        super.onStop()
        ConferenceRepository.getInstance(this).removeListener(this)
    }

}
