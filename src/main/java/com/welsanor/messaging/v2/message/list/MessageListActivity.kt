/*
 * Shows one chat conversation and routes everything the user does in it to MessageListViewModel.
 * onCreate reads the launching intent, binds the views and adapter, then observes the view model's
 * LiveData (messages, statuses, presence, membership) and draws it into the RecyclerView, toolbar
 * and send bar. Typed text, emoji, voice clips, menu actions and attachments picked in other
 * activities go to the view model; onActivityResult picks the handler by request code. Local
 * broadcasts for attachment progress, finished downloads, leaving the room, XMPP connection and
 * presence are registered in onCreate and unregistered in onDestroy. onResume forwards or sends
 * shared content, restores the draft and refreshes the reply chips each time the screen returns.
 */
package com.welsanor.messaging.v2.message.list

import org.greenrobot.eventbus.EventBus
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Transformations
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.custom.views.PresenceView
import com.welsanor.frsiplibrary.presence.PresenceHelper
import com.welsanor.frsiplibrary.presence.State
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.imagechooser.activity.NativePhotoPickerActivity
import com.welsanor.imagechooser.camera.CameraActivity
import com.welsanor.messaging.R
import com.welsanor.messaging.activities.FrsipShareToActivity
import com.welsanor.messaging.activities.GroupStatusActivity
import com.welsanor.messaging.application.MessagingApplication
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.shortcuts.FrsipEditReplyMessageActivity
import com.welsanor.messaging.v2.activity.EditReplyMessageActivity
import com.welsanor.messaging.v2.activity.IMBaseActivity
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.group.info.GroupInfoActivity
import com.welsanor.messaging.v2.models.DraftLiveData
import com.welsanor.messaging.v2.one.to.one.info.OneToOneInfoActivity
import com.welsanor.messaging.v2.view.GroupImagePresenceView
import com.google.android.material.chip.ChipGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rockerhieu.emojicon.EmojiconsFragment
import com.rockerhieu.emojicon.emoji.Emojicon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import unnamed.ActivityMessageListBinding
import unnamed.AppSettings
import unnamed.DeviceUtils
import unnamed.VoiceClipRecorder
import unnamed.MessageEvent
import unnamed.UpdateEvent
import androidx.core.content.ContextCompat
import com.rockerhieu.emojicon.EmojiconGridFragment
import unnamed.EmojiconsPresenter
import unnamed.EventObserver
import unnamed.FileChooser
import unnamed.ImageFileDirectory
import unnamed.HistoryAccess
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import unnamed.Logger
import unnamed.MessageActionListener
import unnamed.MessageAdapter
import unnamed.NotifyItemObject
import unnamed.MessageOptionsDialog
import unnamed.MessageOptionsListener
import unnamed.MessageTypeLabel
import org.greenrobot.eventbus.Subscribe
import unnamed.PermissionHelper
import unnamed.TransferTabListener
import unnamed.ContactPickerFragment
import unnamed.PresenceStatusUpdate
import unnamed.ReplyChipGroup
import unnamed.ReplyChipListener
import unnamed.ReplyPreview
import unnamed.ReplyPreviewListener
import unnamed.LocationPacketExtension
import unnamed.ViewTintUtils
import unnamed.ViewUtils
import com.welsanor.messaging.database.MessageStatusDB.Companion.MsgStatus
import androidx.appcompat.app.AppCompatDelegate
import unnamed.ViewModelFactoryProvider

/**
 * Implements the listener interfaces of the emoji grid and backspace key, the voice recorder,
 * plain view clicks, the reply preview, the message options dialog and the message adapter, so
 * each of those components calls straight back into this activity.
 */
