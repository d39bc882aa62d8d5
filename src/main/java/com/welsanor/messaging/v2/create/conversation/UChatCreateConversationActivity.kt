/*
 * Runs the screen for starting a one-to-one chat, starting a group chat, or adding participants to
 * an existing group, picked by the integer "CreateConversationActivity.TYPE" extra (0, 1 or 2).
 * CreateConversationViewModel holds the tabs, the selected contacts, the group name and the submit
 * step. The activity renders that state and reacts through the ConversationCallback methods: it
 * opens MessageListActivity when a conversation exists, and uploads the chosen group avatar once a
 * room id arrives. Picking an avatar runs in order: permission request, option dialog,
 * ImageChooserManager, onActivityResult, then imageChooserCallback, which stores the image and
 * posts a preview.
 */
package com.welsanor.messaging.v2.create.conversation

import android.annotation.SuppressLint
import android.app.Activity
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
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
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
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.graphics.BitmapFactory
import unnamed.AppSettings
import unnamed.AvatarLoader
import unnamed.DeviceUtils
import unnamed.FeatureFlags
import unnamed.ImageFileDirectory
import androidx.core.content.ContextCompat
import unnamed.ActivityCreateConversationBinding
import com.rockerhieu.emojicon.EmojiconGridFragment
import unnamed.ChosenImage
import unnamed.ContactPickerFragment
import unnamed.EmojiconsPresenter
import unnamed.ImageChooserListener
import unnamed.ImageChooserManager
import unnamed.ImageUploadTask
import unnamed.TransferTabListener
import unnamed.ViewModelFactoryProvider

/**
 * Acts as the emoji listener for the group-name field, as the click listener for the avatar area,
 * and as the view model's callback, which observeViewModel registers.
 */
