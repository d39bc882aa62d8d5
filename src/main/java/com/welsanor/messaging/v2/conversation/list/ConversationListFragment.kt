/*
 * Shows the user's conversations in a RecyclerView and handles opening, sharing or forwarding
 * into, clearing, deleting and leaving them. The view model supplies the conversation list,
 * toolbar title, home-button state and single-conversation updates as LiveData, and this fragment
 * forwards them to the adapter and toolbar. A long press stores the chosen conversation in
 * selectedDetails, and the option dialog's callback then acts on that stored item. When the host
 * is FrsipShareToActivity, taps open the conversation with the forward id and shared files
 * attached, then finish the host. A local broadcast and the presence map also trigger refreshes or
 * adapter updates.
 */
package com.welsanor.messaging.v2.conversation.list

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welsanor.frsiplibrary.presence.PresenceHelper
import com.welsanor.messaging.R
import com.welsanor.messaging.activities.FrsipShareToActivity
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.frsipmobile.messaging.broadcast.BroadcastListActivity
import com.welsanor.messaging.v2.create.conversation.CreateConversationActivity
import com.welsanor.messaging.v2.create.conversation.UChatCreateConversationActivity
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.message.list.MessageListActivity
import com.welsanor.messaging.v2.search.SearchActivity

import java.util.HashMap

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import unnamed.AppSettings
import androidx.core.content.ContextCompat
import unnamed.ConversationItemListener
import unnamed.DeviceUtils
import unnamed.Logger
import unnamed.MessageEvent
import unnamed.UpdateEvent
import unnamed.ViewModelFactoryProvider

class ConversationListFragment : Fragment(), ConversationItemListener {

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: ConversationListAdapter

    /**
     * Set by onItemLongClick and read later by the option and delete callbacks. removeConversation
     * and deleteConversation reset it to null, but leaveGroup does not.
     */
    private var selectedDetails: ConversationDetails? = null
    private var toolbar: Toolbar? = null
    /**
     * Once true it stays true for this fragment instance, so the first-launch jump to the top in
     * updateScrollPosition stops after the first drag.
     */
    private var userScrolling = false

    private var activeDialog: AlertDialog? = null
    /**
     * The list most recently passed through onListChanged. onItemClick and onItemLongClick index
     * into it by adapter position, so it has to match what the adapter is showing.
     */
    private var conversationDetails: List<ConversationDetails> = emptyList()
    /**
     * Held in a field so that onDestroy can remove this exact observer instance.
     */
    private val listObserver = Observer<List<ConversationDetails>> {
        onListChanged(it)
    }
    val handler = Handler()
    /**
     * Created lazily on first access and scoped to this fragment, with a factory built from the
     * host's Application.
     */
    private val viewModel: ConversationListViewModel by viewModels {
        createViewModelFactory()
    }
    private val optionsClickListener = DialogInterface.OnClickListener { dialog, which ->
        onOptionSelected(dialog, which)
    }

