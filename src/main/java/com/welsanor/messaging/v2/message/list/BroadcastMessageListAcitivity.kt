/*
 * Runs a broadcast conversation screen: a message list fed by the view model's LiveData, with a
 * composer that has send, attachment, emoji, voice-clip, reply-preview, @-mention and quick-reply
 * chip controls. Messages flow from viewModel.mutableMessages through handleMessagesChanged into
 * the adapter, and row actions come back through the MessageActionListener and
 * MessageOptionsListener callbacks, which mostly hand off to the view model. Local broadcasts
 * about attachment progress, downloads, leaving the room, reconnection and presence redraw rows,
 * refresh last activity or close the screen. Attachment picking passes a storage check, then a
 * permission request, then startActivityForResult, and onActivityResult maps each request code
 * back to a send. replyMessageId is the shared state that ties the reply preview, every send path
 * and the saved reply draft together.
 */
package com.welsanor.messaging.v2.message.list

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
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.imagechooser.activity.NativePhotoPickerActivity
import com.welsanor.imagechooser.camera.CameraActivity
import com.welsanor.messaging.R
import com.welsanor.messaging.activities.FrsipShareToActivity
import com.welsanor.messaging.activities.GroupStatusActivity
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.shortcuts.FrsipEditReplyMessageActivity
import com.welsanor.messaging.v2.activity.IMBaseActivity
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.models.DraftLiveData
import com.google.android.material.chip.ChipGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rockerhieu.emojicon.EmojiconsFragment
import com.rockerhieu.emojicon.emoji.Emojicon
import java.io.IOException
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.ThreadMode
import unnamed.ActivityMessageListBinding
import unnamed.AppSettings
import unnamed.VoiceClipRecorder
import unnamed.ContactPickerFragment
import unnamed.DeviceUtils
import com.rockerhieu.emojicon.EmojiconGridFragment
import unnamed.EmojiconsPresenter
import unnamed.FileChooser
import unnamed.ImageFileDirectory
import unnamed.Logger
import unnamed.MessageAdapter
import unnamed.MessageEvent
import unnamed.HistoryAccess
import unnamed.MessageActionListener
import unnamed.LocationPacketExtension
import unnamed.ViewModelFactoryProvider
import unnamed.MessageOptionsDialog
import unnamed.MessageOptionsListener
import unnamed.MessageTypeLabel
import unnamed.MessageViewHolder
import unnamed.NotifyItemObject
import unnamed.PermissionHelper
import unnamed.TransferTabListener
import unnamed.ReplyChipGroup
import unnamed.ReplyChipListener
import unnamed.ReplyPreview
import unnamed.ReplyPreviewListener
import unnamed.UpdateEvent
import unnamed.ViewTintUtils
import unnamed.ViewUtils
import org.greenrobot.eventbus.EventBus
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import org.greenrobot.eventbus.Subscribe

/**
 * Activity that implements the adapter, emoji, voice-recorder, reply-preview and message-option
 * callbacks itself, so every view helper built in setupViews, setupRecycler and onReplyMessage
 * reports back to this one object.
 */
