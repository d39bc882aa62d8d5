/*
 * Runs the screen that starts a new chat, or adds participants to an existing group, depending on
 * an integer type read from the launch intent. onCreate inflates the binding, attaches the
 * permission fragment and fixes orientation, then calls setupToolbar, bindViews and
 * observeViewModel in that order. The view model holds the selected contacts, the group name and
 * the submit step, and calls back into this activity through onConversationCreated and
 * onRoomIdCreated. Contact picking happens in fragments that server tabs swap into one container.
 * Each change to the selection redraws the removable contact rows, the member counter, the group
 * details panel and the save menu. A group avatar goes through a permission request, an options
 * dialog and the chooser result, and is uploaded only once a room id exists.
 */
package com.welsanor.messaging.v2.create.conversation

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.welsanor.messaging.R
import com.welsanor.messaging.application.MessagingApplication
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.v2.activity.IMBaseActivity
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.ParticipantUser
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.message.list.MessageListActivity
import com.google.android.material.tabs.TabLayout
import com.rockerhieu.emojicon.EmojiconsFragment
import com.rockerhieu.emojicon.emoji.Emojicon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ActivityCreateConversationBinding
import unnamed.AppSettings
import unnamed.AvatarLoader
import unnamed.ChosenImage
import unnamed.Room
import unnamed.DeviceUtils
import unnamed.TransferTabListener
import unnamed.ViewTintUtils
import android.graphics.BitmapFactory
import unnamed.ContactPickerFragment
import androidx.core.content.ContextCompat
import com.rockerhieu.emojicon.EmojiconGridFragment
import unnamed.EmojiconsPresenter
import unnamed.FeatureFlags
import unnamed.ImageChooserListener
import unnamed.ImageChooserManager
import unnamed.ImageFileDirectory
import unnamed.ImageUploadTask
import unnamed.Logger
import unnamed.NewRemoteChatFragment
import unnamed.ViewModelFactoryProvider
import unnamed.ViewUtils
import java.io.File
import java.util.ArrayList

/**
 * Besides the usual lifecycle, it takes emoji click and backspace events for the group name field,
 * clicks on the avatar area, and the view model's creation callbacks.
 */