class MessageListActivity : IMBaseActivity(), EmojiconGridFragment.OnEmojiconClickedListener,
    EmojiconsFragment.OnEmojiconBackspaceClickedListener, VoiceClipRecorder.Listener,
    View.OnClickListener, ReplyPreviewListener, MessageOptionsListener, MessageActionListener {
    private lateinit var binding: ActivityMessageListBinding

    /**
     * Created lazily on first access, with a factory that receives the launching intent's extras.
     * setupRecyclerView reads viewModel.isGroup, so the view model already exists before
     * setupViewModel hands it the conversation.
     */
    val viewModel: MessageListViewModel by viewModels {
        ViewModelFactoryProvider.getFactory(application, intent.extras)
    }

    private var replyPreview: ReplyPreview? = null
    private lateinit var mReplyChipGroupView: ReplyChipGroup
    private lateinit var mChipParentView: HorizontalScrollView
    private lateinit var groupState: ImageView
    private lateinit var mFabScrollToBottom: FloatingActionButton
    private lateinit var emojiconsLayout: View
    private lateinit var mCautionLayout: LinearLayout
    private lateinit var keyBoardView: EmojiconsPresenter
    private lateinit var audioRecorder: VoiceClipRecorder
    private lateinit var textInput: EditText
    private lateinit var mSwipeRefreshLayoutMessages: SwipeRefreshLayout
    private lateinit var mTopMessageTime: TextView
    private lateinit var mTvNumberType: TextView
    private lateinit var rlReplyRoot: RelativeLayout
    private lateinit var rlGroupPresence: RelativeLayout
    private lateinit var groupImagePresenceView: GroupImagePresenceView
    private lateinit var groupCount: TextView
    private lateinit var flSend: FrameLayout
    private lateinit var mTvCharCount: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var mAdapter: MessageAdapter
    private lateinit var mLayoutManager: LinearLayoutManager
    private lateinit var toolbar: Toolbar
    private var mMenu: Menu? = null
    private lateinit var sendLayout: View
    lateinit var groupMemberListFragmentContainer: FragmentContainerView

    /**
     * True until the first insertion at position 0 has scrolled the list to the bottom;
     * readIntentExtras sets it back to true.
     */
    private var isFirstLoad = true
    /**
     * Set to true by the participants observer as soon as any member has a non-empty server name,
     * and never set back here; while true, canCall returns false.
     */
    private var hasCrossSiteMembers = false

    /**
     * Kept up to date by scrollListener: true while the last completely visible row is not the
     * view model's last position. While true, new messages and a shrinking layout do not pull the
     * list to the bottom.
     */
    private var isScrolledUp = false
    /**
     * Set by restoreDraft when the saved draft is non-empty, so the text change caused by
     * restoring it does not open the mention list; the text watcher clears it on the next
     * non-empty change.
     */
    var isDraftRestored: Boolean = false
    /**
     * Set by insertMention so the text change it causes closes the member list and searches for
     * the picked name.
     */
    private var isMentionInserted = false
    /**
     * Last text passed to updateDraft; insertMention builds the new input from it.
     */
    private var currentDraft: String? = null
    /**
     * Id of the message being replied to, or empty when there is none. It is sent with text,
     * files, voice clips, images and locations, and clearReply empties it again.
     */
    private var replyMessageId = ""
    /**
     * Last presence drawn for the other user; updateUserPresence compares against it so an
     * unchanged presence is not redrawn.
     */
    private var currentPresence: PresenceStatusUpdate? = null
    private var launchedFromSearch = false


    /**
     * Read once from the intent in readIntentExtras and consumed, then set to null, by
     * handleSharedContent.
     */
    private var forwardMessageId: String? = null
    private var filesToBeShared: ArrayList<String>? = null
    /**
     * Windowless fragment through which every permission request of this screen is made;
     * setupPermissionsValidator reuses the existing one after the activity is recreated.
     */
    private lateinit var mPermissionsValidator: ContactPickerFragment

    /**
     * Updated only in onScrolled; a value of 0 together with an idle scroll state means the top of
     * the list is in view and older history can be loaded.
     */
    private var mFirstCompletelyVisibleItem: Int = 0
    private var mLastCompletelyVisibleItem: Int = 0

    private val handler: Handler = Handler()
    private val isMentionEnabled = true
    private var isConversationActive = true
    private var searchedMessageId = ""


    /**
     * The "attachmentUpdate" broadcast carries the message id; its progress is looked up in
     * Messaging's in-progress map.
     */
    private val progressReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val serverId: String? = intent.getStringExtra("com.welsanor.hkbu.message.id")
            Logger.error("Progress = %s", Messaging.getInstance().attachmentMsgIdsInProgress[serverId])
            // A missing id is passed on as an empty string, so the position and progress lookups
            // run with "".
            updateAttachmentProgress(serverId ?: "")
        }
    }

    /**
     * Finish the activity when the leave room broadcast for the active group is detected
     */
    private val leaveRoomReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Closes the screen only when the broadcast names this conversation's room and reports
            // success; a failed leave or another room's broadcast is ignored.
            if (intent.getStringExtra("com.welsanor.hkbu.broadcast.key.room.id") == viewModel.getOtherId()) {
                if (intent.getBooleanExtra(
                        "com.welsanor.hkbu.broadcast.key.success",
                        false
                    )
                ) finish()
            }
        }
    }


    /**
     * Broadcast receiver to update shown items when an attachment download finishes
     */
    private val updateShownItemsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            Logger.debug("updateShownItemsReceiver")
            val oldId: String? = intent.getStringExtra("com.welsanor.hkbu.message.id")
            val newId: String? = intent.getStringExtra("com.welsanor.hkbu.file.id")
            // The message's attachment id is replaced only when both ids are present, but the
            // whole list is redrawn in either case.
            if (oldId != null && newId != null) viewModel.updateAttachmentId(oldId, newId)
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Refreshes the conversation when the XMPP connection is established
     */
    private val xmppConnectedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // After a reconnect the view model refreshes its connection state and, for one-to-one
            // chats, the last activity line is reloaded.
            viewModel.refreshXmppConnection()
            displayLastActivity()
        }
    }


    /**
     * Refreshes the last activity when the presence of the other user changes
     */
    private val presenceReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Both the other id and the server name must match, so the same id on another server
            // does not refresh this screen.
            if (intent.getStringExtra("other_id") == viewModel.getOtherId() && intent.getStringExtra("serverName") == viewModel.getServerNameValue())
                displayLastActivity()
        }

    }


    /**
     * Redraws one row with payload kind 2, carrying the inverse of the success flag.
     */
    private val resendCallback: (Int, Boolean) -> Unit = { position, isSuccess ->
        mAdapter.notifyItemChanged(
            position,
            NotifyItemObject(
                2,
                !isSuccess
            )
        )
    }


    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            Logger.debug("onScrollStateChanged: $newState")
            Logger.debug("onScrollStateChanged: mFirstCompletelyVisibleItem $mFirstCompletelyVisibleItem")
            super.onScrollStateChanged(recyclerView, newState)

            // Loading starts only when scrolling has come to rest with the first row fully
            // visible, that is at the top of the list, and HistoryAccess allows more history for
            // this user and the other id.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && mFirstCompletelyVisibleItem == 0) {
                if (HistoryAccess.canLoadMore(
                        this@MessageListActivity,
                        Profile.getUsername(this@MessageListActivity),
                        viewModel.getOtherId()
                    )
                )
                    this@MessageListActivity.loadMoreMessages()
            }

            // The date and message type label over the list is visible only while scrolling is in
            // progress (dragging or settling) and hidden once it is idle.
            this@MessageListActivity.showTopMessageInfo(newState != RecyclerView.SCROLL_STATE_IDLE)

        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            Logger.debug("onScrolled: dx: $dx, dy: $dy")
            super.onScrolled(recyclerView, dx, dy)
            // Callbacks with no movement, such as those after a layout pass, leave the stored
            // positions and the button unchanged.
            if (dx == 0 && dy == 0) {
                return
            }
            try {
                mFirstCompletelyVisibleItem =
                    mLayoutManager.findFirstCompletelyVisibleItemPosition()
                mLastCompletelyVisibleItem =
                    mLayoutManager.findLastCompletelyVisibleItemPosition()
                this@MessageListActivity.updateTopMessageInfo()
                // Example: with 50 messages the last position is 49; if row 45 is the last
                // completely visible one the button appears and isScrolledUp becomes true, and at
                // 49 both are reset. A result of -1, when no row is completely visible, also shows
                // the button.
                if (mLastCompletelyVisibleItem != viewModel.getLastPosition()) {
                    Logger.debug("Show Scroll to Bottom FAB")
                    mFabScrollToBottom.visibility = View.VISIBLE
                    this@MessageListActivity.isScrolledUp = true
                } else {
                    Logger.debug("Hide Scroll to Bottom FAB")
                    mFabScrollToBottom.visibility = View.INVISIBLE
                    this@MessageListActivity.isScrolledUp = false
                }
            } catch (e: Exception) {
                Logger.error("Experienced crash in onScrolled. Ignoring " + e.message)

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)
        binding = ActivityMessageListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupPermissionsValidator()
        // readIntentExtras looks up the heading view, so it must run after setContentView.
        readIntentExtras()
        bindViews()
        // The adapter must exist before setupViewModel, because its observers submit lists into
        // mAdapter and notify its rows.
        setupRecyclerView()
        // setupTextInputListener uses textInput, flSend and the member list container, which
        // bindViews assigns.
        setupTextInputListener()
        setupToolbar()
        setupViewModel()
        setupReplyChips()
        val localBroadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.registerReceiver(progressReceiver, IntentFilter("attachmentUpdate"))
        localBroadcastManager.registerReceiver(
            leaveRoomReceiver,
            IntentFilter("com.welsanor.hkbu.broadcast.did.leave.room")
        )
        localBroadcastManager.registerReceiver(
            updateShownItemsReceiver,
            IntentFilter("attachmentDownloadFinished")
        )
        localBroadcastManager.registerReceiver(
            xmppConnectedReceiver,
            IntentFilter("com.welsanor.messaging.services.FrsipMessagingService.XMPP_CONNECTED")
        )
        // Copies a filter holding both the presence-available and presence-unavailable actions, so
        // presenceReceiver hears either one.
        localBroadcastManager.registerReceiver(
            presenceReceiver,
            IntentFilter(IntentFilter().apply {
                addAction("com.welsanor.messaging.activities.FrsipChatWindowActivity.PRESENCE_AVAILABLE")
                addAction("com.welsanor.messaging.activities.FrsipChatWindowActivity.PRESENCE_UNAVAILABLE")
            }))
        // Registers the @Subscribe methods below; onDestroy unregisters them.
        EventBus.getDefault().register(this)
    }

    private fun setupPermissionsValidator() {
        // Make sure that we don't instantiate a new validator if the screen is rotated.
        val fragmentManager: FragmentManager = supportFragmentManager
        val frsipPermissionsValidatorFragment: Fragment? =
            fragmentManager.findFragmentByTag(ContactPickerFragment.fragmentTag)
        if (frsipPermissionsValidatorFragment == null) {
            mPermissionsValidator = ContactPickerFragment.newInstance()
            // commitNow attaches the fragment at once, so permission requests made later in this
            // activity find it already added.
            supportFragmentManager.beginTransaction()
                .add(mPermissionsValidator, ContactPickerFragment.fragmentTag).commitNow()
        } else {
            mPermissionsValidator = frsipPermissionsValidatorFragment as ContactPickerFragment
        }
    }


    private fun readIntentExtras() {
        // Resets the scroll flags so the first list load scrolls to the bottom.
        isFirstLoad = true
        isScrolledUp = false
        val extras = intent.extras
        forwardMessageId = intent.getStringExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID")

        if (intent.hasExtra("conversation_detail")) {
            val conversationDetails: ConversationDetails =
                extras?.getSerializable("conversation_detail") as ConversationDetails
            val windowHeading: TextView = findViewById(R.id.windowHeading)
            // Group conversations are titled with the group name and others with the user's
            // formatted name; a user without a name gives an empty title.
            val name: String? = if (conversationDetails.conversation?.isGroup == true)
                conversationDetails.group?.name
            else {
                AppSettings.formatDisplayName(conversationDetails.user?.getName(this) ?: "")
            }
            windowHeading.text = name
        }
        // When true, onMessagesLoaded loads the list up to the message picked in search.
        launchedFromSearch = intent.getBooleanExtra("launched_from_search", false)
    }


    private fun bindViews() {
        emojiconsLayout = findViewById(R.id.emojicons_layout)
        flSend = findViewById(R.id.flSend)
        mTvCharCount = findViewById(R.id.tvCharCount)
        flSend.setOnClickListener(this)
        textInput = findViewById(R.id.sendText)

        binding.sendLayout.flAttachment.setOnClickListener(this)

        sendLayout = findViewById(R.id.sendLayout)
        rlReplyRoot = findViewById(R.id.rlReplyParent)
        mFabScrollToBottom = findViewById(R.id.fabScrollToBottom)
        mTopMessageTime = findViewById(R.id.tvMessageTime)
        mTvNumberType = findViewById(R.id.tvNumberType)
        mSwipeRefreshLayoutMessages = findViewById(R.id.srlMessages)
        groupMemberListFragmentContainer = findViewById(R.id.group_member_list_fragment_container)
        mCautionLayout = findViewById(R.id.cautionTextLayout)
        rlGroupPresence = findViewById(R.id.rlGroupPresence)
        groupImagePresenceView = findViewById(R.id.group_presence)
        groupState = findViewById(R.id.group_state)
        groupCount = findViewById(R.id.group_count)
        // A zero resource id falls back to black; the same color fills all three colors of the
        // refresh spinner.
        val color: Int = if (getThemeColor() == 0) android.R.color.black else getThemeColor()
        mSwipeRefreshLayoutMessages.setColorSchemeColors(
            ContextCompat.getColor(this, color),
            ContextCompat.getColor(
                this, color
            ), ContextCompat.getColor(this, color)
        )
        mTopMessageTime.text = AppSettings.formatTimeMedium(System.currentTimeMillis())
        // In compact mode the top time label gets the compact text style.
        if (isCompactMode()) ViewUtils.applyCompactStyle(mTopMessageTime, this)

        val activityMessageListBinding = binding

        val etTextInput = textInput
        val keyboardHeightLinearLayout = activityMessageListBinding.emojiconsLayout
        val listMessages = activityMessageListBinding.listMessages

        val ivEmoticonButton = activityMessageListBinding.sendLayout.ivEmoticon
        // keyBoardView is lateinit and onBackPressed reads it, so it is created here during
        // onCreate.
        keyBoardView = EmojiconsPresenter(
            this, etTextInput,
            keyboardHeightLinearLayout,
            null,
            ivEmoticonButton
        )
        keyBoardView.setup()
        val flRecordAudio = activityMessageListBinding.sendLayout.flRecordAudio
        val tvAudioTimer = activityMessageListBinding.sendLayout.tvAudioTimer
        val tvAudioRecordingInstruction = activityMessageListBinding.sendLayout.tvAudioRecordingInstruction
        // The recorder reports back through the Listener methods of this activity:
        // onRecordingStarted, onRecordingStopped and onAudioRecorded.
        val recorder = VoiceClipRecorder(this, flRecordAudio, tvAudioTimer, tvAudioRecordingInstruction)
        recorder.setListener(this)
        audioRecorder = recorder

        // All send bar icons and the scroll-to-bottom button are tinted with the same primary
        // color.
        val themeColor = ContextCompat.getColor(this, R.color.colorPrimary)
        AppSettings.tintDrawable(activityMessageListBinding.sendLayout.ivAttachment.drawable, themeColor)
        AppSettings.tintDrawable(activityMessageListBinding.sendLayout.ivSend.drawable, themeColor)
        AppSettings.tintDrawable(activityMessageListBinding.sendLayout.ivEmoticon.drawable, themeColor)
        AppSettings.tintDrawable(activityMessageListBinding.sendLayout.ivRecordAudio.drawable, themeColor)
        AppSettings.tintDrawable(activityMessageListBinding.fabScrollToBottom.drawable, themeColor)
    }

    private fun updateCharCount(count: Int) {
        val charCountView: TextView = mTvCharCount
        // Only called for SMS conversations. Below 1500 characters the counter is hidden; for
        // example 1499 hides it and 1500 shows "1500/1600".
        if (count < 1500) {
            ViewUtils.hide(charCountView)
            return
        }
        val smsCountStr: String = "$count/1600"

        // Example: at 1520 the text "1520/1600" gets gray on its first four characters and black
        // on "/1600". At exactly 1600 the whole counter turns red.
        if (count < 1600) {
            val remainingSpan: SpannableString = SpannableString(smsCountStr)
            val grayEnd: Int = count.toString().length
            remainingSpan.setSpan(
                ForegroundColorSpan(Color.GRAY), 0,
                grayEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            remainingSpan.setSpan(
                ForegroundColorSpan(Color.BLACK), grayEnd,
                smsCountStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            charCountView.text = remainingSpan
        } else if (count == 1600) {
            ViewTintUtils.setTextColor(charCountView, ContextCompat.getColor(application, R.color.red))
            charCountView.text = smsCountStr
        }
        // A count above 1600 sets no text and shows the view with what it held before; the 1600
        // length filter set for SMS conversations keeps input from going past that.
        ViewUtils.show(charCountView)
    }

    /**
     * Retrieves the conversation passed in the intent and observes the view model.
     */
    private fun setupViewModel() {
        val intent = intent
        // A full conversation in the intent is handed over as is; otherwise the view model is
        // started from the other id, server name and group flag, with empty strings and false as
        // defaults.
        if (intent.getSerializableExtra("conversation_detail") != null) {
            viewModel.setConversation(intent.getSerializableExtra("conversation_detail") as ConversationDetails)
        } else {
            viewModel.initViewModel(
                getIntent().getStringExtra("other_id") ?: "",
                getIntent().getStringExtra("serverName") ?: "",
                getIntent().getBooleanExtra("isMUC", false)
            )
        }

        val viewModel = viewModel
        val activity = this@MessageListActivity
        // distinctUntilChanged lets an emission equal to the previous one through no more than
        // once, so the heading and presence are not redrawn for unchanged details.
        Transformations.distinctUntilChanged(viewModel.conversationDetails).observe(activity) { details: ConversationDetails? ->
            details?.let {
                Logger.debug("Conversation loaded with detail $it")
                val displayName: String? = it.user?.getName(activity)
                val windowHeading: TextView =
                    activity.findViewById(R.id.windowHeading)
                windowHeading.text =
                    if (it.conversation?.isGroup == true) it.group?.name else AppSettings.formatDisplayName(
                        displayName ?: ""
                    )
                viewModel.setTargetId(it.user?.id)
                activity.updateCautionLayout()

                val type: String

                // SMS conversations change the hint, hide voice recording and limit input to 1600
                // characters.
                if (activity.viewModel.isSmsConversation()) {
                    activity.textInput.hint = activity.getString(R.string.new_sms_message)
                    ViewUtils.hide(activity.binding.sendLayout.flRecordAudio)
                    val lengthFilter = InputFilter.LengthFilter(1600)
                    // The filters array is replaced as a whole, so any filter set on the input
                    // before is dropped.
                    activity.textInput.filters = arrayOf<InputFilter>(lengthFilter)
                    val id: String? = it.user?.id
                    val username: String? = if (id != null) AppSettings.formatPhoneNumber(AppSettings.fromSmsKey(id)) else null
                    // The formatted phone number is shown under the name only when it differs from
                    // the display name; a contact whose name is its number shows no extra line.
                    if (displayName != username && it.user?.id != null) {

                        val lastActivityTextView: TextView =
                            activity.findViewById(R.id.tvLastActivity)
                        lastActivityTextView.visibility = View.VISIBLE
                        lastActivityTextView.text = username
                    }
                    type = "SMS"
                } else {
                    type = "IM"
                }

                // The type label is "SMS" or "IM" and is the same view shown over the list while
                // scrolling.
                activity.mTvNumberType.text = type

                // Draws presence once from the map's current value when details arrive; later map
                // changes come through the presenceMap observer below.
                if (AppSettings.isPresenceEnabled(activity)) {

                    val presenceHelper = PresenceHelper.getInstance(activity)
                    val presenceMap = presenceHelper.presenceMap.value
                    if (it.conversation?.isGroup == true) {
                        activity.updateGroupPresence(it.group?.uid, presenceMap)
                    } else {
                        activity.updateUserPresence(it.user?.id, presenceMap)
                    }
                }
            }

        }

        // A non-empty list is submitted to the adapter. A null or empty one is not, so the adapter
        // keeps its previous list, but changeData and onMessagesLoaded still run for every
        // emission.
        viewModel.messageList.observe(activity) { list: List<MessageDetails>? ->
            if (!list.isNullOrEmpty()) {
                Logger.debug("messages data change; size: " + list.size)
                var messages: List<MessageDetails> = list
                // Example: with SMS not licensed, a list of five messages of which two are SMS is
                // submitted as the other three, in their original order.
                if (!AppSettings.isSmsLicensed(activity.baseContext)) {
                    // Remove all SMS messages when SMS is not enabled for this account
                    val mutableMessages = arrayListOf<MessageDetails>()
                    list.forEach {
                        if (!it.message.isSms) { // add to list all messages except sms.
                            mutableMessages.add(it)
                        }
                    }
                    messages = mutableMessages
                }
                activity.mAdapter.submitList(messages)
            }
            viewModel.changeData()
            activity.onMessagesLoaded()
        }
        viewModel.messageStatusesLive.observe(activity) { roomUpdateDetails: List<MsgStatus>? ->
            Logger.debug(roomUpdateDetails.toString())
            Logger.debug("position = " + activity.viewModel.selectedPosition)
            // Only the first status is applied, at the position the view model selected; payload
            // kind 3 redraws that row in place.
            if (roomUpdateDetails!!.isNotEmpty()) {
                activity.mAdapter.notifyItemChanged(
                    activity.viewModel.selectedPosition,
                    NotifyItemObject(
                        3,
                        roomUpdateDetails[0]
                    )
                )
                // When the status belongs to the last message, the list is scrolled to the bottom
                // so the updated row stays in view.
                if (activity.viewModel.isLastPositionSelected())
                    activity.scrollToBottom()

            }
        }
        // Presence observation is set up only if presence was enabled when the screen was created.
        if (AppSettings.isPresenceEnabled(this)) {

            val presenceHelper = PresenceHelper.getInstance(activity)

            presenceHelper.presenceMap.observe(this) { presenceMap: HashMap<String, JSONObject>? ->
                val otherId = activity.viewModel.getOtherId()
                // Groups look up the uid from the current conversation details; one-to-one chats
                // use the other id.
                if (activity.viewModel.isGroup) {
                    val details: ConversationDetails? = activity.viewModel.getConversationDetailsValue()
                    activity.updateGroupPresence(details?.group?.uid, presenceMap) // group presence
                } else activity.updateUserPresence(otherId, presenceMap) // user presence
            }
        }
        // Display last activity
        viewModel.lastActivityTextLive.observe(activity) { lastActivity: String? ->
            Logger.debug("LastActivity: $lastActivity")
            // A null or empty value leaves the last text in place instead of clearing it.
            if (!lastActivity.isNullOrEmpty()) {
                val lastactivityTextView = activity.findViewById<TextView>(R.id.tvLastActivity)
                lastactivityTextView.text = lastActivity
            }
        }

        // Shows or hides the line below the name, the same view that holds the last activity or
        // the SMS phone number.
        viewModel.isOnline.observe(activity) { showStatus: Boolean ->
            val lastActivityTextView: TextView =
                activity.findViewById(R.id.tvLastActivity)
            lastActivityTextView.visibility =
                if (showStatus) View.VISIBLE else View.GONE
        }

        // Each download error message is shown as a short toast.
        viewModel.downloadErrorLive.observe(
            this, EventObserver { message: String ->
                val toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT)
                toast.show()
                toast.show()
            })

        // The group observers are registered only if the view model reports a group at setup time;
        // a conversation that is not a group never gets them.
        if (activity.viewModel.isGroup) {
            // Membership decides both whether the send bar is shown and whether the call icon may
            // be shown.
            viewModel.isMemberLive.observe(activity) { canSend: Boolean? ->
                activity.setSendLayoutVisible(canSend!!)
                activity.setCallVisible(canSend)
            }

            viewModel.groupLiveData.observe(activity) { group ->
                if (group != null) {
                    val windowHeading: TextView =
                        activity.findViewById(R.id.windowHeading)
                    windowHeading.text = group.name
                }
            }

            // A participant with a non-empty server name hides the call icon and blocks calls
            // through hasCrossSiteMembers.
            viewModel.groupParticipants.observe(activity) { participants ->
                for (user in participants!!) {
                    if (user.user.serverName.length > 0) {
                        activity.hasCrossSiteMembers = true
                        activity.setCallVisible(false)
                    }
                }
            }
            // The member list is shown only while the mention search has results; an empty result
            // hides it.
            viewModel.filteredParticipants.observe(activity) { results ->
                if (results.isEmpty()) activity.groupMemberListFragmentContainer.visibility = View.GONE
                else activity.groupMemberListFragmentContainer.visibility = View.VISIBLE
            }

        }
    }

    fun scrollToBottom() {
        val view = recyclerView
        // Posted to run after the pending layout pass, so the position read then includes items
        // submitted just before.
        view.post {
            Logger.debug("scrollToPosition: bottomPosition: " + viewModel.getLastPosition())
            view.scrollToPosition(viewModel.getLastPosition())
        }
    }

    private fun setupReplyChips() {
        // Returns before mReplyChipGroupView and mChipParentView are assigned, so every other use
        // of them checks isDefaultReplyEnabled first.
        if (!DeviceUtils.isDefaultReplyEnabled(this)) return
        val chipGroup: ChipGroup = findViewById(R.id.chip_group)
        mChipParentView = findViewById(R.id.hs_default_reply_layout)
        setReplyChipsVisible(true)
        mReplyChipGroupView = ReplyChipGroup(this, chipGroup, object : ReplyChipListener {
            override fun onReplySelected(text: String) {
                // Picking a chip sends its text at once, with the current reply target, and clears
                // the check so the same chip can be picked again.
                this@MessageListActivity.sendMessage(text)
                chipGroup.clearCheck()
            }

            override fun onEditReplies() {
                // The editor opens only when getEditReplyActivityClass returns a class, which
                // needs default replies to be enabled.
                if (this@MessageListActivity.getEditReplyActivityClass() != null) {
                    val intent = Intent(
                        this@MessageListActivity,
                        this@MessageListActivity.getEditReplyActivityClass()
                    )

                    this@MessageListActivity.startActivity(intent)
                }
                chipGroup.clearCheck()
            }
        })
    }

    /**
     * This will toggle visibility of chip views.
     */
    private fun setReplyChipsVisible(visibility: Boolean) {
        if (DeviceUtils.isDefaultReplyEnabled(this)) {
            mChipParentView.visibility =
                if (visibility) View.VISIBLE else View.GONE
        }
    }

    /**
     * Sets up the linear layout manager and adapter instance.
     */
    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.listMessages)
        // The adapter gets the group flag as it stands at construction time, before setupViewModel
        // has given the view model its conversation.
        val messageListAdapter = MessageAdapter(
            this,
            viewModel.isGroup, viewModel
        )
        messageListAdapter.setListener(this)
        messageListAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                Logger.info("onItemRangeInserted")
                Logger.debug("positionStart: $positionStart, itemCount: $itemCount")
                Logger.debug("data size: " + viewModel.getMessageCount())
                Logger.debug("getBottomPosition: " + viewModel.getLastPosition())
                // Position 0 receives either the first full list or older history put in front of
                // it. Only the first such insert scrolls to the bottom, so loading older messages
                // keeps the rows the user is looking at.
                if (positionStart == 0) {
                    if (isFirstLoad) {
                        scrollToBottom()
                        isFirstLoad = false
                    }
                } else {
                    // Example: with 20 rows a new message is inserted at 20, and the list follows
                    // it unless the user has scrolled up.
                    if (!isScrolledUp) {
                        scrollToBottom()
                    }

                }
            }
        })
        mAdapter = messageListAdapter
        mLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.adapter = mAdapter
        recyclerView.layoutManager = mLayoutManager
        // With no item animator, payload updates such as progress or status change the row in
        // place without animation.
        recyclerView.itemAnimator = null
        // loadMoreMessages removes this listener while a page loads and adds it back only if more
        // can be fetched.
        recyclerView.addOnScrollListener(scrollListener)
    }

    /**
     * Sets up the toolbar and its subtitle.
     */
    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.tb_chat_list)
        // A zero toolbar color falls back to the dark action bar color.
        toolbar.background =
            ContextCompat.getDrawable(this, if (getToolbarColor() == 0) R.color.action_bar_holo_dark_theme else getToolbarColor())
        setSupportActionBar(toolbar)
        this.toolbar = toolbar
        val tvSubtitle: TextView = findViewById(R.id.tvSubtitle)
        // The subtitle naming the server is shown only when the view model reports a valid server.
        tvSubtitle.visibility =
            if (viewModel.isServerValid()) View.VISIBLE else View.GONE
        tvSubtitle.text =
            getString(R.string.on_server, viewModel.getServerNameValue())
    }

    /**
     * Forwards a pending message or sends the files shared to this conversation.
     */
    fun handleSharedContent() {
        val forwardId = forwardMessageId
        // A pending forward takes precedence: it is sent once, its extra is removed and the method
        // returns, so files shared in the same intent are left for a later call.
        if (forwardId != null && forwardId.isNotEmpty()) {
            intent
                .removeExtra(
                    "com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID"
                )
            forwardMessageId?.let {
                viewModel.forwardMsg(it)
                forwardMessageId = null
            }
            return
        }
        // The extra is removed right after reading it, so a later onResume does not send the same
        // files again.
        filesToBeShared = intent.getStringArrayListExtra("filesToBeShared")
        intent.removeExtra("filesToBeShared")
        if (!filesToBeShared.isNullOrEmpty()) {
            filesToBeShared?.let {
                for (path in it) {
                    // Each shared path is sent as its own file message with true as the second
                    // argument and no reply target.
                    viewModel.sendFile(path, true)
                }
            }
            filesToBeShared = null
        }

    }

    private fun showTopMessageInfo(show: Boolean) {
        if (show) {
            ViewUtils.show(mTopMessageTime)
            ViewUtils.show(mTvNumberType)
        } else {
            ViewUtils.hide(mTopMessageTime)
            ViewUtils.hide(mTvNumberType)
        }
    }

    /**
     * Only group members may place a call in a group conversation.
     */
    fun isCallAllowed(): Boolean {
        // Conversations that are not groups always allow calls.
        if (viewModel.isGroup) {
            return viewModel.isMemberValue()
        }
        return true
    }

    fun onMessagesLoaded() {
        // Runs after every messageList emission, so launchedFromSearch repeats the search load
        // each time.
        if (launchedFromSearch) loadSearchedMessage()
        // When the view model reports an empty state, the initial load is switched off and one
        // page of older history is requested.
        if (viewModel.shouldShowEmptyState()) {
            viewModel.disableInitialLoad()
            loadMoreMessages()
        }
        // The unread count is reset each time messages load while this screen is showing.
        viewModel.resetUnreadCount()
        // A new layout listener is added on each call.
        recyclerView.addOnLayoutChangeListener { _, _, _, _, bottom, _,
                                                 _, _, oldBottom ->
            // Keep the latest message visible when the list shrinks, e.g. when the keyboard opens
            if (bottom < oldBottom && !isScrolledUp) {
                scrollToBottom()
            }
        }
    }

    fun loadSearchedMessage() {
        Logger.debug("Search message position: " + viewModel.getDisplayMessageDetails())
        // The searched message's id is kept and the list is loaded up to its date, so the message
        // is in the list; this method does not scroll to it.
        val details: MessageDetails? = viewModel.getDisplayMessageDetails()
        if (details != null) {
            searchedMessageId = details.message.messageId
            viewModel.loadMessagesUpTo(details.message.dateTime)
        }
    }

    private fun updateUserPresence(id: String?, presenceMap: HashMap<String, JSONObject>?) {
        if (id != null && presenceMap != null) {

            // Nothing happens unless both arguments are non-null and the map holds an entry for
            // the id.
            if (presenceMap.containsKey(id)) {
                // A missing state reads as 1 and a missing status as an empty string.
                val state: Int? = presenceMap[id]?.optInt("state", 1)
                val status: String? = presenceMap[id]?.optString("status", "")
                val presencePojo = PresenceStatusUpdate(state!!, status!!)
                if (currentPresence != null) {
                    // Example: if state 2 with status "busy" is already shown and the same pair
                    // arrives again, the method returns without touching the view.
                    if (presencePojo == currentPresence) return
                    Logger.debug("updating Presence : %s", presencePojo)
                }

                currentPresence = presencePojo
                val presenceView: PresenceView = findViewById(R.id.user_presence)
                presenceView.visibility = View.VISIBLE
                currentPresence?.let {
                    presenceView.setStatus(it.state, it.status, true, false)
                }
            }
        }
    }


    override fun onShareMessage(bean: MessageDetails) {
        // The view model builds the share using this screen's file provider authority.
        viewModel.shareMessage(this, bean, getFileProviderAuthority())
    }


    override fun onDeleteMessage(messageId: String) {
        viewModel.deleteMsgById(messageId)
    }


    override fun onForwardMessage(msgId: String) {
        // Opens the share target activity returned by getShareToActivityClass for the chosen
        // message.
        viewModel.startForwardActivity(this, msgId, getShareToActivityClass())
    }

    override fun onCopyMessage(content: String) {
        val clipboard: ClipboardManager =
            getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Copied as plain text without a label.
        val clip: ClipData = ClipData.newPlainText(null, content)
        clipboard.setPrimaryClip(clip)
    }

    override fun onCancel(id: String) {
        viewModel.cancelUpload(id)
    }


    override fun onReplyClick(replyId: String) {
        scrollToMessage(replyId)
    }

    override fun onReplyPreviewClicked(replyId: String) {
        scrollToMessage(replyId)
    }

    override fun onSaveAttachment(messageDetails: MessageDetails) {
        // Below API level 29 saving needs a permission through the validator; the save runs only
        // after a grant and a denial does nothing. From API 29 it saves at once.
        if (Build.VERSION.SDK_INT < 29) {
            mPermissionsValidator.requestPermission(7, object : TransferTabListener.TransferTabCallback {
                override fun onPermissionDenied() {
                }

                override fun onPermissionGranted() {
                    saveAttachment(messageDetails)
                }
            })
            return
        }
        saveAttachment(messageDetails)
    }

    private fun saveAttachment(details: MessageDetails) {
        val attachment = details.attachment
        if (attachment != null) {
            // Incoming and outgoing messages keep their attachment files in different places,
            // chosen by the incoming flag.
            val file = attachment.getFile(details.message.isIncoming)
            try {
                // The file is scanned and the toast shown only when saving reports success; an
                // IOException is printed without telling the user.
                if (ImageFileDirectory.saveToPublicDirectory(
                        this, file, attachment.fileType, file.name, attachment.isImage,
                        attachment.isVideo
                    )
                ) {
                    ImageFileDirectory.scanFile(this, file)
                    Toast.makeText(this, "File saved.", Toast.LENGTH_SHORT).show()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }


    private fun refreshReplyChips() {
        // Reply chips are refreshed on every onResume, after editing replies in the editor screen
        // for example.
        if (DeviceUtils.isDefaultReplyEnabled(this)) mReplyChipGroupView.refresh()
    }

    /**
     * This act as the initial point for message send process.
     */
    private fun onSendClicked() {
        val inputString = getInputText()
        // Whitespace-only input is ignored; other text is sent untrimmed.
        if (inputString.isBlank()) {
            return
        }
        sendMessage(inputString)
    }

    /**
     * Returns the text typed in the input.
     */
    private fun getInputText(): String {
        return textInput.text.toString()
    }

    private fun sendMessage(str: String) {
        // The current reply target goes with the text, together with the current user's uid.
        viewModel.onSendTextMessage(str, replyMessageId, Messaging.getCurrentUser(this).uid)
        // Clearing the input also makes the text watcher store an empty draft and bring the record
        // button back.
        textInput.setText(null)
        clearReply()
    }


    /**
     * Single function to handle user input to attach file from different sources.
     */
    private fun showAttachmentOptions() {
        val stringArray: Array<String> = resources.getStringArray(R.array.attachment_options)
        // SMS conversations drop the first option and the last two. Example: with six options,
        // copyOfRange(1, 4) keeps items 1 to 3; AttachmentOptionsListener adds 1 to the tapped
        // index to map it back.
        val optionsArray: Array<String> =
            if (viewModel.isSmsConversation()) stringArray.copyOfRange(
                1,
                stringArray.size - 2
            )
            else stringArray

        AppSettings.createAlertDialogBuilder(this).setItems(optionsArray as Array<CharSequence>, AttachmentOptionsListener())
            .create().show()
    }

    /**
     * Opens a chooser to pick a file.
     */
    private fun chooseFile() {
        val chooser: Intent = Intent.createChooser(FileChooser.createIntent(), "Select a file")
        // The chooser result comes back under request code 1234 and is sent as a file in
        // onActivityResult.
        startActivityWithPermissions(chooser, 1234)
    }

    /**
     * Start the process to start PhotoPicker activity.
     */
    private fun choosePhoto() {
        val receiver: String = viewModel.getChatName()

        val themeColor: Int = getThemeColor()
        val statusBarColor: Int = getStatusBarColorRes()
        val intent: Intent = Intent(this, NativePhotoPickerActivity::class.java)
        intent.putExtra("receiver", receiver)
        intent.putExtra("theme.color", themeColor)
        intent.putExtra("status.bar.color", statusBarColor)
        intent.putExtra("com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE", getFileProviderAuthority())
        // Request code 4 makes onActivityResult pass the result to sendImagesFromIntent.
        startActivityWithPermissions(intent, 4)
        Logger.error("PhotoPicker clicked")
    }


    private fun startActivityWithPermissions(intent: Intent, requestCode: Int) {
        // The storage check comes first; the activity is started only after the validator reports
        // a grant, and a denial drops the request without a message.
        PermissionHelper.checkStorage(this) {
            // Codes 4, 5 and 1234 (photo picker, camera, file chooser) ask the validator with 0;
            // any other code, such as 2 from recordVideo, asks with 2.
            if (requestCode != 4 && requestCode != 5 && requestCode != 1234) {
                mPermissionsValidator.requestPermission(2, object : TransferTabListener.TransferTabCallback {
                    override fun onPermissionDenied() {
                    }

                    override fun onPermissionGranted() {
                        this@MessageListActivity.startActivityForResult(intent, requestCode)
                    }
                })
            } else {
                mPermissionsValidator.requestPermission(0, object : TransferTabListener.TransferTabCallback {
                    override fun onPermissionDenied() {
                    }

                    override fun onPermissionGranted() {
                        this@MessageListActivity.startActivityForResult(intent, requestCode)
                    }
                })
            }
        }
    }


    /**
     * Starts the camera activity to take a photo.
     */
    fun takePhoto() {
        // Zero colors fall back to the dark action bar color before being passed to the camera
        // screen.
        val ACTION_BAR_COLOR: Int = if (getThemeColor() == 0) R.color.action_bar_holo_dark_theme
        else getThemeColor()
        val STATUS_BAR_COLOR: Int = if (getStatusBarColorRes() == 0) R.color.action_bar_holo_dark_theme
        else getStatusBarColorRes()

        val intent: Intent = Intent(this, CameraActivity::class.java)
        intent.putExtra("receiver", viewModel.getChatName())
        intent.putExtra("theme.color", ACTION_BAR_COLOR)
        intent.putExtra("status.bar.color", STATUS_BAR_COLOR)
        intent.putExtra("com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE", getFileProviderAuthority())
        // Request code 5 shares the image result handling of code 4 in onActivityResult.
        startActivityWithPermissions(intent, 5)
    }

    /**
     * Trigger intent to take a video via Camera app.
     */
    fun recordVideo() {
        val takeVideoIntent: Intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        // Quality 0 asks the capturing camera app for low quality video.
        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)

        // Starts only if some app can handle video capture; otherwise only a log line is written.
        if (takeVideoIntent.resolveActivity(packageManager) != null) {
            startActivityWithPermissions(
                takeVideoIntent,
                2
            )
            return
        }
        Logger.debug("Not resolved " + "MediaStore.ACTION_VIDEO_CAPTURE")
    }


    fun loadMoreMessages() {
        setLoadingIndicator(true)
        Logger.debug("loadMoreMessages")
        // The scroll listener is removed while a page loads, so reaching the top again cannot
        // start another load on top of this one.
        recyclerView.removeOnScrollListener(scrollListener)
        viewModel.loadMoreMessages(object : MessageListViewModel.LoadCallback {
            override fun onComplete(isFetchable: Boolean) {
                Logger.debug("isFetchable: $isFetchable")
                // The listener comes back only if more history can be fetched; otherwise scrolling
                // to the top no longer loads anything.
                if (isFetchable) {
                    recyclerView.addOnScrollListener(scrollListener)
                } else {
                    recyclerView.removeOnScrollListener(scrollListener)
                }
                setLoadingIndicator(false)
            }
        })
    }


    private fun setupTextInputListener() {
        val activity = this
        textInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Not necessary
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // An empty input hides send and the counter, brings back recording except in SMS,
                // saves an empty draft and closes the member list.
                if (s.isNullOrEmpty()) {
                    ViewUtils.hide(flSend)
                    ViewUtils.hide(mTvCharCount)
                    if (!viewModel.isSmsConversation()) ViewUtils.show(binding.sendLayout.flRecordAudio)
                    activity.updateDraft("")
                    activity.groupMemberListFragmentContainer.visibility = View.GONE
                } else {
                    ViewUtils.show(flSend)
                    ViewUtils.hide(binding.sendLayout.flRecordAudio)
                    if (viewModel.isSmsConversation()) activity.updateCharCount(s.length)

                    // The draft is saved on every change of non-empty text.
                    activity.updateDraft(s.toString())

                    // Show the member list when '@' is typed in a group chat
                    if (viewModel.isGroup && activity.isMentionEnabled) {
                        Logger.debug("before: $before, count: $count, s: $s")
                        // Opens the member list with an empty search when one character is added
                        // and the text now ends with '@', unless this change comes from a restored
                        // draft. Example: typing "Hi @" opens it.
                        if (before == 0 && count == 1 && s[s.lastIndex] == '@'
                            && !activity.isDraftRestored
                        ) {

                            activity.groupMemberListFragmentContainer.visibility = View.VISIBLE
                            viewModel.setSearchKeyword("")
                        } else if (s[0] != '@' && activity.groupMemberListFragmentContainer.visibility == View.VISIBLE) {

                            activity.groupMemberListFragmentContainer.visibility = View.GONE
                        } else if (s[0] == '@') {
                            val searchString = if (s.length > 1) s.subSequence(
                                1,
                                s.lastIndex + 1
                            ).toString()
                            else ""
                            viewModel.setSearchKeyword(searchString)
                        }
                        // Hide the member list once a member has been picked

                        if (activity.isMentionInserted) {
                            activity.isMentionInserted = false
                            activity.groupMemberListFragmentContainer.visibility = View.GONE
                            val memberName = if (s.length > 1) s.toString().substringAfter("@")
                            else ""

                            Logger.debug("memberName: $memberName")
                            viewModel.setSearchKeyword(memberName)
                        }
                    }
                    // Only the first non-empty change after a restore is exempt from opening the
                    // mention list.
                    if (activity.isDraftRestored) activity.isDraftRestored = !activity.isDraftRestored
                }
            }

            override fun afterTextChanged(s: Editable?) {
                // Not necessary
            }
        })
    }

    private fun displayLastActivity() {
        // Only one-to-one chats have a last activity line; it is loaded on the IO dispatcher and
        // arrives through lastActivityTextLive.
        if (!viewModel.isGroup) {
            lifecycleScope.launch(Dispatchers.IO) {
                viewModel.displayLastActivity()
            }
        }
    }

    fun insertMention(name: String) {
        isMentionInserted = true
        val builder = StringBuilder()
        // The last draft character, the typed '@', is dropped and " @name " is appended. Example:
        // draft "Hi @" and name "Ann" give "Hi  @Ann ".
        textInput.setText(
            builder.append(currentDraft?.dropLast(1)).append(" @").append(name).append(' ').toString()
        )
    }

    /**
     * Restores the saved draft and the message being replied to.
     */
    fun restoreDraft() {
        // An empty draft leaves isDraftRestored unchanged.
        val draft: String = viewModel.getDraft()
        if (draft != "") isDraftRestored = true
        textInput.setText(draft)
        // A null reply message from the view model leaves the reply preview as it is.
        onReplyMessage(viewModel.getReplyMessage())
    }

    /**
     * Shows the reply preview for the given message.
     */
    override fun onReplyMessage(details: MessageDetails?) {
        // A new preview is built on every call, and the reply id is saved so it can be restored
        // later.
        details?.let {
            replyMessageId = it.message.messageId
            rlReplyRoot.visibility = View.VISIBLE
            val preview = ReplyPreview(this, it, viewModel.isGroup, viewModel.getOtherId())
            preview.show()
            preview.setListener(this)
            replyPreview = preview
            updateReplyDraft(replyMessageId)
        }
    }

    /**
     * Saves the id of the message being replied to for this conversation.
     */
    private fun updateReplyDraft(replyId: String) {
        // The reply target is saved per other id and server name; an empty id clears it.
        Messaging.saveReplyDraft(
            this,
            viewModel.getOtherId(), viewModel.getServerNameValue(), replyId
        )
    }

    /**
     * Saves the unsent text as draft for this conversation.
     */
    private fun updateDraft(draft: String) {
        currentDraft = draft
        Logger.debug("updated draft: $draft ")
        val id: String = viewModel.getOtherId()
        Messaging.saveDraft(
            this,
            id,
            viewModel.getServerNameValue(), draft
        )
        // Posts the conversation id so observers of DraftLiveData learn which conversation's draft
        // changed; postValue may be called from any thread.
        DraftLiveData.holderInstance().postValue(id)
    }

    /**
     * Updates the upload/download progress of an attachment.
     *
     * @param msgId id of the message to be updated
     */
    fun updateAttachmentProgress(msgId: String) {
        // The progress is looked up again in Messaging's in-progress map; with no entry for the
        // id, no row is updated.
        val position: Int = viewModel.findMessagePosition(msgId)
        Logger.error("position: $position")
        val progress: Int? = Messaging.getInstance().attachmentMsgIdsInProgress[msgId]
        if (progress != null) {
            // Payload kind 1 carries the progress value to the adapter for that single row.
            mAdapter.notifyItemChanged(
                position,
                NotifyItemObject(
                    1,
                    progress
                )
            )
        }
    }

    override fun onEmojiconClicked(emojicon: Emojicon?) {
        EmojiconsFragment.input(textInput, emojicon)
    }

    override fun onEmojiconBackspaceClicked(v: View?) {
        EmojiconsFragment.backspace(textInput)
    }


    fun scrollToMessage(replyId: String) {
        // An empty id or a message not in the list (position -1) leaves the list where it is;
        // otherwise it jumps without animation.
        if (replyId.isEmpty()) return
        val position: Int = viewModel.findMessagePosition(replyId)

        if (position != -1) {
            Logger.debug("scrollToPosition: $position")
            recyclerView.scrollToPosition(position)
        }
    }

    override fun onAudioRecorded(path: String?) {
        // A recorded clip is sent with false as the second argument and the current reply target,
        // and the reply is then cleared.
        viewModel.sendFile(path, false, replyMessageId)
        clearReply()
    }

    override fun onRecordingStopped() {
        val llAttachmentView = binding.sendLayout.ivAttachment
        // Brings back the attachment icon and text input hidden while recording, and puts the
        // focus back into the input.
        ViewUtils.show(llAttachmentView)

        ViewUtils.show(textInput)
        textInput.requestFocus()
    }

    override fun onReplyCancelled() {
        clearReply()
    }

    fun onReplyAttachmentClicked(position: Int) {
        onFileClick(position)
    }

    override fun onLocationClick(position: Int) {
        viewModel.openLocation(
            this,
            position
        )
    }

    override fun onPermissionRequired(position: Int) {
        // The adapter's value is passed straight through as the request code, with no callback, so
        // nothing runs here after a grant.
        mPermissionsValidator.requestPermission(position, null)
    }

    override fun onFileClick(position: Int) {
        viewModel.openAttachment(
            this, position,
            getFileProviderAuthority()
        )
    }

    override fun onDownloadClick(position: Int) {
        viewModel.downloadFile(position, this)
    }

    override fun onAudioClick(position: Int) {
        // Payload kind 2 carries the inverse of the paused flag for the row that changed.
        viewModel.playAudio(position) { itemPosition, paused ->
            mAdapter.notifyItemChanged(itemPosition, NotifyItemObject(2, !paused))
        }
    }

    override fun onRecordingStarted() {
        val llAttachmentView = binding.sendLayout.ivAttachment
        // The attachment icon and text input stay hidden for as long as the recording runs.
        ViewUtils.hide(llAttachmentView)

        ViewUtils.hide(textInput)
    }

    inner class AttachmentOptionsListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface?, which: Int) {
            // Undoes the removal of the first option for SMS. Example: in an SMS chat tapping the
            // first listed item (index 0) becomes item 1 and opens the photo picker.
            val item: Int = which + (if (viewModel.isSmsConversation()) 1 else 0)

            when (item) {
                0 -> {
                    chooseFile()
                }
                1 -> {
                    choosePhoto()
                }
                2 -> {
                    takePhoto()
                }
                3 -> {
                    recordVideo()
                }
                4 -> {
                    viewModel.openShareLocation(this@MessageListActivity, null, null, false)
                }
            }
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Files from the chooser (1234) and recorded videos (2) are turned into a path and
            // sent with the reply target; the second argument is true for both codes.
            2, 1234 -> {
                if (resultCode == RESULT_OK) {
                    val path: String? = ImageFileDirectory.getPath(this, data?.data)
                    viewModel.sendFile(
                        path, requestCode == 1234 || requestCode == 2,
                        replyMessageId
                    )
                }
            }
            101 -> {
                // The info screens are started with request code 101; a result code of 1234 from
                // them closes this chat as well.
                if (resultCode == 1234) {
                    finish()
                }
            }
            2018 -> {
                if (resultCode == RESULT_OK) {
                    // The first two entries of the location result are passed to
                    // LocationPacketExtension, so the list needs at least two entries.
                    val locationResult: ArrayList<String>? = data!!.getStringArrayListExtra("share_location_result")
                    if (locationResult != null) {
                        viewModel.shareLocation(
                            this, LocationPacketExtension(locationResult[0], locationResult[1], "0"), "",
                            replyMessageId
                        )
                    }
                }
            }
            4, 5 -> {
                if (resultCode == RESULT_OK) {
                    // Photo picker (4) and camera (5) results are both sent through
                    // sendImagesFromIntent.
                    viewModel.sendImagesFromIntent(replyMessageId, data)
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
        // Any successful result clears the reply, also for request codes handled by super.
        if (resultCode == RESULT_OK) {
            clearReply()
        }
    }

    override fun onBackPressed() {
        // The emoji presenter handles back first; the activity goes back only when the presenter
        // does not use the press.
        if (!keyBoardView.handleBackPressed()) {
            super.onBackPressed()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.flSend -> {
                onSendClicked()
            }
            R.id.flAttachment -> {
                showAttachmentOptions()
            }
        }
    }

    private fun setLoadingIndicator(isActive: Boolean) {
        // Runs on the main dispatcher so it can be called from the load callback on any thread.
        lifecycleScope.launch(Dispatchers.Main) {
            mSwipeRefreshLayoutMessages.isRefreshing = isActive
            Logger.error("isRefreshing: " + mSwipeRefreshLayoutMessages.isRefreshing)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (menu != null) {
            // The menu is kept so setCallVisible can change the call icon later; before this runs,
            // setCallVisible does nothing.
            mMenu = menu
        }
        menuInflater.inflate(R.menu.menu_toolbar_chat, menu)
        // Video calls are offered only in one-to-one, non-SMS chats on the local server (empty
        // server name) and outside compact mode.
        menu?.findItem(R.id.actionVideoCall)?.isVisible =
            !DeviceUtils.isCompactMode() && !viewModel.isGroup && viewModel.getServerNameValue().isEmpty() && !viewModel.isSmsConversation()
        menu?.findItem(R.id.actionCall)?.isVisible =
            canCall()
        // Info is offered for the local server, for servers DomainManager knows, and for every
        // group.
        menu?.findItem(R.id.info)?.isVisible =
            DomainManager.isLocalServer(this, viewModel.getServerNameValue())
                    || DomainManager.containsServer(this, viewModel.getServerNameValue()) || viewModel.isGroup
        return super.onCreateOptionsMenu(menu)
    }

    fun setCallVisible(isFrsipCall: Boolean) {
        val menu = mMenu ?: return
        val audioIcon = menu.findItem(R.id.actionCall)
        if (audioIcon != null) {
            // The icon is shown only when the argument is true and IM calls are enabled on the
            // device.
            audioIcon.isVisible = isFrsipCall && DeviceUtils.isImCallEnabled()
        }
    }

    fun canCall(): Boolean {
        // Example: a group with IM calls disabled cannot call; a one-to-one chat on the local
        // server with no cross-site members can, because isCallAllowed is true outside groups.
        return (DeviceUtils.isImCallEnabled() || !viewModel.isGroup)
                && viewModel.getServerNameValue().isEmpty()
                && !hasCrossSiteMembers
                && isCallAllowed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.actionCall) {
            startCall(false /*videoCall*/)
            return true
        }
        if (id == R.id.actionVideoCall) {
            startCall(true /*videoCall*/)
            return true
        }
        if (id == R.id.info) {
            openInfo()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun startCall(isVideo: Boolean) {
        // Group calls on devices with IM calls go to a conference named "IMConference-" followed
        // by the group id.
        if (viewModel.isGroup && DeviceUtils.isImCallEnabled()) {
            val application = application as FrsipApplication
            application.startCall(
                this,
                "IMConference-" + viewModel.getOtherId(),
                viewModel.getChatName()
            )
            return
        }

        if (isVideo) {
            val application = application as FrsipApplication
            application.startCall(
                this,
                viewModel.getOtherId(), viewModel.getChatName()
            )
        } else {
            val application = application as FrsipApplication
            application.startCall(
                this,
                viewModel.getOtherId(), viewModel.getChatName()
            )
        }
    }

    override fun onImageClick(position: Int) {
        viewModel.openAttachmentActivity(
            this, position,
            getFileProviderAuthority(), getThemeColor(), getStatusBarColorRes()
        )
    }

    override fun onMessageLongClick(v: View, position: Int) {
        try {
            // With selection enabled the row's selection is toggled and redrawn with payload kind
            // 3 and no status; the options popup opens either way.
            if (DeviceUtils.isMessageSelectionEnabled(this)) viewModel.toggleSelection(
                position
            ) { itemPosition: Int ->
                mAdapter.notifyItemChanged(
                    itemPosition,
                    NotifyItemObject(
                        3,
                        null
                    )
                )
            }
            showMessagePopup(v, viewModel.getMessageAt(position))
        } catch (e: IndexOutOfBoundsException) {
            Logger.error("position: $position")
            e.printStackTrace()
        }
    }

    fun getFileProviderAuthority(): String {
        return DeviceUtils.getFileProviderAuthority()
    }

    fun isCompactMode(): Boolean {
        return DeviceUtils.isCompactMode()
    }

    private fun showMessagePopup(v: View, details: MessageDetails?) {
        // No popup for a missing message or while the activity is finishing.
        if (details != null && !isFinishing) {
            val popup: MessageOptionsDialog = MessageOptionsDialog(
                this, v, details, viewModel.isGroup,
                viewModel.isMemberValue(), this
            )
            popup.show()
        }
    }

    override fun onMessageStatusClicked(bean: MessageDetails) {
        if (viewModel.isGroup) {
            // Only groups with a known id open the status screen for the message.
            if (!viewModel.getOtherId().isNullOrEmpty()) {
                GroupStatusActivity.companion.start(
                    this, GroupStatusActivity::class.java, viewModel.getServerNameValue(), viewModel.getOtherId(),
                    bean.message.messageId
                )
            }
        }
    }

    override fun onFailedMessageClick(position: Int) {
        // A position with no message does nothing.
        viewModel.getMessageAt(position)?.let { onResendMessage(it) }
    }

    override fun onResendMessage(messageDetails: MessageDetails) {
        viewModel.resendMessage(messageDetails)
    }

    fun updateTopMessageInfo() {
        val position: Int = mLayoutManager.findFirstCompletelyVisibleItemPosition()
        Logger.debug("position: $position")
        // A position of -1, when no row is completely visible, falls back to the first message.
        val details: MessageDetails? = viewModel.getMessageAt(
            if (position <= -1) 0 else position
        )
        // A missing message or date leaves both labels empty.
        mTopMessageTime.text = details?.message?.dateTime?.let {
            AppSettings.formatTimeMedium(it.time)
        }
        mTvNumberType.text = details?.message?.let {
            MessageTypeLabel.of(it.isSms)
        }
    }

    fun updateCautionLayout() {
        // The caution text appears only when SMS is licensed and this conversation is SMS; in
        // every other case it is hidden.
        if (AppSettings.isSmsLicensed(baseContext)) {
            mCautionLayout.visibility = if (viewModel.isSmsConversation()) View.VISIBLE else View.GONE
            return
        }
        mCautionLayout.visibility = View.GONE
    }

    fun openInfo() {
        // Without loaded details neither info screen is opened, only a log line is written.
        if (viewModel.getConversationDetailsValue() == null) {
            Logger.error("ConversationDetails is null")
            return
        }
        if (viewModel.isGroup) {
            val intent = Intent(this, getGroupInfoActivityClass())
            intent.putExtra("group_id", viewModel.getOtherId())
            val roomName: String? = viewModel.getChatName()
            intent.putExtra("group_name", if (!roomName.isNullOrEmpty()) viewModel.getChatName() else "")
            intent.putExtra("server_name", viewModel.getServerNameValue())
            intent.putExtra("conversation_detail", viewModel.getConversationDetailsValue())
            // Both info screens return under code 101, which onActivityResult checks for the close
            // result.
            startActivityForResult(intent, 101)
            return
        }
        val intent = Intent(this, getOneToOneInfoActivityClass())
        intent.putExtra("conversation_detail", viewModel.getConversationDetailsValue())
        startActivityForResult(intent, 101)
    }

    fun updateGroupPresence(uid: Long?, presenceMap: HashMap<String, JSONObject>?) {
        // A null uid leaves all group presence views as they were.
        if (uid == null) {
            return
        }
        rlGroupPresence.visibility = View.VISIBLE
        groupImagePresenceView.visibility = View.VISIBLE
        Logger.error("presence Map updated : ")
        if (presenceMap != null && presenceMap.isNotEmpty()) {
            val count: Int = viewModel.getSortedUserIds(uid, presenceMap, State.AVAILABLE.state).size
            // With no available members, all four presence views are hidden.
            if (count == 0) {
                rlGroupPresence.visibility = View.GONE
                groupImagePresenceView.visibility = View.GONE
                groupState.visibility = View.GONE
                groupCount.visibility = View.GONE
                return
            }
            val images = viewModel.getSortedUserIds(uid, presenceMap, State.AVAILABLE.state)
            Logger.error("grp images : $images")
            groupImagePresenceView.setImages(images)
            groupImagePresenceView.setSize(200.0f)
            groupImagePresenceView.visibility = View.VISIBLE
            groupState.visibility = View.VISIBLE
            groupState.setImageResource(viewModel.getPresenceStatusText(uid, presenceMap))
            // Members beyond the circles the view can draw are shown as a count. Example: 7
            // available members and 4 circles show "+3"; 4 or fewer hide the count.
            val extraCount: Int = images.size - groupImagePresenceView.getCircleCount()
            if (extraCount > 0) {
                groupCount.visibility = View.VISIBLE
                groupCount.text = "+$extraCount"
                return
            }
            groupCount.visibility = View.GONE
            return
        }
        // A null or empty presence map hides the avatars and their container.
        groupImagePresenceView.visibility = View.GONE
        rlGroupPresence.visibility = View.GONE
    }

    fun setSendLayoutVisible(visible: Boolean) {
        sendLayout.visibility = if (!visible) View.GONE else View.VISIBLE
    }

    override fun getStatusBarColorRes(): Int {
        // These color getters return resource ids, not color values; callers resolve them with
        // ContextCompat or pass them on as extras.
        return R.color.colorPrimaryDark
    }

    override fun getToolbarColor(): Int {
        return R.color.colorPrimary
    }

    fun getThemeColor(): Int {
        return R.color.colorPrimary
    }

    fun getEditReplyActivityClass(): Class<out FrsipEditReplyMessageActivity>? {
        // Returns null when default replies are disabled, and the chips then open no editor.
        if (DeviceUtils.isDefaultReplyEnabled(this)) {
            return EditReplyMessageActivity::class.java
        }
        return null
    }

    fun getGroupInfoActivityClass(): Class<out GroupInfoActivity> {
        return GroupInfoActivity::class.java
    }

    fun getOneToOneInfoActivityClass(): Class<out OneToOneInfoActivity> {
        return OneToOneInfoActivity::class.java
    }

    fun getShareToActivityClass(): Class<out FrsipShareToActivity> {
        return FrsipShareToActivity::class.java
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops audio playback and resets the view model's conversation uid before every receiver
        // registered in onCreate and the EventBus subscription are removed.
        viewModel.stopAudio()
        clearSession()
        val localBroadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.unregisterReceiver(leaveRoomReceiver)
        localBroadcastManager.unregisterReceiver(progressReceiver)
        localBroadcastManager.unregisterReceiver(updateShownItemsReceiver)
        localBroadcastManager.unregisterReceiver(xmppConnectedReceiver)
        localBroadcastManager.unregisterReceiver(presenceReceiver)
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        StringBuilder().append("onMessageEvent: ")
        throw NullPointerException()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateEvent(event: UpdateEvent) {
        throw NullPointerException()
    }

    override fun onResume() {
        // Runs each time the screen returns: the view model is marked visible, notifications are
        // cancelled and the connection and last activity are refreshed.
        super.onResume()
        viewModel.markVisible()
        viewModel.cancelNotifications()
        viewModel.refreshXmppConnection()
        displayLastActivity()
        // Shared content is handled before the draft and reply preview are restored.
        handleSharedContent()
        restoreDraft()
        refreshReplyChips()
    }

    fun onScrollToBottomClicked(view: View?) {
        // Hides the button at once rather than waiting for the next scroll callback.
        mFabScrollToBottom.visibility = View.INVISIBLE
        scrollToBottom()
    }

    override fun onStop() {
        super.onStop()
        // The view model is marked invisible from a coroutine in the activity's lifecycle scope.
        lifecycleScope.launch {
            viewModel.markInvisible()
        }
    }

    private fun clearSession() {
        viewModel.resetConversationUid()
    }

    private fun clearReply() {
        // The empty reply id is also saved, so a later restoreDraft shows no reply preview.
        replyMessageId = ""
        rlReplyRoot.visibility = View.GONE
        updateReplyDraft("")
    }

    companion object
}
