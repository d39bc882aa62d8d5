/*
 * Shows the details page for a one-to-one conversation and lets the user act on it. The
 * ConversationDetails passed in the launching intent are read lazily, and the view model is built
 * from a factory that receives the same intent extras. onCreate binds the views first, then the
 * toolbar, the notification switch, the LiveData observers and the headless ContactPickerFragment.
 * The observers fill in the name, id, media count, department, job title, mutual group count and
 * presence. Clicks open the delete dialog, the attachment viewer, search or mutual groups, or the
 * number switch sheet, whose choice comes back through a fragment result listener.
 */
package com.welsanor.messaging.v2.one.to.one.info

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.custom.views.PresenceView
import com.welsanor.frsiplibrary.presence.PresenceHelper
import com.welsanor.frsiplibrary.utilities.normalizeExtension
import com.welsanor.messaging.R
import com.welsanor.messaging.application.MessagingApplication
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.v2.activity.IMBaseActivity
import com.welsanor.messaging.v2.attachment.AttachmentActivity
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.mutual.groups.MutualGroupsActivity
import com.welsanor.messaging.v2.numberswitch.NumberSwitchBottomSheetDialog
import com.welsanor.messaging.v2.search.SearchActivity
import org.json.JSONObject
import java.io.Serializable
import unnamed.AppSettings
import unnamed.ContactPickerFragment
import unnamed.DeviceUtils
import unnamed.Logger
import unnamed.PresenceStatusUpdate
import unnamed.ViewModelFactoryProvider

class OneToOneInfoActivity : IMBaseActivity(), View.OnClickListener {

    /**
     * Read from the intent only on first access; the cast throws if the extra is missing or holds
     * another type, so callers must always supply CONVERSATION_DETAILS_EXTRA.
     */
    private val conversationDetailsLazy = lazy { loadConversationDetails() }
    private val conversationDetails: ConversationDetails by conversationDetailsLazy
    /**
     * Activity-scoped view model, created on first access with the factory from
     * createViewModelFactory, so it survives configuration changes.
     */
    private val viewModelDelegate = viewModels<OneToOneInfoViewModel> { createViewModelFactory() }
    val viewModel: OneToOneInfoViewModel by viewModelDelegate
    lateinit var presenceView: PresenceView

    override fun getToolbarColor(): Int = R.color.colorPrimaryDark

    private lateinit var contactNameView: TextView
    private lateinit var userIdView: TextView
    private lateinit var clearConversationView: TextView
    private lateinit var avatarView: ImageView
    private lateinit var permissionsValidator: ContactPickerFragment
    private lateinit var mediaLayout: RelativeLayout
    private lateinit var detailLayout: RelativeLayout
    private lateinit var notificationLayout: RelativeLayout
    private lateinit var searchChatHistoryLayout: RelativeLayout
    private lateinit var notificationSwitch: SwitchCompat
    private lateinit var mediaCountView: TextView
    private lateinit var menu: Menu
    private lateinit var toolbar: Toolbar
    /**
     * Last presence shown, kept so that identical updates from the presence map do not redraw the
     * view.
     */
    private var lastPresence: PresenceStatusUpdate? = null
    private lateinit var switchNumberButton: ImageButton
    private lateinit var departmentView: TextView
    private lateinit var jobTitleView: TextView
    private lateinit var mutualGroupsCountView: TextView
    private lateinit var mutualGroupsLayout: RelativeLayout
    /**
     * Mirrors the size of viewModel.messageIds; openMutualGroups does nothing while it is zero.
     */
    private var mutualGroupCount = 0

    companion object {
        //extras
        const val CONVERSATION_DETAILS_EXTRA = "conversation_detail"

        //result codes
        const val RESULT_CODE_CONVERSATION_DELETED = 1234
    }

