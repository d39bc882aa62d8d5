/*
 * Shows a group conversation's details screen: its name, participant list with presence, media
 * count, notification switch and group actions. onCreate builds the views, then subscribes to the
 * view model's LiveData, which fills the header, the participant list, the cached admin flag, the
 * leave/clear/edit visibility and the invite menu item. Taps go through onClick to dialogs, other
 * activities or view model calls; leaving or deleting ends the screen with result 1234, and the
 * leave outcome arrives as a local broadcast filtered by group id. An avatar change moves from a
 * permission request on a headless fragment, to an options dialog, to ImageChooserManager, back
 * through onActivityResult, and then to a listener that starts ImageUploadTask.
 */
package com.welsanor.messaging.v2.group.info

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.presence.PresenceHelper
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.activity.IMBaseActivity
import com.welsanor.messaging.v2.attachment.AttachmentActivity
import com.welsanor.messaging.v2.create.conversation.CreateConversationActivity
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.ParticipantUser
import com.welsanor.messaging.v2.edit.group.name.EditGroupNameDialogActivity
import com.welsanor.messaging.v2.search.SearchActivity
import com.google.android.material.snackbar.Snackbar
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppSettings
import unnamed.ChosenImage
import unnamed.ContactPickerFragment
import unnamed.DeviceUtils
import unnamed.EdgeToEdgeHelper
import unnamed.GroupOccupantAdapter
import unnamed.ImageChooserListener
import unnamed.ImageChooserManager
import unnamed.ImageFileDirectory
import unnamed.ImageUploadTask
import unnamed.Logger
import unnamed.TransferTabListener
import unnamed.ViewModelFactoryProvider

class GroupInfoActivity : IMBaseActivity(), View.OnClickListener {

    /**
     * Each extra is read once, on first access, and a missing string becomes "" rather than null.
     */
    val groupId by lazy { intent.getStringExtra("group_id") ?: "" }
    val groupName by lazy { intent.getStringExtra("group_name") ?: "" }
    val serverName by lazy { intent.getStringExtra("server_name") ?: "" }
    /**
     * Only openSearch reads this, and the intent must carry a ConversationDetails under
     * "conversation_detail" by then, because the cast is non-null.
     */
    val conversationDetails by lazy {
        intent.getSerializableExtra("conversation_detail") as ConversationDetails
    }

    /**
     * The factory gets the launch extras, so the view model is built from the same intent data as
     * the fields above.
     */
    val viewModel: GroupInfoViewModel by viewModels {
        ViewModelFactoryProvider.getFactory(application, intent.extras)
    }

    private lateinit var adapter: GroupOccupantAdapter
    private lateinit var groupNameView: TextView
    private lateinit var participantsCountView: TextView
    private lateinit var editNameView: ImageView
    lateinit var leaveGroupView: TextView
    private lateinit var clearConversationView: TextView
    private lateinit var backgroundAvatarView: ImageView
    private lateinit var mediaLayout: RelativeLayout
    private lateinit var searchHistoryLayout: RelativeLayout
    private lateinit var mediaCountView: TextView
    private lateinit var notificationLayout: RelativeLayout
    private lateinit var notificationSwitch: SwitchCompat
    /**
     * Kept so the invite item can be shown or hidden after the menu exists; it is null until
     * onCreateOptionsMenu runs.
     */
    private var optionsMenu: Menu? = null
    /**
     * Refreshed from the view model each time participants arrive. Until then it is false, so
     * invite stays hidden and the options dialog offers the non-admin list.
     */
    private var isAdminUser = false
    private lateinit var toolbar: Toolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var permissionsValidator: ContactPickerFragment
    private lateinit var imageChooserManager: ImageChooserManager

