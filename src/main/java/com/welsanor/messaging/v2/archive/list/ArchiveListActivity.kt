/*
 * Shows the archived conversations in a list, opens one on tap, and offers to unarchive it on long
 * press. The view model supplies the list as LiveData. Each new list is stored in `conversations`,
 * handed to the adapter, and the scroll position is adjusted once the adapter has applied it. A
 * message-read broadcast and every `onResume` ask the view model to reload. A changed conversation
 * id refreshes just that row, and presence maps go straight to the adapter when presence is
 * enabled. A long press keeps the item in `pendingDetails` until a dialog choice unarchives it.
 */
package com.welsanor.messaging.v2.archive.list

import android.app.AlertDialog
import org.json.JSONObject
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsiplibrary.presence.PresenceHelper
import com.welsanor.messaging.R
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.v2.activity.IMBaseActivity
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.message.list.MessageListActivity
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.AppSettings
import androidx.core.content.ContextCompat
import unnamed.EdgeToEdgeHelper
import unnamed.ConversationItemListener
import com.welsanor.messaging.v2.conversation.list.ConversationListAdapter
import com.welsanor.messaging.v2.xmpp.XmppMessageUtils
import unnamed.Logger
import unnamed.MessageEvent
import unnamed.UpdateEvent
import unnamed.ViewModelFactoryProvider