class UChatCreateConversationActivity : IMBaseActivity(), EmojiconGridFragment.OnEmojiconClickedListener,
    EmojiconsFragment.OnEmojiconBackspaceClickedListener,
    View.OnClickListener, CreateConversationViewModel.ConversationCallback {
    /**
     * Shows the decoded chosen image; it is assigned in initViews, so an image delivered before
     * initViews has run would fail in imagePreviewRunnable.
     */
    private lateinit var mAvatarView: ImageView

    /**
     * 0: new chat, 1: new group chat, 2: add participants to a group.
     */
    private var type = 0

    //UChat file uploading task
    private var handler: ImageUploadTask? = null

    /**
     * Assigned in onCreate before setContentView; initViews reads tlContacts from it, so it must
     * be set first.
     */
    private lateinit var binding: ActivityCreateConversationBinding
    /**
     * The group-name field; the TextWatcher in initViews forwards every change to the view model,
     * and emoji clicks insert into it too.
     */
    private lateinit var textInput: EditText
    /**
     * A fragment with no view, used here only to ask for the permission before an image is picked.
     */
    private lateinit var mPermissionsValidator: ContactPickerFragment

    private var mToolbar: Toolbar? = null

    /**
     * View holding all selected contacts.
     */
    private lateinit var mSelectedContactsLayout: ViewGroup
    /**
     * Layout containing emoticons.
     */
    private lateinit var mLinearLayoutEmojicon: LinearLayout

    /**
     * Container for group name edit text - with emoticon icon, and group avatar image.
     *
     */
    private lateinit var mLayoutGroupDetails: RelativeLayout

    // region UChat group creation
    private lateinit var emoticonShow: View
    /**
     * Built in initViews around the group-name field, the emoji panel and the emoticonShow toggle,
     * then set up at once.
     */
    private var emojiconManager: EmojiconsPresenter? = null
    private lateinit var mGroupAvatarLayout: ViewGroup
    /**
     * Created only when an option is picked in the image dialog, or in onActivityResult if it is
     * still unset, so every access first checks or assigns it.
     */
    private lateinit var mImageChooserManager: ImageChooserManager
    /**
     * Set only by onImageChosen; onRoomIdCreated checks isInitialized, so a group created without
     * a picked image skips the upload.
     */
    private lateinit var mChosenImage: ChosenImage
    // endregion

    private val uiHandler = Handler()

    // region Image handling
    val imageOptionsListener = DialogInterface.OnClickListener { dialog, which ->
        dialog.dismiss()
        // Request code of the option picked in the dialog.
        val requestCode = if (which == 0) {
            // Option index 0 gives 294 and any other index gives 291; onActivityResult accepts
            // only these two codes.
            294
        } else {
            291
        }
        // Each pick builds a fresh manager with the matching request code, replacing the earlier
        // one.
        mImageChooserManager = newImageChooserManager(requestCode)
        try {
            // A failure here is only printed; the dialog is already dismissed, so the user can tap
            // the avatar again.
            mImageChooserManager.choose()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Reads mChosenImage when the runnable runs, not when it is posted, so two quick picks both
     * show the later image.
     */
    private val imagePreviewRunnable = Runnable {
        val imageFile = File(mChosenImage.getFilePath())
        val bitmap = BitmapFactory.decodeFile(imageFile.path)
        mAvatarView.setImageBitmap(bitmap)
    }

    private val imageChooserCallback: ImageChooserListener = object : ImageChooserListener {
        override fun onImageChosen(image: ChosenImage) {
            mChosenImage = image
            uiHandler.post(imagePreviewRunnable)
        }

        // May be reported off the main thread, so the dialog is built inside runOnUiThread.
        override fun onError(reason: String) {
            runOnUiThread {
                AppSettings.createAlertDialogBuilder(this@UChatCreateConversationActivity)
                    .setMessage(reason)
                    .setPositiveButton(R.string.ok, null).create().show()
            }

        }
    }

    /**
     * Requests permission with code 1 through mPermissionsValidator; only on a grant does it list
     * R.array.image_options, and the index of the tapped item goes to imageOptionsListener.
     */
    fun pickImage() {
        // First we should ask for permissions.
        mPermissionsValidator.requestPermission(
            1,
            object : TransferTabListener.TransferTabCallback {

                // A denial leaves the screen unchanged and shows nothing.
                override fun onPermissionDenied() {
                }


                override fun onPermissionGranted() {
                    AppSettings.createAlertDialogBuilder(this@UChatCreateConversationActivity).setItems(
                        resources
                        .getStringArray(R.array.image_options), imageOptionsListener).create().show()

                }

            })
    }
    // endregion

    // region viewModel
    val viewModel: CreateConversationViewModel by viewModels {
        // The factory gets the application and the launch intent's extras; the view model is
        // created on first access, which happens after onCreate has read the intent.
        ViewModelFactoryProvider.getFactory(application, intent.extras)
    }
    // endregion

    private fun setupPermissionsValidator() {
        val fm = supportFragmentManager
        // Looking up by tag lets a recreated activity reuse the fragment that is already attached
        // instead of adding a second one.
        val fragment = fm.findFragmentByTag(ContactPickerFragment.fragmentTag)

        //Get the fragment if created, otherwise create it.
        if (fragment == null) {
            mPermissionsValidator = ContactPickerFragment.newInstance()
            val ft = supportFragmentManager.beginTransaction()

            //Add fragment to a layout.
            val tag = ContactPickerFragment.fragmentTag
            // Added without a container; commit() is asynchronous, so the fragment attaches after
            // this method returns.
            ft.add(mPermissionsValidator, tag).commit()
        } else {
            mPermissionsValidator = fragment as ContactPickerFragment
        }
    }

    /**
     * Must run after setContentView: the `!!` throws if the layout has no R.id.toolbar. A type
     * outside 0 to 2 keeps the default title.
     */
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar!!)
        mToolbar = toolbar
        val actionBar: ActionBar? = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        when (type) {
            0 -> supportActionBar?.title = getString(R.string.add_chat)
            1 -> supportActionBar?.title = getString(R.string.add_group_chat)
            2 -> supportActionBar?.title = getString(R.string.add_participants)
        }
    }

    /**
     * Reads views from the inflated layout, so onCreate calls it after setContentView and
     * setupToolbar. It also touches the view model, which has to happen after the intent is
     * available.
     */
    private fun initViews() {
        mSelectedContactsLayout = findViewById<View>(R.id.llSelectedContacts) as ViewGroup
        mLinearLayoutEmojicon = findViewById<View>(R.id.flEmojicon) as LinearLayout
        mLayoutGroupDetails = findViewById<View>(R.id.rlGroupDetails) as RelativeLayout
        // region UChat group images
        textInput = findViewById(R.id.groupName)
        emoticonShow = findViewById(R.id.emoticonShow)
        emojiconManager =
            EmojiconsPresenter(
                this,
                textInput,
                mLinearLayoutEmojicon,
                null,
                emoticonShow
            )
        // setup() is called straight after construction, before the field can be used anywhere
        // else.
        emojiconManager!!.setup()
        mGroupAvatarLayout = findViewById<View>(R.id.groupAvatarLayout) as ViewGroup
        // onClick sends only this view's id to pickImage.
        mGroupAvatarLayout.setOnClickListener(this)
        mAvatarView = findViewById<View>(R.id.groupAvatarImageView) as ImageView
        // endregion
        // Different settings for making conversation and group.
        when (type) {
            // A one-to-one chat hides both the selected-contacts strip and the group name and
            // avatar area.
            0 -> {
                supportActionBar?.title = getString(R.string.add_chat)
                mSelectedContactsLayout.visibility = View.GONE
                mLayoutGroupDetails.visibility = View.GONE

            }
            // The selected list starts with the current user before any contact is picked.
            1 -> {
                supportActionBar?.title = getString(R.string.add_group_chat)
                mSelectedContactsLayout.visibility = View.VISIBLE
                mLayoutGroupDetails.visibility = View.VISIBLE
                val list = ArrayList<User>()
                list.add(Messaging.getCurrentUser(this))
                viewModel.selectedUsers = list
            }

            // The caller must supply both the participant list and the group extras; a missing or
            // mistyped extra makes the casts throw here.
            2 -> {
                supportActionBar?.title = getString(R.string.add_participants)
                mSelectedContactsLayout.visibility = View.GONE
                mLayoutGroupDetails.visibility = View.GONE
                // participants already in the group
                viewModel.participants = (intent.getSerializableExtra("CreateConversationActivity.Participant.User")
                        as ArrayList<ParticipantUser>)

                // set group for updating participants
                viewModel.group = intent.getSerializableExtra("CreateConversationActivity.GROUP") as Group
            }
        }

        if (type == 0) {
            mSelectedContactsLayout.visibility = View.GONE
            mLayoutGroupDetails.visibility = View.GONE
        }
        val binding = this.binding
        val view = binding.tlContacts
        // The flag only hides the tab strip; tabs are still set up and listened to either way.
        binding.tlContacts.visibility = if (FeatureFlags.isContactTabsEnabled(this)) View.VISIBLE else View.GONE
        view.setTabTextColors(
            ContextCompat.getColor(baseContext, R.color.nonSelectedTabTextColor),
            ContextCompat.getColor(baseContext, R.color.selectedTabTextColor)
        )
        view.setSelectedTabIndicatorColor(ContextCompat.getColor(baseContext, R.color.selectedTabTextColor))
        viewModel.setupTabs(view)

        // Every tab in each emitted list is added to tlContacts without removing earlier ones; the
        // `!!` throws on a null emission.
        viewModel.availableTabs.observe(this, { list ->
            for (tab in list!!) {
                binding.tlContacts.addTab(tab)
            }
        })
        // Only a new selection reaches the view model; reselecting or unselecting a tab does
        // nothing.
        view.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                viewModel.onTabSelected(tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

        })

        // With no domains configured, the contact list fragment replaces whatever is in
        // flFragmentContainer, and the container is made visible first.
        if (!DomainManager.hasDomains(this)) {
            val containerId: Int = R.id.flFragmentContainer
            findViewById<View>(containerId).visibility = View.VISIBLE
            val fragment: Fragment = IMContactFragment()
            val ft = supportFragmentManager.beginTransaction()
            //Add the contacts fragment to its container.
            ft.replace(containerId, fragment)
            ft.commit()
        }
        this.textInput.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Sends the whole current text on every change, including changes made by emoji
                // input and backspace.
                viewModel.setGroupName(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
            }

        })

    }

    /**
     * The callback is set before observing, so creation results from the view model reach this
     * activity. Every change to selectedContacts rebuilds the strip.
     */
    private fun observeViewModel() {
        viewModel.setCallback(this)
        viewModel.selectedContacts.observe(this, {
            refreshSelectedContacts()
        })
    }

    /**
     * Rebuilds all chips from scratch. For example, three selected contacts give three inflated
     * chips; tapping one calls removeSelectedContact, the LiveData emits two, and the strip is
     * cleared and refilled with two. A null or empty list hides the strip.
     */
    fun refreshSelectedContacts() {
        val list = viewModel.selectedContacts.value
        val inflater = LayoutInflater.from(this)
        mSelectedContactsLayout.removeAllViews()
        if (list != null && !list.isEmpty()) {
            mSelectedContactsLayout.visibility = View.VISIBLE
            for (vd in list) {
                val selectedLayout =
                    inflater.inflate(R.layout.group_chat_selected_contact_new, mSelectedContactsLayout, false)
                val contactPicture = selectedLayout.findViewById<ImageView>(R.id.selectedContactPicture)
                val name = selectedLayout.findViewById<TextView>(R.id.tvName)
                val btnDelete = selectedLayout.findViewById<ImageView>(R.id.ivDelete)
                // The delete icon is only tinted; the whole chip handles the remove click.
                AppSettings.tintDrawable(btnDelete.drawable, ContextCompat.getColor(this, R.color.defaultTheme))

                // set up the picture of the contact
                val picturePath = if (vd.hasLocalPhoto()) vd.getLocalPhoto(this) else vd.getPhotoUrl()
                AvatarLoader.load(this, contactPicture, picturePath, false)
                name.text = vd.name

                selectedLayout.setOnClickListener {
                    viewModel.removeSelectedContact(vd)
                }
                mSelectedContactsLayout.addView(selectedLayout)
            }
        } else {
            mSelectedContactsLayout.visibility = View.GONE
        }
    }

    /**
     * Only 294 or 291 with RESULT_OK reach the chooser. Any other code, or a cancelled pick, only
     * goes to super, and mChosenImage keeps its previous value.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if ((requestCode == 294
                    || requestCode == 291)
            && resultCode == Activity.RESULT_OK
        ) {
            // The manager is created when an option is picked in the image dialog; an activity
            // recreated since then makes it here.
            if (!::mImageChooserManager.isInitialized) {
                mImageChooserManager = newImageChooserManager(requestCode)
            }
            // The manager processes the returned data and then reports through
            // imageChooserCallback.
            mImageChooserManager.submit(requestCode, data)
        }
    }

    /** A chooser for [requestCode] that reports to imageChooserCallback. */
    private fun newImageChooserManager(requestCode: Int) = ImageChooserManager(
        this, requestCode, ImageFileDirectory.imageDirectory().path, true, FeatureFlags.isThumbnailEnabled()
    ).apply { setImageChooserListener(imageChooserCallback) }

    override fun onConversationCreated(conversationDetails: ConversationDetails) {
        //Pass selected chat details to message list activity so it can open the chat.
        val intent = Intent(this, MessageListActivity::class.java)
        intent.putExtra("conversation_detail", conversationDetails)
        startActivity(intent)
        // Finishing removes this screen, so going back from the message list skips it.
        finish()
    }

    override fun getToolbarColor(): Int {
        return R.color.colorPrimaryDark
    }

    /**
     * The first back press closes an open emoji panel; only a later press leaves the screen.
     */
    override fun onBackPressed() {
        if (mLinearLayoutEmojicon.visibility == View.VISIBLE) {
            mLinearLayoutEmojicon.visibility = View.GONE
        } else {
            super.onBackPressed()
        }
    }

    // region click listeners
    override fun onClick(view: View?) {
        // Any other view id, or a null view, is ignored.
        when (view?.id) {
            R.id.groupAvatarLayout -> {
                pickImage()
            }
        }
    }

    override fun onEmojiconBackspaceClicked(v: View?) {
        // Changes textInput, so the TextWatcher also passes the new group name to the view model.
        EmojiconsFragment.backspace(textInput)
    }

    override fun onEmojiconClicked(emojicon: Emojicon?) {
        EmojiconsFragment.input(textInput, emojicon)
    }
    // endregion

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreateConversationBinding.inflate(this.layoutInflater)
        // A missing type extra defaults to 0, a one-to-one chat.
        this.type = intent.getIntExtra("CreateConversationActivity.TYPE", 0)
        // Attaches or recovers the permission fragment before any view exists; it is needed only
        // once the avatar is tapped.
        setupPermissionsValidator()

        // make sure the activity is in portrait mode if it wasnt already fixed.
        if (!DeviceUtils.isTablet(this)) {
            // On phones this forces sensor portrait, or landscape when the application is
            // landscape-only; tablets keep their own orientation.
            requestedOrientation =
                if (!(application as MessagingApplication).isLandscapeOnly()) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        setContentView(this.binding.root)
        // The toolbar, views and observers are set up in this order because initViews relies on
        // supportActionBar and the binding, and observers need the views they refresh.
        setupToolbar()
        initViews()
        observeViewModel()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Only the group-chat type gets the save item; the other types have no action_save in this
        // screen's menu.
        if (type == 1) menuInflater.inflate(R.menu.menu_create_groupchat, menu)
        return true
    }

    /**
     * Starts the avatar upload for the new room when an image was picked. The generated room id is
     * passed to the task along with the "image/jpeg" type.
     */
    override fun onRoomIdCreated(generatedRoomJid: String) {
        if (this::mChosenImage.isInitialized) {
            handler =
                ImageUploadTask(
                    this,
                    mChosenImage, "image/jpeg",
                    true,
                    generatedRoomJid
                )
            // Keep the task, the field is cleared before the coroutine runs.
            val uploadTask = handler
            // The launch is tied to lifecycleScope, so it does not run if the activity is
            // destroyed before dispatch. The task starts on the main thread, which AsyncTask
            // requires.
            lifecycleScope.launch {
                withContext(Dispatchers.Main) {
                    uploadTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }
            handler = null
        }
    }

    /**
     * Home goes through onBackPressed, so an open emoji panel closes instead of leaving. Save asks
     * the view model to submit. Every item is also passed to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.action_save -> {
                viewModel.submitConversation()
            }
        }

        return super.onOptionsItemSelected(item)
    }


    /**
     * Hides the soft keyboard only when a focused view has a window token, then stops any upload
     * task still held in handler.
     */
    override fun onStop() {
        super.onStop()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isActive) {
            currentFocus?.windowToken?.let { imm.hideSoftInputFromWindow(it, InputMethodManager.HIDE_NOT_ALWAYS) }
        }
        handler?.stop()
    }

    companion object
}