    /**
     * Reloads the conversation list whenever a message is reported as read. It is registered in
     * onViewCreated and unregistered in onDestroyView.
     */
    private val messageReadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.welsanor.messaging.get.messages.GetMessagesManager.BROADCAST_MESSAGE_IS_READ") {
                viewModel.refresh()
            }
        }
    }

    /**
     * The id and server name come from the group for group conversations and from the user
     * otherwise, and a null server name becomes an empty string. The positive button is labelled
     * delete for groups and clear for one-to-one chats, and it captures the conversation it was
     * built for.
     */
    private fun showDeleteDialog() {
        selectedDetails?.let {
            var id: String? = null
            var serverName: String? = null
            val isGroup = it.conversation?.isGroup ?: false
            if (isGroup) {
                id = it.group?.id
                serverName = it.group?.serverName
            } else {
                id = it.user?.id
                serverName = it.user?.serverName
            }
            val xserverName = serverName ?: ""
            val xid = id

            val dialog = AppSettings.createAlertDialogBuilder(this.activity)
                .setTitle(R.string.delete_group)
                .setMessage(R.string.delete_group_message)
                .setNegativeButton(R.string.cancel) { dialog, which -> dismissDialog(dialog, which) }
                .setPositiveButton(if (isGroup) R.string.delete else R.string.clear) { dialog, which ->
                    deleteConversation(it, isGroup, xid, xserverName, dialog, which)
                }
            dialog.create().show()
        }
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * Removes the conversation through the view model first, then sends the removal to Messaging
     * with an empty id if none was found. Clearing selectedDetails afterwards means later option
     * callbacks have no conversation to act on.
     */
    private fun deleteConversation(
        details: ConversationDetails,
        isGroup: Boolean,
        id: String?,
        serverName: String,
        dialog: DialogInterface,
        which: Int
    ) {
        viewModel.deleteConversation(details, isGroup)
        Messaging.getInstance().sendRemoveConversation(requireActivity(), id ?: "", serverName)
        selectedDetails = null
    }

    /**
     * Keeps the previous list so the scroll check can compare top items. submitList runs its
     * callback only after the new list is committed, so the layout manager's positions reflect the
     * new data.
     */
    private fun onListChanged(list: List<ConversationDetails>) {
        val oldList = conversationDetails
        conversationDetails = list
        mAdapter.submitList(conversationDetails) { updateScrollPosition(oldList, list) }
    }


    private fun updateScrollPosition(
        oldList: List<ConversationDetails>,
        newList: List<ConversationDetails>
    ) {
        // The commit callback can run after the fragment is detached, and requireContext would
        // throw in that case.
        if (context != null) {
            val isFirstLaunch = AppSettings.isFirstLaunch(requireContext())
            // While AppSettings reports a first launch and the user has not dragged the list,
            // every update snaps to the top.
            if (isFirstLaunch && !userScrolling) {
                mRecyclerView.scrollToPosition(0)
                return
            }
            // Runs only when both lists are non-empty and a different conversation is now first.
            // For example, if the first visible position is 3, the list is scrolled to 3. At
            // position 0 or -1 nothing is done.
            if (oldList.isNotEmpty() && newList.isNotEmpty() && oldList[0].conversation?.uid != newList[0].conversation?.uid) {
                val layoutManager = mRecyclerView.layoutManager as LinearLayoutManager
                val position = layoutManager.findFirstVisibleItemPosition()
                Logger.log("findFirstVisibleItemPosition: $position")
                if (position > 0) {
                    mRecyclerView.scrollToPosition(position)
                }
            }
        }
    }

    /**
     * Dismisses the dialog only if it is showing, then drops the reference in either case.
     */
    private fun dismissActiveDialog() {
        activeDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
        activeDialog = null
    }

    /**
     * setSupportActionBar runs after the share-mode title is set. setHasStableIds has to be called
     * before the adapter is attached to the RecyclerView, because RecyclerView throws once the
     * adapter has observers.
     */
    private fun initView(view: View) {
        Logger.log("initView")
        setHasOptionsMenu(true)
        val toolbar = view.findViewById<Toolbar>(R.id.tb_chat_list)
        toolbar.background = ContextCompat.getDrawable(requireActivity(), R.color.colorPrimary)

        val isFrSIPShareToActivity = this.activity is FrsipShareToActivity
        if (isFrSIPShareToActivity) {
            // This is a fallback title. It is replaced just below when the cast succeeds, using
            // isForwardMode.
            toolbar.title = getString(R.string.forward_message_to)
            (this.activity as? FrsipShareToActivity)?.let { shareToActivity ->
                val forwardMode = shareToActivity.isForwardMode
                toolbar.title = getString(if (forwardMode) R.string.forward_message_to else R.string.share_to)
                shareToActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                toolbar.setNavigationOnClickListener {
                    shareToActivity.finish()
                }
            }
        }
        if (this.activity is AppCompatActivity) {
            val appCompatActivity = this.activity as AppCompatActivity
            appCompatActivity.setSupportActionBar(toolbar)
        }
        this.toolbar = toolbar

        mRecyclerView = view.findViewById(R.id.chatsList)
        mAdapter = ConversationListAdapter(requireActivity()).apply {
            setListener(this@ConversationListFragment)
        }
        mAdapter.setHasStableIds(true)
        mRecyclerView.adapter = mAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        // Without an item animator, notifyItemChanged and list diffs redraw rows immediately with
        // no change animation.
        mRecyclerView.itemAnimator = null
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))

        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Only a touch drag sets the flag; programmatic scrolls never do, and nothing
                // shown resets it.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    userScrolling = true
                }
            }
        })
    }

    /**
     * The !! throws if the fragment is not attached. It is only reached on first access to
     * viewModel, which happens from lifecycle callbacks.
     */
    private fun createViewModelFactory(): ViewModelProvider.Factory {
        return ViewModelFactoryProvider.getFactory(this.activity?.application!!)
    }

    /**
     * The meaning of each index depends on the archive setting and on the array from
     * viewModel.getOptions. With archiving on, index 0 leaves a group the user belongs to and
     * clears anything else, and index 1 always clears. With archiving off, index 0 leaves a group
     * the user belongs to and otherwise opens the delete confirmation. Any other index only logs a
     * warning.
     */
    private fun onOptionSelected(dialog: DialogInterface, which: Int) {
        if (AppSettings.isMessageArchiveEnabled(context)) {
            when (which) {
                0 -> selectedDetails?.let {
                    if (it.conversation?.isGroup == true) {
                        val targetGroupUid = it.conversation?.targetGroupUid
                        if (viewModel.isGroupMember(targetGroupUid))
                            leaveGroup()
                        else
                            removeConversation()
                    } else {
                        removeConversation()
                    }
                }
                1 -> removeConversation()
                else -> Logger.warn("Invalid selection")
            }
        }
        else {
            when (which) {
                0 -> selectedDetails?.let {
                    if (it.conversation?.isGroup == true) {
                        val targetGroupUid = it.conversation?.targetGroupUid
                        if (viewModel.isGroupMember(targetGroupUid))
                            leaveGroup()
                        else
                            showDeleteDialog()
                    } else {
                        showDeleteDialog()
                    }
                }
                else -> Logger.warn("Invalid selection")
            }
        }
    }

    /**
     * Hands the whole presence map to the adapter, which decides which rows change.
     */
    private fun onPresenceUpdated(map: HashMap<*, *>) {
        Logger.warn("presence Map updated : ")
        mAdapter.updatePresence(map)
    }

    private fun onTitleChanged(title: Int) {
        toolbar?.title = getString(title)
    }

    private fun onShowHomeChanged(showHome: Boolean) {
        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(
                showHome
            )
        }
        // Replaces any navigation listener set in initView, including the one that finished
        // FrsipShareToActivity, with one that resets the view model's mode to 0.
        toolbar?.setNavigationOnClickListener { onNavigationClick(it) }
    }

    private fun onNavigationClick(v: View) {
        viewModel.setMode(0)
    }

    private fun onConversationUpdated(conversationUid: String) {
        val position = viewModel.indexOfConversation(conversationUid)
        // indexOfConversation returns -1 when the uid is not in the current list, and then no row
        // is refreshed.
        if (position > -1) {
            mAdapter.notifyItemChanged(position)
        }
    }

    /**
     * Index 2 opens the broadcast list. Index 0 passes TYPE 0 and any other index passes TYPE 1.
     * showNewChatOptions trims the array to two entries when there are no groups, so index 2 can
     * only be chosen when groups exist.
     */
    private fun onNewChatOptionSelected(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        if (which == 2) {
            val intent = Intent(activity, BroadcastListActivity::class.java)
            startActivity(intent)
            return
        }
        val intent = Intent(
            activity,
            if (DeviceUtils.isUchatApp()) UChatCreateConversationActivity::class.java else CreateConversationActivity::class.java)
                .putExtra(
                    "CreateConversationActivity.TYPE",
                    if (which == 0) 0 else 1
                )
        startActivity(intent)
    }

    /**
     * Unregistration happens in onDestroy rather than onStop, so registration lasts across stop
     * and start. The isRegistered check stops a second register call, which EventBus rejects with
     * an exception.
     */
    override fun onStart() {
        super.onStart()
        viewModel.refresh()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        // The mode is 5 for FrsipShareToActivity with a null or empty forwardMessageId, 4 when it
        // has one, and 0 for any other host.
        viewModel.setMode(
            if (activity is FrsipShareToActivity)
                if ((activity as FrsipShareToActivity).forwardMessageId.isNullOrEmpty())
                    5
                else
                    4
            else
                0
        )
        // Pushes the cached list to the adapter directly. This bypasses onListChanged, so
        // conversationDetails is only updated when listObserver fires.
        if (viewModel.conversations.value != null) {
            mAdapter.submitList(viewModel.conversations.value)
        }
        // These observers are bound to the activity's lifecycle rather than the view's. For that
        // reason onDestroy removes the list, title and showHome observers explicitly.
        viewModel.conversations.observe(requireActivity(), listObserver)
        viewModel.title.observe(requireActivity(), Observer { onTitleChanged(it) })
        viewModel.showHome.observe(requireActivity(), Observer { onShowHomeChanged(it) })
        viewModel.conversationUpdates.observe(requireActivity(), Observer{ onConversationUpdated(it) })
        // Paired with the unregister call in onDestroyView, so each view registers the receiver
        // once.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(messageReadReceiver, IntentFilter("com.welsanor.messaging.get.messages.GetMessagesManager.BROADCAST_MESSAGE_IS_READ"))
        // Presence is only observed when the server version check passes, and it is tied to
        // viewLifecycleOwner so it stops with the view.
        if (AppSettings.isServerVersionAtLeast53(context)) {
            PresenceHelper.getInstance(requireContext()).presenceMap.observe(
                viewLifecycleOwner, Observer { onPresenceUpdated(it) })
        }
    }
    override fun onItemClick(view: View, position: Int) {
        val details = conversationDetails[position]
        val isGroup = details.conversation?.isGroup ?: false

        val isFrSIPShareToActivity = this.activity is FrsipShareToActivity

        var forwardMsgId = ""
        var filesToBeShared: ArrayList<String>? = null

        if (isFrSIPShareToActivity) {
            val shareToActivity = (this.activity as FrsipShareToActivity)

            // In share mode, a group the user is not a member of cannot be opened, and the method
            // returns before any intent is built.
            if (isGroup && !viewModel.isGroupMember(details.conversation?.targetGroupUid)) {
                val toast = Toast.makeText(
                    requireActivity(),
                    R.string.share_to_group_no_access,
                    Toast.LENGTH_LONG
                )
                toast.show()
                toast.show()
                return
            }

            if (shareToActivity.isForwardMode)
                forwardMsgId = shareToActivity.forwardMessageId

            if (shareToActivity.sharedFiles.isNotEmpty()) {
                filesToBeShared = shareToActivity.sharedFiles
            }
        }

        val intent = Intent(requireActivity(), MessageListActivity::class.java)
        // The forward id is always attached, and it is an empty string unless the host is in
        // forward mode.
        intent.putExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID", forwardMsgId)
        intent.putExtra("conversation_detail", details)

        // Files are attached only when the share host has a non-empty list, so normal taps never
        // carry this extra.
        if (filesToBeShared != null && filesToBeShared.isNotEmpty())
            intent.putExtra("filesToBeShared", filesToBeShared)

        startActivity(intent)

        // Close the share screen once the conversation is opened.
        if (this.activity is FrsipShareToActivity)
            (this.activity as FrsipShareToActivity).finish()
    }

    /**
     * Same lookup as showDeleteDialog, but it clears the conversation through the view model
     * instead of deleting it, and it shows no confirmation.
     */
    fun removeConversation() {
        selectedDetails?.let {
            val isGroup = it.conversation?.isGroup ?: false
            val userId: String? = if (isGroup) it.group?.id else it.user?.id
            val serverName: String? = if (isGroup) it.group?.serverName else it.user?.serverName
            val xserverName = serverName ?: ""
            viewModel.clearConversation(it, isGroup)
            Messaging.getInstance().sendRemoveConversation(requireActivity(), userId ?: "", xserverName)
            selectedDetails = null
        }
    }

    /**
     * Stores the pressed conversation before the dialog opens, because optionsClickListener
     * reaches it only through selectedDetails.
     */
    override fun onItemLongClick(view: View, position: Int) {
        val details = conversationDetails[position]
        selectedDetails = details

        val userId: String? = if (details.conversation?.isGroup == true) details.group?.id else details.user?.id
        val serverName: String? = if (details.conversation?.isGroup == true) details.group?.serverName else details.user?.serverName

        val dialog = AppSettings.createAlertDialogBuilder(this.activity)
            .setItems(
                viewModel.getOptions(
                    details.conversation?.isGroup ?: false,
                    details.conversation?.targetGroupUid
                ), optionsClickListener
            )
        dialog.create().show()
    }

    /**
     * Does nothing for one-to-one conversations, and it leaves selectedDetails set after leaving.
     */
    fun leaveGroup() {
        selectedDetails?.let {
            val isGroup = it.conversation?.isGroup ?: false
            val userId: String? = if (isGroup) it.group?.id else it.user?.id
            val serverName: String = if (isGroup) it.group?.serverName ?: "" else it.user?.serverName ?: ""

            if (isGroup)
                viewModel.leaveGroup(requireActivity(), userId ?: "", serverName)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_toolbar_chat_list, menu)
        // Starting a new chat is not offered while the list is acting as a share or forward
        // target.
        if (activity is FrsipShareToActivity) {
            menu.findItem(R.id.new_chat).isVisible = false
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) : View {
        // With a null parent, the root element's layout parameters are ignored when inflating, and
        // the fragment manager attaches the view itself.
        return inflater.inflate(R.layout.chat_list_fragment_v2, null)
    }

    override fun onDestroyView() {
        // The receiver is unregistered before super runs, while the fragment is still attached and
        // requireActivity cannot throw.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(requireActivity())
            .unregisterReceiver(messageReadReceiver)
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.log("ConversationListFragment onDestroy called")
        // Observer removal is needed here because these LiveData were observed with the activity,
        // not the fragment, as owner.
        dismissActiveDialog()
        viewModel.conversations.removeObserver(listObserver)
        viewModel.showHome.removeObservers(requireActivity())
        viewModel.title.removeObservers(requireActivity())
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateEvent(event: UpdateEvent) {
        throw NullPointerException()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        StringBuilder().append("onMessageEvent: ")
        throw NullPointerException()
    }

    private fun showNewChatOptions() {
        // The full array is shown only when the repository has at least one group. Otherwise only
        // the first two entries are kept.
        var options = resources.getStringArray(R.array.chat_list_options)
        if (MessageRepository.getInstance(requireContext()).getGroups().isEmpty()) {
            options = arrayOf(options[0], options[1])
        }
        val builder = AppSettings.createAlertDialogBuilder(requireActivity())
                .setItems(options) { dialog, which -> onNewChatOptionSelected(dialog, which) }
        builder.create().show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.search -> {
                val intent = Intent(activity, SearchActivity::class.java)

                if (this.activity is FrsipShareToActivity) {
                    // In share mode, search receives the same forward id and shared files, and the
                    // host finishes once search starts.
                    intent.putExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID", (activity as FrsipShareToActivity).forwardMessageId)
                    intent.putExtra("filesToBeShared", (activity as FrsipShareToActivity).sharedFiles)
                    startActivity(intent)
                    (this.activity as FrsipShareToActivity).finish()
                } else {
                    startActivity(intent)
                }
                return true
            }
            R.id.new_chat -> {
                // With direct create enabled, the options dialog is skipped and
                // CreateConversationActivity opens with TYPE 1.
                if (DeviceUtils.isDirectCreateEnabled(requireContext())) {
                    val intent = Intent(
                        activity,
                        CreateConversationActivity::class.java
                    ).putExtra("CreateConversationActivity.TYPE", 1)
                    startActivity(intent)
                } else {
                    showNewChatOptions()
                }

                return true
            }
        }
        return false
    }
}