class BroadcastMessageListAcitivity : IMBaseActivity(), MessageActionListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener,
    VoiceClipRecorder.Listener, View.OnClickListener, ReplyPreviewListener, MessageOptionsListener, EmojiconGridFragment.OnEmojiconClickedListener {

    companion object {}

    // VIEWS
    private lateinit var binding: ActivityMessageListBinding
    private lateinit var toolbar: Toolbar
    private lateinit var flSend: FrameLayout
    private lateinit var mSwipeRefreshLayoutMessages: SwipeRefreshLayout
    /**
     * Headless fragment that every permission request in this class goes through;
     * addPermissionsFragment reuses it by tag when the activity is recreated.
     */
    private lateinit var mPermissionsValidator: ContactPickerFragment
    private lateinit var textInput: EditText
    private lateinit var cautionTextLayout: LinearLayout
    private lateinit var sendLayout: View
    /**
     * Only initialized when default replies are enabled; onResume checks the same setting before
     * touching it.
     */
    private lateinit var mReplyChipGroupView: ReplyChipGroup
    private lateinit var emojiconsLayout: View
    private lateinit var rlReplyRoot: RelativeLayout
    /**
     * Like mReplyChipGroupView, this is assigned only in setupChipGroup, and replyChipVisibility
     * checks the same setting before using it.
     */
    private lateinit var mChipParentView: HorizontalScrollView
    private lateinit var mAdapter: MessageAdapter
    private lateinit var mFabScrollToBottom: FloatingActionButton
    private lateinit var emojiRecordPresenter: VoiceClipRecorder
    /**
     * Replaced with a new preview each time a reply is started in onReplyMessage.
     */
    private lateinit var replyPresenter: ReplyPreview
    private lateinit var mTopMessageTime: TextView
    private lateinit var mTvNumberType: TextView
    private lateinit var mTvCharCount: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var mLayoutManager: LinearLayoutManager
    /**
     * Hosts the member list for @-mentions; the text watcher shows and hides it depending on what
     * has been typed.
     */
    lateinit var groupMemberListFragmentContainer: FragmentContainerView
    private lateinit var keyBoardView: EmojiconsPresenter

    // OTHER
    val viewModel: BroadcastMessageListViewModel by viewModels { createViewModelFactory() }
    private val handler = Handler()
    /**
     * Empty means no reply is in progress; every send path passes this id, and clearReply resets
     * it.
     */
    private var replyMessageId = ""
    /**
     * When true, the next non-empty text change skips the '@' trigger and then clears the flag, so
     * it suppresses exactly one change.
     */
    var mentionPending: Boolean = false
    /**
     * Holds the last text passed to saveDraft, including the empty string once the input is
     * cleared.
     */
    private var draftText: String? = null
    /**
     * Set from the launching intent in readIntentExtras; null when that extra is absent.
     */
    private var forwardMessageId: String? = null
    /**
     * Constant switch that the text watcher checks together with broadcast mode before any mention
     * handling runs.
     */
    private val mentionsEnabled = true

    /**
     * Order matters here. binding must be inflated before setupViews reads binding.sendLayout. The
     * permission fragment must exist before any request goes through mPermissionsValidator.
     * setupViews must run before the recycler, text watcher and toolbar touch its lateinit views.
     * Every receiver registered here and the EventBus registration must be undone in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMessageListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Must come before any method that calls requestPermission, because mPermissionsValidator
        // is lateinit.
        addPermissionsFragment()
        readIntentExtras()

        setupViews()
        setupRecycler()
        setupTextWatcher()
        setupToolbar()
        observeMessages()
        setupChipGroup()

        // Local broadcasts only reach receivers inside this process; each registration below is
        // paired with an unregister in onDestroy.
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        broadcastManager.registerReceiver(attachmentUpdateReceiver, IntentFilter("attachmentUpdate"))
        broadcastManager.registerReceiver(leaveRoomReceiver, IntentFilter("com.welsanor.hkbu.broadcast.did.leave.room"))
        broadcastManager.registerReceiver(attachmentDownloadReceiver, IntentFilter("attachmentDownloadFinished"))
        broadcastManager.registerReceiver(xmppConnectedReceiver,
                IntentFilter("com.welsanor.messaging.services.FrsipMessagingService.XMPP_CONNECTED"))
        // Both presence actions go to one receiver, which refreshes last activity whichever state
        // arrives.
        val intentFilter = IntentFilter().apply {
            addAction("com.welsanor.messaging.activities.FrsipChatWindowActivity.PRESENCE_AVAILABLE")
            addAction("com.welsanor.messaging.activities.FrsipChatWindowActivity.PRESENCE_UNAVAILABLE")
        }
        broadcastManager.registerReceiver(presenceReceiver, IntentFilter(intentFilter))
        EventBus.getDefault().register(this)
    }

    /**
     * Builds the factory from the application and the intent extras; viewModels calls it only on
     * the first read of viewModel.
     */
    private fun createViewModelFactory() = ViewModelFactoryProvider.getFactory(application, intent.extras)

    /**
     * Unregisters exactly the receivers and the EventBus registration made in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Clears any message selection and releases the audio wave player before the screen goes
        // away.
        viewModel.clearConversationSelection()
        viewModel.releaseAudioWave()
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        broadcastManager.unregisterReceiver(leaveRoomReceiver)
        broadcastManager.unregisterReceiver(attachmentUpdateReceiver)
        broadcastManager.unregisterReceiver(attachmentDownloadReceiver)
        broadcastManager.unregisterReceiver(xmppConnectedReceiver)
        broadcastManager.unregisterReceiver(presenceReceiver)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Handles "attachmentUpdate": logs the current progress from the shared in-progress map, then
     * asks for that row to be redrawn; a missing id becomes an empty string and still goes through
     * the map lookup.
     */
    private val attachmentUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val messageId = intent.getStringExtra("com.welsanor.hkbu.message.id")

            Logger.info("Progress = %s", Messaging.getInstance().attachmentMsgIdsInProgress[messageId])

            updateMessageProgress(messageId ?: "")
        }
    }

    /**
     * Updates the message that has been updated with progress.
     */
    private fun updateMessageProgress(messageId: String) {
        // Looks up the row position in the view model's list, then reads the progress from the
        // process-wide map keyed by message id.
        val position = viewModel.indexOfMessage(messageId)

        Logger.info("position: $position")

        // No entry in the progress map means nothing to show, so the row is left as it is.
        val progress = Messaging.getInstance().attachmentMsgIdsInProgress[messageId] ?: return

        // Uses a payload update rather than a full rebind, so the adapter can refresh just the
        // progress part of the row.
        mAdapter.notifyItemChanged(position, NotifyItemObject(1, progress))
    }

    /**
     * Closes the screen only when the broadcast names this conversation's target and reports
     * success; a missing success flag counts as false.
     */
    private val leaveRoomReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getStringExtra("com.welsanor.hkbu.broadcast.key.room.id") == viewModel.getTargetId() &&
                    intent.getBooleanExtra("com.welsanor.hkbu.broadcast.key.success", false))
                finish()
        }
    }

    /**
     * Swaps in the downloaded file id only when both extras are present, but redraws the whole
     * list either way.
     */
    private val attachmentDownloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.debug("updateShownItemsReceiver")
            val messageId = intent.getStringExtra("com.welsanor.hkbu.message.id")
            val fileId = intent.getStringExtra("com.welsanor.hkbu.file.id")
            if (messageId != null && fileId != null)
                viewModel.replaceAttachmentId(messageId, fileId)

            mAdapter.notifyDataSetChanged() // Refresh adapter
        }
    }

    /**
     * After the messaging connection comes back, refreshes the view model's connection and the
     * last-activity display.
     */
    private val xmppConnectedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            viewModel.refreshXmppConnection()
            refreshLastActivity()
        }
    }

    /**
     * Ignores presence changes for other contacts or other servers; a missing extra is null and
     * never equals a non-null id.
     */
    private val presenceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val from = intent.getStringExtra("other_id")
            val serverName = intent.getStringExtra("serverName")

            if (from != viewModel.getTargetId() ||
                    serverName != viewModel.getSenderId()) return

            refreshLastActivity()
        }
    }

    override fun onStop() {
        super.onStop()
        // The coroutine runs on lifecycleScope, so it is cancelled if the activity is destroyed
        // before it completes.
        lifecycleScope.launch {
            viewModel.checkConversation()
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.refreshXmppConnection()
        // Same setting that setupChipGroup checks, which ensures mReplyChipGroupView was
        // initialized before refresh is called.
        if (DeviceUtils.isDefaultReplyEnabled(this)) {
            mReplyChipGroupView.refresh()
        }
    }

    /**
     * Determine when the send button should be visible
     */
    private fun setupTextWatcher() {
        // Keeps send versus record visibility, the SMS character count, the saved draft and the
        // mention member list in step with every edit.
        textInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // Empty input: hides send and the counter, shows the record button except in SMS
                // conversations, stores an empty draft and closes the member list.
                if (text.isNullOrEmpty()) {
                    ViewUtils.hide(flSend)
                    ViewUtils.hide(mTvCharCount)

                    if (!viewModel.isSmsConversation())
                        ViewUtils.show(binding.sendLayout.flRecordAudio)

                    saveDraft("")

                    groupMemberListFragmentContainer.visibility = View.GONE
                } else {
                    // Non-empty input: shows send and hides record whatever the conversation type,
                    // so recording is only reachable while the field is empty.
                    val length = text.length
                    ViewUtils.show(flSend)
                    ViewUtils.hide(binding.sendLayout.flRecordAudio)

                    if (viewModel.isSmsConversation()) {
                        updateCharCount(length)
                    }
                    saveDraft(text.toString())

                    // Mention handling runs only in broadcast mode, and only while mentionsEnabled
                    // is true.
                    if (viewModel.isBroadcastMode() && mentionsEnabled) {
                        // Triggers when a single character was just inserted (before 0, count 1),
                        // the last character is '@' and no mention is pending, so typing "hi @"
                        // also opens the list.
                        if (before == 0 && count == 1 && text[length - 1] == '@' && !mentionPending) {
                            // Time to show the member list
                            groupMemberListFragmentContainer.visibility = View.VISIBLE
                            viewModel.setSearchKeyword("")
                        } else if (text[0] != '@' && groupMemberListFragmentContainer.visibility == View.VISIBLE) {
                            // The member list is shown, but the text no longer starts with '@'
                            groupMemberListFragmentContainer.visibility = View.GONE
                        } else if (text[0] == '@') {
                            // Filters by whatever follows a leading '@': "@" gives "", and "@ann"
                            // gives "ann".
                            viewModel.setSearchKeyword(if (text.length > 1) {
                                text.subSequence(1, text.length).toString()
                            } else {
                                ""
                            })
                        }
                    }

                    if (mentionPending) mentionPending = !mentionPending
                }
            }

            override fun afterTextChanged(s: Editable?) = Unit
        })
    }

    /**
     * Show the character count for sms
     */
    private fun updateCharCount(length: Int) {
        // Below 1500 characters no counter is shown; 1500 to 1599 is shown in two colours, exactly
        // 1600 in red, and above 1600 neither branch runs, so the counter keeps its previous text
        // but stays visible.
        if (length < 1500) {
            ViewUtils.hide(mTvCharCount)
            return
        }
        val text = "$length/1600"
        when {
            length < 1600 -> {
                val str: SpannableString = SpannableString(text)
                // Worked example: length 1520 gives "1520/1600" with pos 4, so characters 0 to 4
                // are grey and 4 to 9 are black.
                val pos = length.toString().length
                str.setSpan(
                        ForegroundColorSpan(Color.GRAY),
                        0,
                        pos,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                str.setSpan(
                        ForegroundColorSpan(Color.BLACK),
                        pos,
                        text.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                mTvCharCount.text = str
            }
            length == 1600 -> {
                ViewTintUtils.tintText(
                        mTvCharCount,
                        ContextCompat.getColor(application, R.color.red)
                )
                mTvCharCount.text = text
            }
        }
        ViewUtils.show(mTvCharCount)
    }

    /**
     * Show the attachment options
     */
    private fun showAttachmentOptions() {
        // For SMS the first option and the last two are dropped; if the array had five entries,
        // copyOfRange(1, 3) would keep only entries 1 and 2.
        val options = resources.getStringArray(R.array.attachment_options)
        val ops = if (viewModel.isSmsConversation()) {
            options.copyOfRange(1, options.size - 2)
        } else {
            options
        }

        AppSettings.createAlertDialogBuilder(this@BroadcastMessageListAcitivity)
                .setItems(ops, AttachmentOptionListener())
                .create().show()
    }

    /**
     * Does nothing for a null message or when the activity is finishing, so no dialog is shown on
     * a closing window.
     */
    private fun showMessageOptions(v: View?, bean: MessageDetails?) {
        if (bean == null || isFinishing) return
        val optionsDialog = MessageOptionsDialog(this, v, bean,
                viewModel.isBroadcastMode(),
                viewModel.isGroupChat(),
                this)
        optionsDialog.show()
    }

    private inner class AttachmentOptionListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            // Shifts an SMS click back to its index in the full array, so the when block can use
            // one numbering; for example, SMS item 0 maps to 1, which is openGallery.
            val index = if (viewModel.isSmsConversation()) which + 1 else which
            when (index) {
                0 -> showChatList()
                1 -> openGallery()
                2 -> openCamera()
                3 -> openVideoCapture()
                4 -> viewModel.openLocationOnMap(this@BroadcastMessageListAcitivity, null, null, false)
            }
        }
    }

    /**
     * Wraps FileChooser's intent in a system chooser under request code 1234, which
     * onActivityResult handles as a file send.
     */
    private fun showChatList() {
        val intent = Intent.createChooser(FileChooser.createIntent(), "Select a file")
        startFileActivity(intent, 1234)
    }

    /**
     * Hands the picker the recipient name, colours and file-provider authority, and uses request
     * code 4, which onActivityResult sends as images.
     */
    private fun openGallery() {
        val recipient = viewModel.getTargetName()
        val themeColor = chatTitleColor()
        val statusBarColor = getStatusBarColorRes()
        val intent = Intent(this, NativePhotoPickerActivity::class.java)
        intent.putExtra("receiver", recipient)
        intent.putExtra("theme.color", themeColor)
        intent.putExtra("status.bar.color", statusBarColor)
        intent.putExtra("com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE",
                packageFileProvider())
        startFileActivity(intent, 4)
    }

    fun openCamera() {
        // Falls back to the dark action-bar colour when either colour resource is 0; it uses
        // request code 5, which is handled like the gallery.
        var themeColor = chatTitleColor()
        if (themeColor == 0) {
            themeColor = R.color.action_bar_holo_dark_theme
        }
        var statusBarColor = getStatusBarColorRes()
        if (statusBarColor == 0) {
            statusBarColor = R.color.action_bar_holo_dark_theme
        }
        val intent = Intent(this, CameraActivity::class.java)
        intent.putExtra("receiver", viewModel.getTargetName())
        intent.putExtra("theme.color", themeColor)
        intent.putExtra("status.bar.color", statusBarColor)
        intent.putExtra("com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE",
                packageFileProvider())
        startFileActivity(intent, 5)
    }

    /**
     * Launch the video camera so the user can record a video.
     */
    fun openVideoCapture() {
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
            // EXTRA_VIDEO_QUALITY 0 asks the capture app for low quality.
            putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
        }
        // If no installed app handles video capture, nothing is launched and the user gets no
        // feedback.
        if (intent.resolveActivity(packageManager) != null)
            startFileActivity(intent, 2)
    }

    /**
     * Two gates: PermissionHelper's storage check runs first, and only its callback goes on to the
     * fragment's permission request.
     */
    private fun startFileActivity(intent: Intent, requestCode: Int) {
        PermissionHelper.checkStorage(this, Runnable {
            presentFileDialog(requestCode, intent)
        })
    }

    private fun presentFileDialog(requestCode: Int, intent: Intent) {
        // Gallery, camera and file chooser requests ask for permission 0, other requests for permission 2.
        val isRequestResultFile = requestCode == 4
                || requestCode == 5
                || requestCode == 1234
        val permission = if (isRequestResultFile) 0 else 2
        // A denial is silently ignored; only a grant starts the activity, and its result comes
        // back through onActivityResult.
        mPermissionsValidator.requestPermission(permission, object : TransferTabListener.TransferTabCallback {
            override fun onPermissionDenied() = Unit

            override fun onPermissionGranted() {
                startActivityForResult(intent, requestCode)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Video (2) and file (1234) results are resolved to a path and sent; the flag argument
            // is true for both codes here, while voice clips pass false.
            2, 1234 -> if (resultCode == RESULT_OK) {
                val path = ImageFileDirectory.getPath(this, data?.data)
                viewModel.sendFile(path, requestCode == 1234 || requestCode == 2, replyMessageId)
            }
            // Closes this screen when the child activity returns the custom result code 1234.
            101 -> if (resultCode == 1234) finish()
            2018 -> if (resultCode == RESULT_OK) {
                // Expects a RESULT_OK reply to carry data, and a result list whose first two
                // entries are passed into the location extension.
                val result = data!!.getStringArrayListExtra("share_location_result")
                if (result != null) {
                    viewModel.shareLocation(this, LocationPacketExtension(result[0], result[1], "0"), "", replyMessageId)
                }
            }
            4, 5 -> if (resultCode == RESULT_OK) viewModel.sendImagesFromIntent(replyMessageId, data)
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
        // Any successful result ends the pending reply, including codes passed on to super.
        if (resultCode == RESULT_OK) clearReply()
    }

    internal fun setLoadingIndicator(active: Boolean) {
        // Launched on lifecycleScope, whose main dispatcher touches the refresh layout on the UI
        // thread; it is dropped once the activity is destroyed.
        lifecycleScope.launch {
            mSwipeRefreshLayoutMessages.setRefreshing(active)
            Logger.info("isRefreshing: ${mSwipeRefreshLayoutMessages.isRefreshing}")
        }
    }

    private fun refreshLastActivity() {
        // Last activity is only looked up outside broadcast mode, and it runs on the IO
        // dispatcher.
        if (!viewModel.isBroadcastMode()) {
            lifecycleScope.launch(Dispatchers.IO) {
                viewModel.displayLastActivity()
            }
        }
    }

    /**
     * Passed to showAudioWave so the view model can redraw one row through a payload carrying the
     * inverted pause flag.
     */
    private val itemChangedCallback: (Int, Boolean) -> Unit = { position, pause ->
        mAdapter.notifyItemChanged(position, NotifyItemObject(2, !pause))
    }

    private fun addPermissionsFragment() {
        val fragment = supportFragmentManager
                .findFragmentByTag(ContactPickerFragment.TAG)

        // Reuses the fragment the FragmentManager kept across recreation; otherwise it adds a new
        // one. The field is set at once, even though commit() attaches the fragment later.
        if (fragment == null) {
            mPermissionsValidator = ContactPickerFragment.newInstance()
            supportFragmentManager
                    .beginTransaction()
                    .add(mPermissionsValidator, ContactPickerFragment.TAG)
                    .commit()
        } else {
            mPermissionsValidator = fragment as ContactPickerFragment
        }
    }

    private fun setupRecycler() {
        recyclerView = findViewById(R.id.listMessages)

        // The adapter reads from the view model directly and reports row clicks back to this
        // activity.
        mAdapter = MessageAdapter(this, viewModel.isBroadcastMode(), viewModel)
        mAdapter.setListener(this)

        mAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                Logger.debug("onChanged")
                super.onChanged()
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                Logger.debug("positionStart: $positionStart, itemCount: $itemCount")
                Logger.debug("data size: ${viewModel.getMessageCount()}")
                Logger.debug("getBottomPosition: ${viewModel.getLastMessageIndex()}")

                // During the first load, auto-scroll is skipped unless the view model has a
                // message to display.
                if (viewModel.isFirstLoad() && viewModel.getDisplayMessage() == null) return

                // Scrolls to the bottom when the inserted range ends at the last item or one
                // before it; for example, with 20 messages, an insert at 19 of 1 gives 20 and
                // jumps to the end.
                if (positionStart + itemCount == viewModel.getMessageCount() ||
                        positionStart + itemCount == viewModel.getMessageCount() - 1) {
                    Logger.debug("scrollTo bottom")
                    Logger.debug("${viewModel.getLastMessageIndex()}")
                    recyclerView.scrollToPosition(viewModel.getLastMessageIndex())
                } else if (positionStart == 0 && itemCount > 0) {
                    Logger.debug("scrollTo position")
                    recyclerView.scrollToPosition(itemCount - 1)
                }
                updateBottomDetails()
            }
        })

        mLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        recyclerView.setAdapter(mAdapter)
        recyclerView.setLayoutManager(mLayoutManager)
        // With no item animator, inserts, removals and payload updates show without animation.
        recyclerView.setItemAnimator(null)
        recyclerView.addOnScrollListener(scrollListener)
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        // Updated in onScrolled and read in onScrollStateChanged to tell whether the list has
        // stopped at its top.
        private var firstVisiblePosition = 0
        private var lastVisiblePosition = 0

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            Logger.debug("onScrollStateChanged")
            super.onScrollStateChanged(recyclerView, newState)
            // When scrolling stops with the first row visible, older history is requested for this
            // user and target.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && firstVisiblePosition == 0)
                HistoryAccess.load(this@BroadcastMessageListAcitivity,
                        Profile.getUsername(this@BroadcastMessageListAcitivity),
                        viewModel.getTargetId())

            // The floating date and type labels show only while the list is moving.
            setTopDetailsVisible(newState != RecyclerView.SCROLL_STATE_IDLE)
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            Logger.debug("onScrolled: dx: $dx, dy: $dy")
            super.onScrolled(recyclerView, dx, dy)

            try {
                // On an empty list the positions and labels are left untouched.
                if (viewModel.isMessageListEmpty()) {
                    return
                }

                firstVisiblePosition = mLayoutManager.findFirstVisibleItemPosition()
                lastVisiblePosition = mLayoutManager.findLastVisibleItemPosition()

                updateBottomDetails()

                // The scroll-to-bottom button hides only when the last visible row is exactly the
                // last message.
                mFabScrollToBottom.visibility =
                        if (lastVisiblePosition == viewModel.getLastMessageIndex()) View.GONE
                        else View.VISIBLE
            } catch (exception: Exception) {
                Logger.info("Experienced crash in onScrolled. Ignoring ${exception.message}")
            }
        }
    }

    /**
     * Show or hide the date and type of the top visible message.
     */
    private fun setTopDetailsVisible(visible: Boolean) {
        if (visible) {
            ViewUtils.show(mTopMessageTime)
            ViewUtils.show(mTvNumberType)
            return
        }
        ViewUtils.hide(mTopMessageTime)
        ViewUtils.hide(mTvNumberType)
    }

    /**
     * Show the details of the top visible message on screen.
     * This includes the message date and the message type.
     */
    fun updateBottomDetails() {
        // Fills the floating labels from the first visible row; -1 (nothing laid out) is clamped
        // to 0, and a missing message leaves both labels empty.
        var first = mLayoutManager.findFirstVisibleItemPosition()
        Logger.debug("position: $first")

        if (first <= -1) first = 0
        val details = viewModel.getMessageAt(first)

        val message = details?.message

        mTopMessageTime.text = message?.dateTime?.let {
            AppSettings.formatTimeMedium(it.time)
        }

        mTvNumberType.text = message?.let {
            MessageTypeLabel.of(it.isSms)
        }
    }

    private fun saveAttachment(message: MessageDetails) {
        // Messages without an attachment are ignored; the file location depends on whether the
        // message is incoming.
        val attachment = message.attachment ?: return
        val file = attachment.getFile(message.message.isIncoming)
        var saved: Boolean
        try {
            saved = ImageFileDirectory.saveToPublicDirectory(this@BroadcastMessageListAcitivity,
                    file,
                    attachment.fileType,
                    file.name,
                    attachment.isImage,
                    attachment.isVideo)
            // On success the file is passed to ImageFileDirectory.scanFile before the toast; a
            // failed save shows nothing.
            if (saved) {
                ImageFileDirectory.scanFile(
                        this,
                        file)
                Toast.makeText(this@BroadcastMessageListAcitivity, "File saved.", Toast.LENGTH_SHORT).show()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Send the given text as a message
     */
    private fun sendReplyText(message: String) {
        // Sends with the current reply id and the signed-in user's uid.
        viewModel.sendTextMessage(message,
                replyMessageId,
                Messaging.getCurrentUser(this).uid)

        // Clearing the input fires the text watcher's empty branch, which saves an empty draft and
        // swaps send back to record.
        textInput.setText(null)
        clearReply()
    }

    private fun clearReply() {
        replyMessageId = ""
        rlReplyRoot.visibility = View.GONE
        saveReplyDraft("")
    }

    /**
     * Send the message in the text field
     */
    private fun sendTextInput() {
        val message = textInput.text.toString()
        // Whitespace-only input is not sent and stays in the field.
        if (message.isBlank()) return
        sendReplyText(message)
    }

    private fun observeMessages() {
        // The observer is tied to this activity's lifecycle, so updates arrive only while it is
        // started and stop when it is destroyed.
        viewModel.mutableMessages.observe(this) {
            handleMessagesChanged(it)
        }
    }

    private fun handleMessagesChanged(beans: List<MessageDetails>?) {
        // A null or empty list is ignored, so the adapter keeps showing its previous rows.
        if (beans.isNullOrEmpty()) return

        Logger.debug("messages data change")

        // Without an SMS licence, SMS messages are filtered out before they reach the adapter.
        if (!AppSettings.isSmsLicensed(baseContext)) {
            val newList = beans.filterNot { it.message.isSms }
            mAdapter.submitList(newList)
        } else {
            mAdapter.submitList(beans)
        }

        // Forces a full rebind right after submitList, whether or not the list differs.
        mAdapter.notifyDataSetChanged()
    }

    override fun onClick(button: View?) {
        when (button?.id) {
            R.id.flAttachment -> showAttachmentOptions() // Show the attachment options
            R.id.flSend -> sendTextInput() // Send the message to the chat room.
        }
    }

    fun onScrollToBottomClicked(view: View) {
        // Hides the button at once, rather than waiting for onScrolled to re-evaluate it.
        mFabScrollToBottom.visibility = View.GONE
        recyclerView.scrollToPosition(viewModel.getLastMessageIndex())
    }

    /**
     * Save the id of the message being replied to as draft.
     */
    private fun saveReplyDraft(messageText: String) {
        // The stored value is keyed by target and sender; onReplyMessage stores the replied
        // message id, and clearReply stores "".
        Messaging.saveReplyDraft(
                this,
                viewModel.getTargetId(),
                viewModel.getSenderId(),
                messageText)
    }

    private fun saveDraft(text: String) {
        draftText = text
        val id = viewModel.getTargetId()
        // Saves the draft under this target and sender, then posts the target id so observers of
        // the shared DraftLiveData know which conversation's draft changed.
        Messaging.saveDraft(
                this,
                id,
                viewModel.getSenderId(),
                text
        )

        DraftLiveData.holderInstance().postValue(id)
    }

    /**
     * Cancel the reply.
     */
    override fun onReplyCancelled() = clearReply()

    override fun onReplyPreviewClicked(replyId: String) = scrollToMessage(replyId)

    fun scrollToMessage(messageId: String) {
        // An empty id, or an id the view model cannot find (-1), leaves the list where it is.
        if (messageId.isEmpty()) return

        val i = viewModel.indexOfMessage(messageId)

        if (i == -1) return

        recyclerView.scrollToPosition(i)
    }

    override fun onFileClick(position: Int) = onAttachmentClicked(position)
    /**
     * Passes the adapter position and the file-provider authority to the view model, which opens
     * the attachment.
     */
    fun onAttachmentClicked(position: Int) {
        viewModel.openAttachment(this,
                position,
                packageFileProvider())
    }

    override fun onImageClick(position: Int) {
        // Also passes the colours, so the attachment detail screen can match this chat's theme.
        viewModel.openAttachmentDetails(this,
                position,
                packageFileProvider(),
                chatTitleColor(),
                getStatusBarColorRes())
    }

    override fun onLocationClick(adapterPosition: Int) {
        viewModel.openLocation(this, adapterPosition)
    }

    override fun onEmojiconClicked(emojicon: Emojicon?) {
        // Inserts the chosen emoji into the text input, which then runs through the text watcher
        // like typed text.
        EmojiconsFragment.input(textInput, emojicon)
    }

    override fun getStatusBarColorRes() = R.color.colorPrimaryDark

    override fun onFailedMessageClick(position: Int) {
        // Resends the message at that position; positions without a message do nothing.
        viewModel.getMessageAt(position)?.let { onResendMessage(it) }
    }

    override fun onReplyClick(replyId: String) = scrollToMessage(replyId)

    override fun onMessageLongClick(view: View, position: Int) {
        // Selection is optional, but the options dialog opens on every long click that finds a
        // message.
        if (DeviceUtils.isMessageSelectionEnabled(this)) {
            viewModel.selectMessage(position) { index ->
                mAdapter.notifyItemChanged(index, NotifyItemObject(3, null))
            }
        }
        val details = viewModel.getMessageAt(position)
        showMessageOptions(view, details)
    }

    override fun onBackPressed() {
        // The emoji keyboard gets the first chance to consume Back, for example to close itself.
        if (keyBoardView.handleBackPressed()) return
        super.onBackPressed()
    }

    override fun onEmojiconBackspaceClicked(v: View?) = EmojiconsFragment.backspace(textInput)

    private fun setupViews() {
        cautionTextLayout = findViewById(R.id.cautionTextLayout)
        emojiconsLayout = findViewById(R.id.emojicons_layout)
        flSend = findViewById(R.id.flSend)
        mTvCharCount = findViewById(R.id.tvCharCount)
        // flSend and flAttachment both route to this activity's onClick, which tells them apart by
        // view id.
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

        findViewById<TextView>(R.id.windowHeading).visibility = View.GONE
        findViewById<TextView>(R.id.tvLastActivity).visibility = View.GONE

        if (chatTitleColor() != 0) {
            chatTitleColor()
        }

        // Toggles between the emoji panel and the keyboard for the text input, driven by the
        // emoticon button.
        keyBoardView = EmojiconsPresenter(
                this, textInput,
                binding.emojiconsLayout, null,
                binding.sendLayout.ivEmoticon)

        // Binds recording to the record button, timer and instruction text; its start, stop and
        // finish callbacks come back to this activity.
        emojiRecordPresenter = VoiceClipRecorder(
                this,
                binding.sendLayout.flRecordAudio,
                binding.sendLayout.tvAudioTimer,
                binding.sendLayout.tvAudioRecordingInstruction)
        emojiRecordPresenter.setListener(this)

        // Tints the attachment, emoji, record and send icons with the primary colour.
        val color = ContextCompat.getColor(this, R.color.colorPrimary)
        AppSettings.tintDrawable(binding.sendLayout.ivAttachment.drawable, color)
        AppSettings.tintDrawable(binding.sendLayout.ivEmoticon.drawable, color)
        AppSettings.tintDrawable(binding.sendLayout.ivRecordAudio.drawable, color)
        AppSettings.tintDrawable(binding.sendLayout.ivSend.drawable, color)
    }

    /**
     * Setup the Toolbar.
     */
    private fun setupToolbar() {
        toolbar = findViewById(R.id.tb_chat_list)
        // Falls back to the dark action-bar colour when getToolbarColor returns 0.
        toolbar.setBackground(ContextCompat.getDrawable(this,
                if (getToolbarColor() == 0) R.color.action_bar_holo_dark_theme else getToolbarColor()))
        setSupportActionBar(toolbar)
        findViewById<TextView>(R.id.tvSubtitle).run {
            // The subtitle shows the sender id as the server, and only while the domain is
            // reachable.
            visibility = if (viewModel.isDomainReachable()) View.VISIBLE else View.GONE
            text = getString(R.string.on_server, viewModel.getSenderId())
        }
    }

    override fun onDownloadClick(adapterPosition: Int) {
        viewModel.downloadAttachment(adapterPosition, this)
    }

    override fun onAudioClick(position: Int) {
        // Passes itemChangedCallback, so play and pause redraw only the affected row.
        viewModel.showAudioWave(position, itemChangedCallback)
    }

    override fun onDeleteMessage(messageId: String) {
        viewModel.deleteMessageById(messageId)
    }

    override fun onReplyMessage(messageDetails: MessageDetails?) {
        if (messageDetails == null) return

        // The id is set before the preview is built, so any send made while it is showing carries
        // this reply.
        replyMessageId = messageDetails.message.messageId

        replyPresenter = ReplyPreview(this,
                messageDetails,
                viewModel.isBroadcastMode(),
                viewModel.getTargetId()).apply {
            show()
            setListener(this@BroadcastMessageListAcitivity)
        }
        rlReplyRoot.visibility = View.VISIBLE
        saveReplyDraft(replyMessageId)
    }

    override fun onSaveAttachment(messageDetails: MessageDetails) {
        // Below Android 10 (Q), saving waits for permission request 7 and is dropped if it is
        // denied; from Q onward it saves directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            mPermissionsValidator.requestPermission(7, object : TransferTabListener.TransferTabCallback {
                override fun onPermissionDenied() = Unit

                override fun onPermissionGranted() {
                    saveAttachment(messageDetails)
                }
            })
            return
        }
        saveAttachment(messageDetails)
    }

    override fun onCopyMessage(messageText: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copies as plain text with no clip label.
        val clip = ClipData.newPlainText(null, messageText)
        clipboard.setPrimaryClip(clip)
    }

    override fun onResendMessage(messageDetails: MessageDetails) {
        viewModel.resendMessage(messageDetails)
    }

    override fun onForwardMessage(messageId: String) {
        viewModel.forwardMessage(this, messageId, shareTargetClass())
    }

    override fun onShareMessage(messageDetails: MessageDetails) {
        viewModel.shareMessage(this, messageDetails, packageFileProvider())
    }

    override fun onMessageStatusClicked(messageDetails: MessageDetails) {
        // Delivery status opens only in broadcast mode with a non-empty target, and gets the
        // sender, target and message id.
        if (viewModel.isBroadcastMode() && !viewModel.getTargetId().isNullOrEmpty()) {
            GroupStatusActivity.companion.start(this, GroupStatusActivity::class.java,
                    viewModel.getSenderId(), viewModel.getTargetId(), messageDetails.message.messageId)
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        throw NullPointerException()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateEvent(event: UpdateEvent) {
        throw NullPointerException()
    }

    override fun onRecordingStopped() {
        // Restores the attachment icon and text input that onRecordingStarted hid, and focuses the
        // input.
        ViewUtils.show(binding.sendLayout.ivAttachment)
        ViewUtils.show(textInput)
        textInput.requestFocus()
    }

    override fun onRecordingStarted() {
        ViewUtils.hide(binding.sendLayout.ivAttachment)
        ViewUtils.hide(textInput)
    }

    override fun onAudioRecorded(messageFile: String?) {
        // Sends the recorded clip as part of any pending reply, then clears that reply.
        viewModel.sendFile(messageFile, false, replyMessageId)
        clearReply()
    }

    override fun onPermissionRequired(permission: Int) {
        // Requested with no callback, so the result of this request is not reported back here.
        mPermissionsValidator.requestPermission(permission, null)
    }

    /**
     * Read the id of the message to forward.
     */
    private fun readIntentExtras() {
        forwardMessageId = intent.getStringExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID")
    }

    override fun getToolbarColor() = R.color.colorPrimary

    private fun chatTitleColor() = R.color.colorPrimary

    private fun packageFileProvider(): String = DeviceUtils.getFileProviderAuthority()

    /**
     * Returns null, so onEditReplies starts nothing and only clears the chip selection.
     */
    fun editReplyActivityClass(): Class<out FrsipEditReplyMessageActivity>? = null

    private fun shareTargetClass() = FrsipShareToActivity::class.java

    private fun setupChipGroup() {
        // When default replies are disabled, the chip views stay uninitialized, and onResume and
        // replyChipVisibility check the same setting before using them.
        if (!DeviceUtils.isDefaultReplyEnabled(this)) return

        val chipGroup = findViewById<ChipGroup>(R.id.chip_group)
        mChipParentView = findViewById(R.id.hs_default_reply_layout)
        replyChipVisibility(true)
        val listener = object : ReplyChipListener {
            // A chosen chip is sent right away as a text message, and then the selection is
            // cleared so the same chip can be picked again.
            override fun onReplySelected(replyText: String) {
                sendReplyText(replyText)
                chipGroup.clearCheck()
            }

            override fun onEditReplies() {
                val activityClass = editReplyActivityClass()
                if (activityClass != null) {
                    val intent = Intent(this@BroadcastMessageListAcitivity, activityClass)
                    startActivity(intent)
                }
                chipGroup.clearCheck()
            }
        }
        mReplyChipGroupView = ReplyChipGroup(this, chipGroup, listener)
    }

    private fun replyChipVisibility(visible: Boolean) {
        if (!DeviceUtils.isDefaultReplyEnabled(this)) return
        // Shows or hides the scrolling chip row; it is skipped when default replies are disabled,
        // because mChipParentView was never assigned.
        mChipParentView.visibility =
                if (visible) View.VISIBLE
                else View.GONE
    }
}