class CreateConversationActivity : IMBaseActivity(), EmojiconGridFragment.OnEmojiconClickedListener,
    EmojiconsFragment.OnEmojiconBackspaceClickedListener, View.OnClickListener,
    CreateConversationViewModel.ConversationCallback {
    private lateinit var mContactPickerView: ViewGroup
    private lateinit var mMemberCounter: TextView
    private lateinit var mLinearLayoutEmojicon: LinearLayout
    private lateinit var mToolbar: Toolbar
    private lateinit var mLayoutGroupDetails: RelativeLayout
    private lateinit var textInput: EditText
    private lateinit var mAvatarView: ImageView
    private lateinit var mChosenImage: ChosenImage
    private lateinit var emoticonShow: View
    private lateinit var mEmojiconHelper: EmojiconsPresenter
    /**
     * Set from the "CreateConversationActivity.TYPE" extra, default 0. Types 0 and 1 start a chat;
     * type 1 also pre-selects the current user and shows the selected-contacts row. Type 2 adds
     * participants to the group passed in the intent, and any other value skips the type branches
     * in bindViews.
     */
    private var mConversationType: Int = 0

    /**
     * Built lazily by a factory that gets the application and the intent extras. The first access
     * in bindViews therefore creates it with the launch arguments.
     */
    private val viewModel: CreateConversationViewModel by viewModels {
        ViewModelFactoryProvider.getFactory(application, intent.extras)
    }

    private lateinit var mGroupAvatarLayout: ViewGroup
    private lateinit var mImageChooserManager: ImageChooserManager
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
     * thread, so posted runnables touch views safely.
     */
    private val mHandler = Handler()
    private lateinit var mPermissionsValidator: ContactPickerFragment
    private lateinit var binding: ActivityCreateConversationBinding
    /**
     * Upload task that onStop stops while this field still holds it.
     */
    private var mTask: ImageUploadTask? = null

    /**
     * Dialog item 0 maps to request code 294 and any other item to 291, the same two codes
     * onActivityResult accepts. A fresh chooser is made for every pick so its request code matches
     * the chosen option.
     */
    private val imageOptionsListener = DialogInterface.OnClickListener { dialog, which ->
        dialog.dismiss()
        val chooserBrowseImageType = if (which == 0) 294 else 291
        mImageChooserManager = newImageChooserManager(chooserBrowseImageType)
        // A failure to launch the chooser is only printed; the user sees no dialog and nothing
        // else changes.
        try {
            mImageChooserManager.choose()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both callbacks move UI work onto the main thread, through mHandler or runOnUiThread. The
     * chosen image is stored first because onRoomIdCreated reads mChosenImage later to upload it.
     */
    private val imageChooserListener: ImageChooserListener = object : ImageChooserListener {
        override fun onImageChosen(image: ChosenImage) {
            mChosenImage = image
            mHandler.post(uploadRunnable)
        }

        override fun onError(reason: String) {
            runOnUiThread(Runnable {
                AppSettings.createAlertDialogBuilder(this@CreateConversationActivity)
                    .setMessage(reason)
                    .setPositiveButton(R.string.ok, null).create().show()
            })
        }
    }

    /**
     * Decodes the chosen file at full size into the avatar preview; the upload itself happens in
     * onRoomIdCreated.
     */
    private val uploadRunnable: Runnable = Runnable {
        val file = File(mChosenImage.getFilePath())
        mAvatarView.setImageBitmap(BitmapFactory.decodeFile(file.path))
    }

    /**
     * Looks the fragment up by tag first, so a copy the fragment manager restored after recreation
     * is reused rather than added twice. A new one is added without a container view.
     */
    private fun initPermissionsValidator() {
        val fragmentManager = supportFragmentManager
        val fragment =
            fragmentManager.findFragmentByTag(ContactPickerFragment.fragmentTag)
        if (fragment == null) {
            mPermissionsValidator = ContactPickerFragment.newInstance()
            supportFragmentManager.beginTransaction()
                .add(mPermissionsValidator, ContactPickerFragment.fragmentTag)
                .commit()
        } else {
            mPermissionsValidator = fragment as ContactPickerFragment
        }
    }

    /**
     * Must run after setContentView because it looks up the toolbar view. Types 0 and 1 share the
     * add_chat title and type 2 uses add_participants; any other type keeps the default title.
     */
    private fun setupToolbar() {
        mToolbar = findViewById<Toolbar>(R.id.toolbar)!!
        setSupportActionBar(mToolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        when (mConversationType) {
            0 -> supportActionBar?.title = getString(R.string.add_chat)
            1 -> supportActionBar?.title = getString(R.string.add_chat)
            2 -> supportActionBar?.title = getString(R.string.add_participants)
        }
    }

    /**
     * Order matters here: the emoji presenter needs the name field and panels looked up first. The
     * type branch then seeds the view model, after which the server tabs, contact tabs, initial
     * fragment and text watcher are set up.
     */
    private fun bindViews() {
        mContactPickerView = findViewById(R.id.llSelectedContacts)
        mMemberCounter = findViewById(R.id.tv_group_member_counter)
        mLinearLayoutEmojicon = findViewById(R.id.flEmojicon)
        mLayoutGroupDetails = findViewById(R.id.rlGroupDetails)

        textInput = findViewById(R.id.groupName)
        emoticonShow = findViewById(R.id.emoticonShow)
        mEmojiconHelper = EmojiconsPresenter(this, textInput, mLinearLayoutEmojicon, null, emoticonShow)
        mEmojiconHelper.setup()

        mGroupAvatarLayout = findViewById(R.id.groupAvatarLayout)
        mGroupAvatarLayout.setOnClickListener(this)
        mAvatarView = findViewById(R.id.groupAvatarImageView)

        when (mConversationType) {
            0 -> {
                supportActionBar?.title = getString(R.string.add_chat)
                mContactPickerView.visibility = View.GONE
                mLayoutGroupDetails.visibility = View.GONE
            }
            1 -> {
                supportActionBar?.title = getString(R.string.add_chat)
                mContactPickerView.visibility = View.VISIBLE
                mLayoutGroupDetails.visibility = View.GONE
                // The current user starts as the only selected user, so the new chat already
                // includes them.
                val participants = ArrayList<User>()
                participants.add(Messaging.getCurrentUser(this))
                viewModel.selectedUsers = participants
            }
            2 -> {
                supportActionBar?.title = getString(R.string.add_participants)
                mContactPickerView.visibility = View.GONE
                mLayoutGroupDetails.visibility = View.GONE

                // Type 2 needs both this participant list and the group extra; if either is
                // missing, the non-null cast throws and creation fails.
                val contacts = intent
                    .getSerializableExtra("CreateConversationActivity.Participant.User")
                        as ArrayList<ParticipantUser>
                viewModel.participants = contacts

                val conversation = intent.getSerializableExtra("CreateConversationActivity.GROUP") as Group
                viewModel.group = conversation
            }
        }

        if (mConversationType == 0) {
            mContactPickerView.visibility = View.GONE
            mLayoutGroupDetails.visibility = View.GONE
        }

        // Server tabs are shown only when DomainManager reports domains, but both tabs are added
        // either way.
        binding.tlServers.visibility =
            if (DomainManager.hasDomains(baseContext)) View.VISIBLE else View.GONE

        binding.tlServers.setTabTextColors(
            ContextCompat.getColor(baseContext, R.color.nonSelectedTabTextColor),
            ContextCompat.getColor(baseContext, R.color.selectedTabTextColor)
        )
        binding.tlServers.setSelectedTabIndicatorColor(
            ContextCompat.getColor(baseContext, R.color.selectedTabTextColor)
        )

        val localServerTab = binding.tlServers.newTab().setText(R.string.local_server)
        val linkedServerTab = binding.tlServers.newTab().setText(R.string.linked_server)

        binding.tlServers.addTab(localServerTab)
        binding.tlServers.addTab(linkedServerTab)

        // TabSelectionListener picks the fragment by comparing the selected tab with these two Tab
        // objects.
        binding.tlServers.addOnTabSelectedListener(TabSelectionListener(localServerTab, this, linkedServerTab))

        binding.tlContacts.setTabTextColors(
            ContextCompat.getColor(baseContext, R.color.nonSelectedTabTextColor),
            ContextCompat.getColor(baseContext, R.color.selectedTabTextColor)
        )
        binding.tlContacts.setSelectedTabIndicatorColor(
            ContextCompat.getColor(baseContext, R.color.selectedTabTextColor)
        )

        // Every tab in each list the view model emits is appended to tlContacts through addTabs.
        viewModel.setupTabs(binding.tlContacts)
        viewModel.availableTabs.observe(this, Observer { addTabs(binding, it) })

        // Only selection goes to the view model; unselect and reselect are ignored.
        binding.tlContacts.addOnTabSelectedListener(object:TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                viewModel.onTabSelected(tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })

        showLocalServerFragment()

        // Every change sends the whole current text to the view model as the group name.
        textInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                viewModel.setGroupName(charSequence.toString())
            }
            override fun afterTextChanged(editable: Editable) {}
        })
    }

    /**
     * The emitted list must be non-null, or !! throws, and every element must be a TabLayout.Tab,
     * or the cast throws.
     */
    private fun addTabs(binding: ActivityCreateConversationBinding, tabs: ArrayList<*>?) {
        for (tab in tabs!!) {
            binding.tlContacts.addTab(tab as TabLayout.Tab)
        }
    }

    /**
     * Registers this activity as the view model's callback and ties both observers to its
     * lifecycle. A null error message shows nothing.
     */
    private fun observeViewModel() {
        viewModel.setCallback(this)
        viewModel.selectedContacts.observe(this, Observer { updateSelectedContacts() })
        viewModel.errorMessageLive.observe(this, Observer {
            if (it != null) {
                showErrorDialog(it)
            }
        })
    }

    private fun showErrorDialog(message: String) {
        AppSettings.createAlertDialogBuilder(this@CreateConversationActivity)
            .setMessage(message)
            .setPositiveButton(R.string.ok, null)
            .create()
            .show()
    }

    /**
     * invalidateOptionsMenu makes onCreateOptionsMenu run again so the save item follows the
     * selection. The rows are rebuilt from scratch on every emission. With one contact, the row is
     * shown but group details and the counter stay hidden; with three, both appear and the counter
     * reads "3/max".
     */
    private fun updateSelectedContacts() {
        invalidateOptionsMenu()
        val contacts = viewModel.selectedContacts.value
        val inflater = LayoutInflater.from(this)

        mContactPickerView.removeAllViews()
        if (contacts == null || contacts.isEmpty()) {
            mContactPickerView.visibility = View.GONE
        } else {
            mContactPickerView.visibility = View.VISIBLE
            for (contact in contacts) {
                val itemView = inflater.inflate(
                    R.layout.group_chat_selected_contact_new, mContactPickerView, false
                )
                val contactPictureView: ImageView = itemView.findViewById(R.id.selectedContactPicture)
                val contactNameView: TextView = itemView.findViewById(R.id.tvName)

                val deleteButton: ImageView = itemView.findViewById(R.id.ivDelete)
                AppSettings.tintDrawable(
                    deleteButton.drawable,
                    ContextCompat.getColor(this, R.color.defaultTheme)
                )

                // A stored local photo wins over the remote photo URL.
                AvatarLoader.loadAvatar(
                    this,
                    contactPictureView,
                    if (contact.hasLocalPhoto()) contact.getLocalPhoto(this) else contact.getPhotoUrl(),
                    false
                )

                // Fall back to the extension when the contact has no name
                val contactDisplayName = if (contact.name.isNotEmpty()) contact.name else
                    ViewUtils.formatExtension(contact.extension)
                contactNameView.text = contactDisplayName

                // Tapping a row removes that contact in the view model. The LiveData emission then
                // calls this method again and redraws without that row.
                itemView.setOnClickListener { removeContact(contact) }

                mContactPickerView.addView(itemView)
            }

            if (contacts.size < 2) {
                ViewUtils.hide(mLayoutGroupDetails)
            } else {
                ViewUtils.show(mLayoutGroupDetails)
            }
            updateMemberCounter(contacts)
        }
    }

    private fun removeContact(contactItem: Room) {
        viewModel.removeSelectedContact(contactItem)
    }

    /**
     * Only the first contact decides the limit: 10 when it is on a linked server, otherwise the
     * app-wide maximum group size. With three contacts and a linked first one, the text is "3/10"
     * in white. At ten it turns red, because the colour is white only while size is below the
     * limit.
     */
    private fun updateMemberCounter(contacts: ArrayList<Room>) {
        val maxMember: Int
        val size = contacts.size
        if (size > 1) {
            ViewUtils.show(mMemberCounter)
            // Fixed limit when the first contact is on a linked server
            maxMember = if (contacts.first().isLinkedServer()) {
                10
            } else {
                Messaging.getInstance().getMaxGroupSize(mMemberCounter.context)
            }

            mMemberCounter.text = "$size/$maxMember"
            ViewTintUtils.setTextColor(
                mMemberCounter,
                if (size < maxMember) ContextCompat.getColor(
                    application,
                    R.color.white
                ) else ContextCompat.getColor(
                    application,
                    R.color.red
                )
            )

            ViewUtils.show(mMemberCounter)

        } else {
            ViewUtils.hide(mMemberCounter)
        }
    }

    /**
     * Hides the contact tabs and replaces the container with a new NewRemoteChatFragment that
     * shares this activity's view model. Each tab selection builds a new fragment, and replace
     * drops the previous one.
     */
    private fun showLinkedServerFragment() {
        binding.tlContacts.visibility = View.GONE
        findViewById<View>(R.id.flFragmentContainer).visibility = View.VISIBLE

        val newRemoteChatFragment = NewRemoteChatFragment(viewModel)
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.flFragmentContainer, newRemoteChatFragment)
        transaction.commit()
    }

    /**
     * Contact tabs appear only when the contact-tabs feature flag is on. A new IMContactFragment
     * replaces whatever the container held.
     */
    private fun showLocalServerFragment() {
        binding.tlContacts.visibility = if (FeatureFlags.isContactTabsEnabled(this))  View.VISIBLE else View.GONE
        findViewById<View>(R.id.flFragmentContainer).visibility = View.VISIBLE

        val imContactFragment = IMContactFragment()
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.flFragmentContainer, imContactFragment)
        transaction.commit()
    }

    /**
     * Asks for permission with code 1; the image options dialog appears only when permission is
     * granted, and denial does nothing.
     */
    private fun requestImageSelection() {
        mPermissionsValidator.requestPermission(
            1,
            object : TransferTabListener.TransferTabCallback {
                override fun onPermissionDenied() {}
                override fun onPermissionGranted() {
                    AppSettings.createAlertDialogBuilder(this@CreateConversationActivity)
                        .setItems(resources.getStringArray(R.array.image_options), imageOptionsListener)
                        .create()
                        .show()
                }
            }
        )
    }

    override fun getToolbarColor(): Int {
        return R.color.colorPrimaryDark
    }

    /**
     * Opens the message list with the details under "conversation_detail". finish() removes this
     * screen, so Back from the chat does not return here.
     */
    override fun onConversationCreated(conversationDetails: ConversationDetails) {
        startActivity(
            Intent(this, MessageListActivity::class.java).putExtra(
                "conversation_detail",
                conversationDetails
            )
        )

        finish()
    }

    override fun onEmojiconClicked(emojicon: Emojicon?) {
        EmojiconsFragment.input(textInput, emojicon)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the two chooser request codes, and only on RESULT_OK, go to mImageChooserManager.
        // It was created in imageOptionsListener before the chooser was launched, unless the
        // activity was recreated since; then it is made here.
        if ((requestCode == 294 || requestCode == 291)
                && resultCode == Activity.RESULT_OK) {
            if (!::mImageChooserManager.isInitialized) {
                mImageChooserManager = newImageChooserManager(requestCode)
            }
            mImageChooserManager.submit(requestCode, data)
        }
    }

    /** A chooser for [requestCode] that reports to imageChooserListener. */
    private fun newImageChooserManager(requestCode: Int) = ImageChooserManager(
        this, requestCode, ImageFileDirectory.imageDirectory().path, true, FeatureFlags.isThumbnailEnabled()
    ).apply { setImageChooserListener(imageChooserListener) }

    /**
     * Back closes an open emoji panel first and leaves the activity only when the panel is hidden.
     */
    override fun onBackPressed() {
        if (mLinearLayoutEmojicon.visibility == View.VISIBLE) {
            mLinearLayoutEmojicon.visibility = View.GONE
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.groupAvatarLayout -> requestImageSelection()
        }
    }

    /**
     * The type is read before setupToolbar and bindViews, which branch on it, and setContentView
     * runs before both because they look up views. On non-tablets, orientation is forced to
     * landscape when the application is landscape-only, otherwise to sensor portrait.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Messaging.getInstance().setCurrentChat(null)
        binding = ActivityCreateConversationBinding.inflate(layoutInflater)
        mConversationType = intent.getIntExtra("CreateConversationActivity.TYPE", 0)

        initPermissionsValidator()

        val isSmallDevice = !DeviceUtils.isTablet(this)
        if (isSmallDevice) {
            requestedOrientation =
                if ((application as MessagingApplication).isLandscapeOnly())
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        setContentView(binding.root)

        setupToolbar()
        bindViews()
        observeViewModel()
    }

    /**
     * The save menu is inflated only when at least one contact is selected. Returning true still
     * displays the menu, empty or not.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val contacts = viewModel.selectedContacts.value
        if (!(contacts == null || contacts.isEmpty())) {
            val inflater = menuInflater
            inflater.inflate(R.menu.menu_create_groupchat, menu)
        }
        return true
    }

    override fun onEmojiconBackspaceClicked(v: View?) {
        EmojiconsFragment.backspace(textInput)
    }

    /**
     * Home goes through onBackPressed, so it also closes the emoji panel first. Save starts
     * submission, whose result arrives through the view model callbacks. Both cases also reach the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == android.R.id.home -> onBackPressed()
            item.itemId == R.id.action_save -> viewModel.submitConversation()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Hides the keyboard only when the input method is active and a focused view has a window
     * token, then stops any upload task still held in mTask.
     */
    override fun onStop() {
        super.onStop()

        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (inputMethodManager.isActive) {
            currentFocus?.windowToken?.let {
                inputMethodManager.hideSoftInputFromWindow(it, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }

        mTask?.stop()
    }

    /**
     * Does nothing unless an avatar was chosen. The task gets the new room id and "image/jpeg",
     * and executeOnExecutor hands it to the AsyncTask thread pool and returns without waiting for
     * the upload.
     */
    override fun onRoomIdCreated(generatedRoomJid: String) {
        if (::mChosenImage.isInitialized) {
            val task = ImageUploadTask(this, mChosenImage, "image/jpeg", true, generatedRoomJid)
            mTask = task
            lifecycleScope.launch {
                withContext(Dispatchers.Default) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }

            mTask = null
        }
    }

    /**
     * Holds the two server tabs and the activity, and matches the selected tab by reference. Any
     * other tab is only logged as an error.
     */
    private class TabSelectionListener internal constructor(private val localServerTab: TabLayout.Tab, private val activity: CreateConversationActivity,
                                                            private val linkedServerTab: TabLayout.Tab) : TabLayout.OnTabSelectedListener {

        override fun onTabSelected(tab: TabLayout.Tab?) {
            when {
                tab == localServerTab -> {
                    Logger.info("onTabSelected: localServerTab")
                    activity.showLocalServerFragment()
                }
                tab == linkedServerTab -> {
                    Logger.info("onTabSelected: linkedServerTab")
                    activity.showLinkedServerFragment()
                }
                else -> Logger.error("onTabSelected: unknown")
            }
        }

        override fun onTabReselected(tab: TabLayout.Tab?) {}

        override fun onTabUnselected(tab: TabLayout.Tab?) {

        }

    }
}