    /**
     * Views must be bound in setupViews before initObservers runs, because every observer writes
     * into the lateinit views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_one_to_one_info_page_v2)

        setupViews()
        initToolbar()
        initNotificationSwitch()
        initObservers()
        initPermissionsFragment()

        // Registered against this activity's lifecycle, so the NumberSwitchBottomSheetDialog
        // result is still delivered after recreation. A null extension is ignored whatever the
        // type.
        supportFragmentManager.setFragmentResultListener(
            "com.welsanor.messaging.v2.NumberSwitchBottomSheetDialog.RESULT",
            this
        ) { _, result ->
            val selectedProviderExtension =
                result.getString("com.welsanor.messaging.v2.NumberSwitchBottomSheetDialog.SELECTED_EXTENSION_KEY")
            val type = result.getString("com.welsanor.messaging.v2.NumberSwitchBottomSheetDialog.SELECTED_EXTENSION_TYPE_KEY")

            // An "IM" choice passes the extension unchanged with false; any other type is
            // normalized first and passes true.
            if (type == "IM") {
                if (selectedProviderExtension != null) {
                    viewModel.prepareSmsAccount(selectedProviderExtension, "", false)
                }
            } else if (selectedProviderExtension != null) {
                val extension = selectedProviderExtension.normalizeExtension()
                viewModel.prepareSmsAccount(extension, "", true)
            }

        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Kept after inflation; the field stays uninitialized until the system builds the options
        // menu.
        this.menu = menu
        menuInflater.inflate(R.menu.menu_toolbar_one_to_one_detail, menu)
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Opens the user's page through FrsipApplication, so the application class must extend it
        // or the cast throws.
        if (item.itemId == R.id.info) {
            (application as FrsipApplication).openUrl(this, conversationDetails.user?.id)
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    private fun initPermissionsFragment() {
        // The apply on the companion gives access to its TAG and newInstance. Looking up by tag
        // first reuses the fragment restored after recreation instead of adding a second one.
        // commit is asynchronous, so a new fragment is attached a little later.
        ContactPickerFragment.apply {
            var fragment = supportFragmentManager.findFragmentByTag(TAG)

            if (fragment == null) {
                fragment = newInstance()
                supportFragmentManager.beginTransaction().add(fragment, TAG).commit()
            }

            permissionsValidator = fragment as ContactPickerFragment
        }
    }


    private fun setupViews() {
        contactNameView = findViewById(R.id.contact_name)
        userIdView = findViewById(R.id.user_id)
        clearConversationView = findViewById(R.id.clearConversation)
        avatarView = findViewById(R.id.contact_pic)
        presenceView = findViewById(R.id.user_presence)
        mediaLayout = findViewById(R.id.rlMedia)
        detailLayout = findViewById(R.id.rlDetail)
        searchChatHistoryLayout = findViewById(R.id.rlSearchChatHistory)
        mediaCountView = findViewById(R.id.tvMediaCount)
        switchNumberButton = findViewById(R.id.btnSwitchNumber)
        departmentView = findViewById(R.id.tv_department)
        jobTitleView = findViewById(R.id.tv_jobTitle)
        mutualGroupsLayout = findViewById(R.id.rlMutualGroups)
        mutualGroupsCountView = findViewById(R.id.tvMutualGroupsCount)

        clearConversationView.setOnClickListener(this)
        mediaLayout.setOnClickListener(this)
        detailLayout.setOnClickListener(this)
        switchNumberButton.setOnClickListener(this)

        // The switch number button stays visible only where DeviceUtils reports support.
        if (!DeviceUtils.isNumberSwitchSupported(this)) {
            switchNumberButton.visibility = View.GONE
        }

        searchChatHistoryLayout.setOnClickListener(this)
        mutualGroupsLayout.setOnClickListener(this)
    }

    private fun initToolbar() {
        toolbar = findViewById(R.id.tb_chat_list)
        setupToolbar(toolbar)

        // The title is hidden because the contact name is shown in the page body.
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    private fun initNotificationSwitch() {
        notificationSwitch = findViewById(R.id.scNotification)
        // The initial state comes from the stored setting for this user id and server. The
        // listener is attached only afterwards, so this assignment does not write the value back.
        notificationSwitch.isChecked = Messaging.isNotificationEnabled(
            this,
            conversationDetails.user?.id,
            conversationDetails.user?.serverName
        )

        notificationSwitch.setOnCheckedChangeListener { _, _ ->
            Messaging.setNotificationEnabled(
                this,
                conversationDetails.user?.id,
                conversationDetails.user?.serverName,
                notificationSwitch.isChecked
            )
        }

        notificationLayout = findViewById(R.id.rlNotification)

        // Tapping anywhere on the row toggles the switch, which fires the listener above and saves
        // the new value.
        notificationLayout.setOnClickListener {
            notificationSwitch.toggle()
        }

        if (DeviceUtils.isTablet(this)) notificationLayout.visibility = View.GONE
    }

    private fun initObservers() {
        viewModel.run {
            // Each non-null conversation emission redraws the avatar, name and id, and asks the
            // view model to fetch contact details again.
            conversation.observe(this@OneToOneInfoActivity) { convDetails ->
                convDetails?.let {
                    loadAvatar(avatarView)
                    contactNameView.text = convDetails.user?.getDisplayName(this@OneToOneInfoActivity)
                    userIdView.text = AppSettings.fromSmsKey(convDetails.user?.id)
                    viewModel.fetchContactDetails()
                }
            }

            attachmentCount.observe(this@OneToOneInfoActivity) {
                mediaCountView.text = it.toString()
            }

            lastAttachmentIndex.observe(this@OneToOneInfoActivity) { _ ->
            }
        }

        // Presence is shown only when the server version check passes. The map is looked up with
        // the same fromSmsKey form of the user id that is displayed.
        if (AppSettings.isServerVersionAtLeast53(this)) {
            PresenceHelper.getInstance(this).presenceMap.observe(this) {
                updatePresenceView(AppSettings.fromSmsKey(conversationDetails.user?.id), it)
            }
        } else {
            presenceView.visibility = View.GONE
        }

        // The contactName value fills departmentView; a null or empty value hides the view instead
        // of showing a blank line.
        viewModel.contactName.observe(this) {
            if (it.isNullOrEmpty()) {
                departmentView.visibility = View.GONE
            } else {
                departmentView.visibility = View.VISIBLE
                departmentView.text = it
            }
        }

        viewModel.jobTitle.observe(this) {
            if (it.isNullOrEmpty()) {
                jobTitleView.visibility = View.GONE
            } else {
                jobTitleView.visibility = View.VISIBLE
                jobTitleView.text = it
            }
        }

        // The list size is shown as the mutual group count and stored for openMutualGroups.
        viewModel.messageIds.observe(this) {
            mutualGroupsCountView.text = it.size.toString()
            mutualGroupCount = it.size
        }
    }

    override fun onClick(v: View?) {
        // Dispatches on the clicked view's id; a null view matches no branch.
        when (v?.id) {
            R.id.clearConversation ->
                showDeleteDialog()
            R.id.rlMedia -> {
                openAttachment()
            }

            R.id.rlDetail -> {
                (application as FrsipApplication).openUrl(this, conversationDetails.user?.id)
            }

            R.id.btnSwitchNumber -> {
                // Throws if the conversation has no user.
                val user = conversationDetails.user!!
                // The externalIdentifier prefix picks the lookup. For example, a SYSTEM-prefixed
                // id has the prefix stripped and the rest is used as a room name, while a
                // NATIVE-prefixed one is looked up as a JID. Any other id yields null, and no
                // sheet is shown.
                val room = when {
                    user.externalIdentifier.startsWith(User.ExternalIdentifier.SYSTEM.prefix) -> {
                        // Look up the room by its system identifier
                        val systemIdentifier = user.externalIdentifier.removePrefix(User.ExternalIdentifier.SYSTEM.prefix)
                        (application as MessagingApplication).getRoomByName(systemIdentifier)
                    }

                    user.externalIdentifier.startsWith(User.ExternalIdentifier.NATIVE.prefix) -> {
                        // Look up the room by its native identifier
                        val nativeIdentifier = user.externalIdentifier.removePrefix(User.ExternalIdentifier.NATIVE.prefix)
                        (application as MessagingApplication).getRoomByJid(nativeIdentifier)
                    }

                    else -> {
                        null
                    }
                }

                // The selected number comes back through the fragment result listener set in
                // onCreate.
                if (room != null) {
                    // Show number choice bottom sheet
                    val numberChoiceBottomSheet = NumberSwitchBottomSheetDialog(room)
                    numberChoiceBottomSheet.show(
                        supportFragmentManager,
                        "NumberChoiceBottomSheet"
                    )
                }
            }

            R.id.rlSearchChatHistory -> {
                openSearch()
            }

            R.id.rlMutualGroups -> openMutualGroups()
        }
    }

    private fun showDeleteDialog() {
        val dialogView = layoutInflater.inflate(R.layout.alert_dialog_layout, null)
        AppSettings.createAlertDialogBuilder(this).apply {
            setTitle(R.string.delete_group)
            setMessage(R.string.delete_group_message)

            // The callback sets RESULT_CODE_CONVERSATION_DELETED and finishes. removeObservers
            // runs as soon as deleteConversation returns, whether or not the callback has run yet.
            setPositiveButton(R.string.delete) { _, _ ->
                viewModel.deleteConversation {
                    setResult(RESULT_CODE_CONVERSATION_DELETED)
                    finish()
                }
                removeObservers()
            }

            setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            setView(dialogView)
        }.create().show()
    }

    fun openMutualGroups() {
        // The user's uid is passed under "USER_ID".
        if (mutualGroupCount > 0) {
            val intent = Intent(this, MutualGroupsActivity::class.java)
            intent.putExtra("USER_ID", conversationDetails.user?.uid)
            startActivity(intent)
        }
    }

    private fun openAttachment() {
        val lastAttachmentIndex = viewModel.lastAttachmentIndex.value
        val attachmentCount = viewModel.attachmentCount.value
        // An index of -1 or a count of 0 means there is nothing to show. For example, an index of
        // 3 and a count of 5 send the message at position 3, together with the conversation and
        // the theme colors.
        if (lastAttachmentIndex != -1 && attachmentCount != 0) {
            val intent = Intent(this, AttachmentActivity::class.java)
            intent.putExtra(
                "extra_messages",
                viewModel.messages.value?.get(viewModel.lastAttachmentIndex.value ?: 0) as Serializable
            )
            // Fixed values are passed as they stand for AttachmentActivity to read.
            intent.putExtra("extra_position", -2)
            intent.putExtra(
                "extra_file_provider_package",
                DeviceUtils.getFileProviderAuthority()
            )
            intent.putExtra("extra_status_color", R.color.colorPrimaryDark)
            intent.putExtra("extra_theme_color", R.color.colorPrimary)
            intent.putExtra("extra_conversation_detail", viewModel.conversation.value as Serializable)
            startActivity(intent)
        }
    }

    private fun openSearch() {
        val intent = Intent(this, SearchActivity::class.java)
        // Search is scoped to this conversation's uid.
        intent.putExtra(SearchActivity.CONVERSATION_ID_EXTRA, conversationDetails.conversation?.uid)
        startActivity(intent)
    }

    private fun loadConversationDetails(): ConversationDetails =
        intent.getSerializableExtra(CONVERSATION_DETAILS_EXTRA) as ConversationDetails

    /**
     * The factory gets the intent extras, so the view model can read the same conversation data
     * the activity does.
     */
    private fun createViewModelFactory(): ViewModelProvider.Factory =
        ViewModelFactoryProvider.getFactory(application, intent.extras)