    /**
     * Acts only on broadcasts whose room id equals groupId. Success closes the screen with result
     * 1234, failure shows a snackbar on the list. It is registered in onCreate and unregistered in
     * onDestroy, so it also fires while the screen is in the background.
     */
    private val leaveRoomReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val success = intent.getBooleanExtra("com.welsanor.hkbu.broadcast.key.success", false)
            val roomId = intent.getStringExtra("com.welsanor.hkbu.broadcast.key.room.id")
            if (roomId == groupId) {
                if (success) {
                    finishAfterLeave()
                } else {
                    Snackbar.make(recyclerView, "Failed to leave room", Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        EdgeToEdgeHelper.applyInsetPadding = false
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_detail_page_v2)
        // The list comes before the observers and the presence observer because both call adapter,
        // a lateinit that throws if used before it is set; bindViews likewise precedes
        // observeViewModel for groupNameView.
        setupRecyclerView()
        bindViews()
        setupToolbar()
        setupNotificationSwitch()
        observeViewModel()
        setupPermissionsFragment()

        // Presence maps reach the adapter only when presence is enabled, and null maps are
        // ignored.
        if (AppSettings.isPresenceEnabled(this)) {
            val presenceHelper = PresenceHelper.getInstance(this)
            presenceHelper.presenceMap.observe(this) { presences ->
                presences?.let { adapter.setPresences(it) }
            }
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(
            leaveRoomReceiver,
            IntentFilter("com.welsanor.hkbu.broadcast.did.leave.room")
        )
    }

    override fun getToolbarColor(): Int = R.color.colorPrimaryDark

    /**
     * The menu may be created after participants have already arrived, when the observer's
     * setInviteVisible found no menu, so the cached admin flag is applied here. If no participants
     * are loaded yet, the observer sets it later.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        optionsMenu = menu
        menuInflater.inflate(R.menu.menu_toolbar_group_detail, menu)
        if (viewModel.getParticipantsLiveData().value != null) {
            setInviteVisible(isAdminUser)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.invite) {
            openInviteScreen()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Pairs with the registration in onCreate.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(leaveRoomReceiver)
        super.onDestroy()
    }

    private fun bindViews() {
        groupNameView = findViewById(R.id.groupName)
        participantsCountView = findViewById(R.id.tvParticipants)
        editNameView = findViewById(R.id.edit_group_name)
        leaveGroupView = findViewById(R.id.leaveGroup)
        clearConversationView = findViewById(R.id.clearConversation)
        backgroundAvatarView = findViewById(R.id.detail_image)
        mediaLayout = findViewById(R.id.rlMedia)
        searchHistoryLayout = findViewById(R.id.rlSearchChatHistory)
        mediaCountView = findViewById(R.id.tvMediaCount)

        // Shows the name from the intent until the group LiveData supplies the current one.
        groupNameView.text = groupName
        // All six views share onClick, which dispatches by view id.
        editNameView.setOnClickListener(this)
        leaveGroupView.setOnClickListener(this)
        clearConversationView.setOnClickListener(this)
        backgroundAvatarView.setOnClickListener(this)
        mediaLayout.setOnClickListener(this)
        searchHistoryLayout.setOnClickListener(this)
    }

    private fun observeViewModel() {
        viewModel.getGroupLiveData().observe(this) { group ->
            groupNameView.text = group.name
        }

        // A non-null list updates the title, the adapter, the admin flag, the leave/clear/edit
        // visibility and the invite item, in that order. updateParticipantsTitle reads this same
        // LiveData value.
        viewModel.getParticipantsLiveData().observe(this) { participants ->
            if (participants != null) {
                updateParticipantsTitle()
                adapter.setParticipants(participants)
                isAdminUser = viewModel.isCurrentUserAdmin()
                updateActionVisibility(viewModel.hasGroupMessages())
                setInviteVisible(isAdminUser)
            }
        }

        // The emitted details are not used; each emission just reloads the avatar into the header
        // image.
        viewModel.getConversationLiveData().observe(this) { details ->
            viewModel.loadAvatar(backgroundAvatarView)
        }

        viewModel.getAttachmentCountLiveData().observe(this) { count ->
            mediaCountView.text = count.toString()
        }

        // An empty observer still makes the LiveData active while the activity is started;
        // openAttachment reads its value.
        viewModel.getLastAttachmentIndexLiveData().observe(this) { }
    }

    /**
     * Called right after group deletion is requested, so later emissions no longer touch this
     * screen's views.
     */
    fun unobserveViewModel() {
        viewModel.getGroupLiveData().removeObservers(this)
        viewModel.getParticipantsLiveData().removeObservers(this)
        viewModel.getConversationLiveData().removeObservers(this)
        viewModel.getMessagesLiveData().removeObservers(this)
        viewModel.getAttachmentCountLiveData().removeObservers(this)
        viewModel.getLastAttachmentIndexLiveData().removeObservers(this)
    }

    fun setInviteVisible(visible: Boolean) {
        optionsMenu?.findItem(R.id.invite)?.isVisible = visible
    }

    /**
     * The two states exclude each other. If hasInbox is true, leave and edit-name show and clear
     * hides; if it is false, only clear shows.
     */
    fun updateActionVisibility(hasInbox: Boolean) {
        leaveGroupView.visibility = if (hasInbox) View.VISIBLE else View.GONE
        clearConversationView.visibility = if (hasInbox) View.GONE else View.VISIBLE
        editNameView.visibility = if (hasInbox) View.VISIBLE else View.GONE
    }

    /**
     * Appends the count when the list is non-empty, so 3 participants gives "<label> (3)". A null
     * or empty list shows the bare label.
     */
    fun updateParticipantsTitle() {
        val participantsLabel = viewModel.getParticipantsLiveData().let {
            if (!it.value.isNullOrEmpty()) {
                "${getString(R.string.group_participants)} (${it.value?.size})"
            } else {
                getString(R.string.group_participants)
            }
        } ?: getString(R.string.group_participants)
        participantsCountView.text = participantsLabel
    }

    /**
     * Tapping your own row does nothing. An admin viewer tapping an admin gets
     * participant_info_no_admin. An admin viewer tapping a non-admin, or a row that does not
     * resolve, gets participant_info_admin. A non-admin viewer gets participant_info.
     */
    fun showParticipantOptions(position: Int) {
        val selectedParticipant = viewModel.getParticipantAt(position)
        if (selectedParticipant?.user?.isSelf(this) == true) return

        val resId = if (isAdminUser && selectedParticipant != null) {
            if (selectedParticipant.participant.isAdmin) {
                R.array.participant_info_no_admin
            } else if (isAdminUser) {
                R.array.participant_info_admin
            } else {
                R.array.participant_info
            }
        } else if (isAdminUser) {
            R.array.participant_info_admin
        } else {
            R.array.participant_info
        }

        AppSettings.createAlertDialogBuilder(this)
            .setTitle(selectedParticipant?.user?.getName(this))
            .setItems(resId) { _, which ->
                when (which) {
                    // Indices are positions in whichever array was shown: 0 opens the profile, 1
                    // kicks, 2 makes admin.
                    0 -> {
                        // The profile is refused when isCrosssite holds for the group or for the
                        // tapped participant's user.
                        if (viewModel.getGroupLiveData().value?.isCrosssite(this) == true ||
                            (selectedParticipant != null && selectedParticipant.user?.isCrosssite(this) == true)
                        ) {
                            Toast.makeText(this, R.string.view_crosssite_contact_info_not_allowed, Toast.LENGTH_SHORT).apply { show() }.show()
                        } else {
                            // A missing participant or user passes "" as the id.
                            openUserProfile(selectedParticipant?.user?.id ?: "")
                        }
                    }
                    1 -> {
                        // Acts on the list position the dialog was opened for, not on the
                        // participant object read above.
                        viewModel.kickUser(position)
                    }
                    2 -> {
                        // Promotion is refused under the same isCrosssite test as the profile,
                        // with a different message.
                        if (viewModel.getGroupLiveData().value?.isCrosssite(this) == true ||
                            (selectedParticipant?.user != null && selectedParticipant.user?.isCrosssite(this) == true)
                        ) {
                            Toast.makeText(this, R.string.cannot_do_this_action_for_remote_groupchat, Toast.LENGTH_SHORT).apply { show() }.show()
                        } else {
                            viewModel.makeUserAdmin(position)
                        }
                    }
                }
            }
            .show()
    }

    /**
     * Reuses the headless fragment if one is already registered under its tag, as after
     * recreation, so a second copy is never added. commit() is asynchronous, so a new fragment
     * attaches afterwards.
     */
    private fun setupPermissionsFragment() {
        val fragmentManager = supportFragmentManager
        val tag = ContactPickerFragment.fragmentTag
        fragmentManager.findFragmentByTag(tag)?.let {
            permissionsValidator = it as ContactPickerFragment
            return
        }
        permissionsValidator = ContactPickerFragment.newInstance()
        fragmentManager.beginTransaction()
            .add(permissionsValidator, tag)
            .commit()
    }

    /**
     * Does nothing when the last-attachment index is -1 or the count is 0. A null index falls back
     * to message 0. Only that one message is sent, with position -2.
     */
    fun openAttachment() {
        val attachmentCount = viewModel.getAttachmentCountLiveData().value
        if (viewModel.getLastAttachmentIndexLiveData().value == -1 || (attachmentCount != null && attachmentCount == 0)) {
            return
        }

        val intent = Intent(this, AttachmentActivity::class.java)
        val messages = viewModel.getMessagesLiveData().value
        val selectedMessage = if (messages != null) {
            messages[viewModel.getLastAttachmentIndexLiveData().value ?: 0]
        } else {
            null
        }

        intent.putExtra("extra_messages", selectedMessage as Serializable)
        intent.putExtra("extra_position", -2)
        intent.putExtra("extra_file_provider_package", DeviceUtils.getFileProviderAuthority())
        intent.putExtra("extra_status_color", R.color.colorPrimaryDark)
        intent.putExtra("extra_theme_color", R.color.colorPrimary)
        intent.putExtra("extra_conversation_detail", viewModel.getConversationLiveData().value as Serializable)
        startActivity(intent)
    }

    fun openSearch() {
        val searchIntent = Intent(this, SearchActivity::class.java)
        searchIntent.putExtra(SearchActivity.CONVERSATION_ID_EXTRA, conversationDetails.conversation?.uid)
        startActivity(searchIntent)
    }

    /**
     * Hands the user id to the application's openUrl.
     */
    fun openUserProfile(userId: String) {
        (application as FrsipApplication).openUrl(this, userId)
    }

    fun openEditGroupName() {
        val editIntent = Intent(this, EditGroupNameDialogActivity::class.java)
        editIntent.putExtra("conversation_detail", viewModel.getConversationDetails())
        // Sends the name currently on screen, which follows the group LiveData rather than the
        // intent extra.
        editIntent.putExtra("group_name", editedGroupName())
        startActivity(editIntent)
    }

    fun editedGroupName(): String = groupNameView.text.toString()

    /**
     * The options dialog opens only after the fragment grants request 1; a denial leaves the
     * screen unchanged.
     */
    fun openImagePicker() {
        permissionsValidator.requestPermission(1, object : TransferTabListener.TransferTabCallback {
            override fun onPermissionGranted() {
                val choices = resources.getStringArray(R.array.image_options)
                AppSettings.createAlertDialogBuilder(this@GroupInfoActivity)
                    .setItems(choices, imageOptionsListener)
                    .create()
                    .show()
            }

            override fun onPermissionDenied() {
            }
        })
    }

    val imageOptionsListener = DialogInterface.OnClickListener { dialog, which ->
        dialog.dismiss()
        // Option 0 maps to request 294 and any other option to 291; onActivityResult accepts only
        // these two codes. An exception from choose is printed and dropped.
        val requestCode = if (which != 0) 291 else 294
        // A new manager is made for each choice. onActivityResult makes one itself if none was
        // set by an earlier choice.
        imageChooserManager = newImageChooserManager(requestCode)
        try {
            imageChooserManager.choose()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private val imageChooserListener = object : ImageChooserListener {
        override fun onImageChosen(image: ChosenImage) {
            // Runs in lifecycleScope, so it is cancelled if the activity is destroyed first. The
            // task gets the group's current LiveData value and runs on AsyncTask's thread pool.
            this@GroupInfoActivity.lifecycleScope.launch {
                withContext(Dispatchers.Main) {
                    val uploadTask = ImageUploadTask(
                        this@GroupInfoActivity,
                        image,
                        "image/jpeg",
                        viewModel.getGroupLiveData().value
                    )
                    uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }
        }

        override fun onError(reason: String) {
            // Chooser errors are only logged; the user sees nothing.
            Logger.error("Error: $reason")
        }
    }

    fun confirmDeleteGroup() {
        // The inflated layout has no parent and is only used as the dialog's custom view.
        val customDialog = layoutInflater.inflate(R.layout.alert_dialog_layout, null)
        val deleteDialog = AppSettings.createAlertDialogBuilder(this)
        deleteDialog.setTitle(R.string.delete_group)
            .setMessage(R.string.delete_group_message)
            .setPositiveButton(R.string.delete) { _, _ ->
                viewModel.deleteGroup {
                    finishAfterLeave()
                }
                unobserveViewModel()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .setView(customDialog)
            .create()
            .show()
    }

    private fun finishAfterLeave() {
        // The same result code is used for both a successful leave and a delete.
        setResult(1234)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the two chooser codes with RESULT_OK reach the manager. If this instance never made
        // a manager, as after recreation while the picker was open, one is built for the returned
        // code before submit.
        if ((requestCode == 294 || requestCode == 291) && resultCode == RESULT_OK) {
            if (!::imageChooserManager.isInitialized) {
                imageChooserManager = newImageChooserManager(requestCode)
            }
            imageChooserManager.submit(requestCode, data)
        }
    }

    /** A chooser for [requestCode] that reports to imageChooserListener. */
    private fun newImageChooserManager(requestCode: Int) = ImageChooserManager(
        this,
        requestCode,
        ImageFileDirectory.imageDirectory().path,
        false,
        DeviceUtils.getFileProviderAuthority()
    ).apply { setImageChooserListener(imageChooserListener) }

    override fun onClick(v: View?) {
        // A null view or an unlisted id is ignored.
        when (v?.id) {
            R.id.edit_group_name -> openEditGroupName()
            R.id.leaveGroup -> viewModel.leaveGroup(this)
            R.id.clearConversation -> confirmDeleteGroup()
            R.id.detail_image -> openImagePicker()
            R.id.rlMedia -> openAttachment()
            R.id.rlSearchChatHistory -> openSearch()
        }
    }

    fun setupNotificationSwitch() {
        notificationSwitch = findViewById(R.id.scNotification)
        // The initial state comes from the stored setting for this group and server.
        notificationSwitch.isChecked = com.welsanor.messaging.common.Messaging.isNotificationEnabled(
            this,
            groupId,
            serverName
        )
        // Every change writes the switch's current state back. Tapping the row toggles the switch,
        // which fires this same listener.
        notificationSwitch.setOnCheckedChangeListener { _, _ ->
            com.welsanor.messaging.common.Messaging.setNotificationEnabled(
                this,
                groupId,
                serverName,
                notificationSwitch.isChecked
            )
        }
        notificationLayout = findViewById(com.welsanor.messaging.R.id.rlNotification)
        notificationLayout.setOnClickListener { notificationSwitch.toggle() }
        // The whole row is hidden when DeviceUtils reports the notification setting hidden.
        if (DeviceUtils.isNotificationSettingHidden()) {
            notificationLayout.visibility = View.GONE
        }
    }

    fun setupToolbar() {
        toolbar = findViewById(R.id.tb_chat_list)
        toolbar.let {
            setupToolbar(it)
            // Turns off the action bar's own title; the group name is shown in groupNameView
            // instead.
            supportActionBar?.setDisplayShowTitleEnabled(false)
        }
    }

    private fun setupRecyclerView() {
        adapter = GroupOccupantAdapter(this)
        recyclerView = findViewById(R.id.groupOccupants)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        // 1 is DividerItemDecoration.VERTICAL, matching the vertical LinearLayoutManager.
        recyclerView.addItemDecoration(DividerItemDecoration(this, 1))
        // Row taps open the participant options dialog for that adapter position.
        adapter.setClickListener { position -> showParticipantOptions(position) }
    }

    fun setBackgroundBitmap(bitmap: Bitmap?) {
        // A null bitmap clears the header image.
        backgroundAvatarView.setImageBitmap(bitmap)
    }

    fun openInviteScreen() {
        // Passes the current participants, the group and type 2. It is started for result with
        // request 0, which onActivityResult ignores.
        val inviteIntent = Intent(this, CreateConversationActivity::class.java)
        val participants = viewModel.getParticipantsList()
        inviteIntent.putExtra("CreateConversationActivity.Participant.User", participants as ArrayList<ParticipantUser>)
        inviteIntent.putExtra("CreateConversationActivity.GROUP", viewModel.getConversationDetails()?.group)
        inviteIntent.putExtra("CreateConversationActivity.TYPE", 2)
        startActivityForResult(inviteIntent, 0)
    }

    companion object
}