/** Displays archived 1:1 and group conversations. */
class ArchiveListActivity : IMBaseActivity(), ConversationItemListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ConversationListAdapter
    /**
     * Mirrors the list last given to the adapter; the click handlers index into it, so their
     * positions refer to this list.
     */
    private var conversations: List<ConversationDetails> = emptyList()
    private var toolbar: Toolbar? = null
    /**
     * Becomes true on the first drag and is never reset, so from then on the observer no longer
     * jumps back to the top.
     */
    private var userScrolled = false

    private val handler = Handler()

    private val viewModel: ArchiveListViewModel by viewModels {
        ViewModelFactoryProvider.getFactory(application!!)
    }

    /**
     * Runs for every list the view model emits. The scroll logic sits in the `submitList` commit
     * callback so that it acts only after the adapter has applied the new list.
     */
    private val conversationsObserver = Observer<List<ConversationDetails>> { newList ->
        val oldList = conversations
        conversations = newList
        adapter.submitList(conversations) {
            // When `AppSettings.isFirstLaunch` is true and the user has not dragged, the list is
            // pinned to position 0.
            val isConversationBottomReached = AppSettings.isFirstLaunch(this@ArchiveListActivity)
            if (isConversationBottomReached && !userScrolled) {
                recyclerView.scrollToPosition(0)
            } else if (oldList.isNotEmpty() && newList.isNotEmpty() && oldList[0].conversation?.uid != newList[0].conversation?.uid) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                Logger.debug("findFirstVisibleItemPosition: $firstVisiblePosition")
                if (firstVisiblePosition > 0) {
                    recyclerView.scrollToPosition(firstVisiblePosition)
                }
            }
        }
    }

    private var pendingDetails: ConversationDetails? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.applyInsetPadding = true
        setContentView(R.layout.archive_list_fragment)
        initView()
        toolbar?.title = getString(R.string.archive)
        // Seeds the adapter from a value the view model already holds, before observing; `observe`
        // then delivers that same value to the observer as well.
        if (viewModel.getArchivedConversations().value != null) {
            val data = viewModel.getArchivedConversations().value!!
            adapter.submitList(data)
        }
        viewModel.getArchivedConversations().observe(this, conversationsObserver)
        // The `!!` throws if the view model posts a null id.
        viewModel.getChangedConversationId().observe(this) { refreshItem(it!!) }
        // Registered here and unregistered in `onDestroy`, so reloads on message-read broadcasts
        // happen for the whole life of the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            messageReadReceiver,
            IntentFilter("com.welsanor.messaging.get.messages.GetMessagesManager.BROADCAST_MESSAGE_IS_READ")
        )
        // Presence is observed only when enabled; otherwise the adapter never receives a presence
        // map.
        if (AppSettings.isPresenceEnabled(this)) {
            val presenceHelper = PresenceHelper.getInstance(this)
            val presenceData = presenceHelper.presenceMap
            presenceData.observe(this) { updatePresence(it) }
        }
    }

    override fun getToolbarColor(): Int {
        return R.color.colorPrimaryDark
    }

    private fun initView() {
        Logger.debug("initView")
        val toolbar = findViewById<Toolbar>(R.id.tb_chat_list)
        toolbar.background = ContextCompat.getDrawable(this, R.color.colorPrimary)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setTitle(getString(R.string.archive))
        }
        toolbar.setNavigationOnClickListener { finish() }
        this.toolbar = toolbar

        recyclerView = findViewById(R.id.chatsList)
        adapter = ConversationListAdapter(this)
        adapter.setListener(this)
        adapter.setHasStableIds(true)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        // With no item animator, row changes and rebinds show at once without animation.
        recyclerView.itemAnimator = null
        recyclerView.setHasFixedSize(true)

        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Only a finger drag counts; the `scrollToPosition` calls in the observer do not
                // enter the dragging state, so they never set the flag.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    userScrolled = true
                }
            }
        })
    }

    private fun refreshItem(position: String) {
        // The view model maps the conversation id to an adapter position; -1 means not found, and
        // then no row is refreshed.
        val adapterPosition = viewModel.findPosition(position)
        if (adapterPosition > -1) {
            adapter.notifyItemChanged(adapterPosition)
        }
    }

    private fun updatePresence(presenceMap: HashMap<String, JSONObject>) {
        Logger.info("presence Map updated : ")
        adapter.updatePresence(presenceMap)
    }

    private val messageReadReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // The action is checked again even though the filter matches only this action.
            if (intent.action == "com.welsanor.messaging.get.messages.GetMessagesManager.BROADCAST_MESSAGE_IS_READ") {
                viewModel.refreshConversations()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.debug("ConversationListFragment onDestroy called")
        dismissDialog()
        // Balances the registration made in `onCreate`.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReadReceiver)
        viewModel.getArchivedConversations().removeObserver(conversationsObserver)
        viewModel.getOperationStatus().removeObservers(this)
        viewModel.getOperationResult().removeObservers(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateEvent(event: UpdateEvent) {
        throw NullPointerException()
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onMessageEvent(event: MessageEvent) {
        StringBuilder().append("onMessageEvent: ")
        throw NullPointerException()
    }

    override fun onResume() {
        super.onResume()
        viewModel.refreshConversations()
    }

    override fun onItemClick(view: View, position: Int) {
        // `position` comes from the adapter and is used directly as an index into `conversations`.
        val details = conversations[position]
        val conv = details.conversation
        val isGroup = conv != null && conv.isGroup
        val intent = Intent(this, MessageListActivity::class.java)
        // An empty string is passed under the forward-message key, alongside the selected
        // conversation.
        intent.putExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID", "")
        intent.putExtra("conversation_detail", details)
        startActivity(intent)
    }

    override fun onItemLongClick(view: View, position: Int) {
        val details = conversations[position]
        // Remembered for `unarchiveSelected`, which reads and clears it after the dialog choice.
        pendingDetails = details
        val id = if (details.conversation?.isGroup == true) {
            details.group?.id
        } else {
            details.user?.id
        }
        val name = if (details.conversation?.isGroup == true) {
            details.group?.serverName
        } else {
            details.user?.serverName
        }
        val builder = AppSettings.createAlertDialogBuilder(this)
        // The view model builds the option list from whether this is a group and from its target
        // group uid.
        val items = viewModel.getDialogOptions(
            details.conversation?.isGroup == true,
            details.conversation?.targetGroupUid
        )
        builder.setItems(items, dialogClickListener).create().show()
    }

    private var dialog: AlertDialog? = null

    private val dialogClickListener =
        DialogInterface.OnClickListener { _, which ->
            when (which) {
                0 -> unarchiveSelected()
                else -> Logger.info("Invalid selection")
            }
        }

    /** Unarchives the selected conversation. */
    fun unarchiveSelected() {
        // Does nothing when no item is pending, so a repeated call after clearing is a no-op.
        pendingDetails?.let { details ->
            val isGroup = details.conversation?.isGroup == true
            val id = if (isGroup) {
                details.group?.id
            } else {
                details.user?.id
            }
            val name = if (isGroup) {
                // Missing names fall back to an empty string, and a missing id does the same at
                // the notify call.
                details.group?.serverName ?: ""
            } else {
                details.user?.serverName ?: ""
            }

            // The view model performs the unarchive; `XmppMessageUtils` is then told the
            // conversation changed, using its id, name and group flag.
            viewModel.unarchiveConversation(details, isGroup)
            XmppMessageUtils.getInstance(this).notifyConversationUpdate(this, id ?: "", name, isGroup)
            pendingDetails = null
        }
    }

    /**
     * Dismisses the dialog if it is showing.
     */
    fun dismissDialog() {
        // Dismisses only a dialog that is still showing, then drops the reference either way.
        if (dialog != null) {
            if (dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        }
        dialog = null
    }
}