    /**
     * Only these four LiveData lose their observers; the contactName, jobTitle, messageIds and
     * presence observers stay attached.
     */
    private fun removeObservers() {
        viewModel.run {
            conversation.removeObservers(this@OneToOneInfoActivity)
            messages.removeObservers(this@OneToOneInfoActivity)
            attachmentCount.removeObservers(this@OneToOneInfoActivity)
            lastAttachmentIndex.removeObservers(this@OneToOneInfoActivity)
        }
    }

    /**
     * Acts only when the map has an entry for the user. state defaults to 1 and status to an empty
     * string. For example, two updates of {"state":2,"status":"busy"} for the same id redraw once,
     * because the second equals lastPresence and returns early. The change is logged only when an
     * earlier presence exists.
     */
    private fun updatePresenceView(userID: String?, hashMapUsers: HashMap<String, JSONObject>?) {
        if (userID != null && hashMapUsers != null && hashMapUsers.containsKey(userID)) {
            val state = hashMapUsers[userID]?.optInt("state", 1)!!
            val status = hashMapUsers[userID]?.optString("status", "")!!
            val statusUpdate = PresenceStatusUpdate(state, status)
            lastPresence?.let {
                if (statusUpdate == it) {
                    return
                } else {
                    Logger.info("updating Presence : %s", statusUpdate)
                }
            }
            lastPresence = statusUpdate
            presenceView.visibility = View.VISIBLE
            lastPresence?.let { update ->
                presenceView.setStatus(update.state, update.status, true, false)
            }
        }
    }
}
