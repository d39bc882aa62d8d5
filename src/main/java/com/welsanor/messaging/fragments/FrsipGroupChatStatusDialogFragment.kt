/*
 * Shows, for one group chat message, which participants have had it delivered and which have read
 * it, as a scrolling list split into sections with headers. newInstance builds the argument
 * Bundle, and onCreateView reads it back and builds an Adapter, a RecyclerView and an empty-state
 * placeholder inside a FrameLayout. The Adapter follows the view lifecycle. On resume it loads the
 * group, its participants and the status rows on the IO dispatcher and turns them into header and
 * item entries. It then replaces its list on the main thread, tells the fragment, and redraws.
 * While resumed, a database listener triggers the same reload, and on pause the listener is
 * removed and running loads are cancelled.
 */
package com.welsanor.messaging.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.messaging.R
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.database.MessageStatusDB
import com.welsanor.messaging.fragments.FrsipGroupChatStatusDialogFragment.Companion.StatusViewType
import com.welsanor.messaging.fragments.FrsipGroupChatStatusDialogFragment.Companion.TimeStampType
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.ParticipantUser
import com.welsanor.messaging.v2.data.source.MessageRepository
import java.text.DateFormat
import java.util.Date
import kotlin.LazyThreadSafetyMode
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.core.content.ContextCompat
import com.welsanor.messaging.network.MessageStatusRequest
import unnamed.AppSettings
import unnamed.CrosssiteNameResolver
import unnamed.Logger
import unnamed.ViewTintUtils

class FrsipGroupChatStatusDialogFragment : Fragment() {

    companion object {

        /**
         * Argument keys shared by newInstance, which writes them, and onCreateView, which reads
         * them back.
         */
        private const val BUNDLE_SERVER_NAME = "bundle_server_name"
        private const val BUNDLE_ROOM_ID = "bundle_room_id"
        private const val BUNDLE_MESSAGE_ID = "bundle_message_id"
        private const val BUNDLE_TYPE = "bundle_message_type"
        /**
         * onCreateView compares the stored type against this value to set isDefaultMessageType.
         */
        private const val MESSAGE_TYPE_DEFAULT = 1

        /**
         * Returns only the argument Bundle, not a fragment, so the caller must attach it as the
         * fragment's arguments; the type is always written as the default.
         */
        fun newInstance(serverName: String, roomId: String, messageId: String): Bundle {
            val bundle = Bundle()
            bundle.putString(BUNDLE_SERVER_NAME, serverName)
            bundle.putString(BUNDLE_ROOM_ID, roomId)
            bundle.putString(BUNDLE_MESSAGE_ID, messageId)
            bundle.putInt(BUNDLE_TYPE, MESSAGE_TYPE_DEFAULT)
            return bundle
        }

        /**
         * value is the int RecyclerView passes around as the view type; INVALID is what
         * getItemViewType returns for a position outside the list, and onCreateViewHolder throws
         * on it.
         */
        enum class StatusViewType(val value: Int) {
            HEADER(1),
            ITEM(2),
            INVALID(-1)
        }

        enum class TimeStampType {
            DELIVERED,
            READ
        }
    }

    /**
     * One list row: a HEADER carries only text, an ITEM carries only a MessageStatusItem, and
     * onBindViewHolder reads whichever field matches viewType.
     */
    class StatusListEntry {
        val viewType: StatusViewType
        val text: String?
        val item: MessageStatusItem?

        constructor(viewType: StatusViewType, text: String? = null, item: MessageStatusItem? = null) {
            this.viewType = viewType
            this.text = text
            this.item = item
        }

        /**
         * check throws IllegalStateException for an empty header string, so every header row has
         * visible text.
         */
        constructor(header: String) :
                this(StatusViewType.HEADER, header.also { check(it.isNotEmpty()) { "Header type must have a header String" } }, null)

        /**
         * The row shows the user held inside item.
         */
        constructor(participantUser: ParticipantUser, item: MessageStatusItem) :
                this(StatusViewType.ITEM, null, item)

    }

    /**
     * Every view is created in onCreateViewHolder as one of the two AppCompatTextView subclasses
     * below, so this cast holds.
     */
    class StatusViewHolder(val viewType: Int, view: View) : RecyclerView.ViewHolder(view) {
        val textView = itemView as AppCompatTextView
    }

    /**
     * One timestamp for one participant; a status row with both a delivered and a read date yields
     * two of these.
     */
    data class MessageStatusItem(val type: TimeStampType,
                                 val participantUser: ParticipantUser,
                                 val timestamp: Long)


    class GroupChatStatusListHeader(context: Context) : AppCompatTextView(context) {
        companion object {

            /**
             * Kept in the companion, so every header instance is assigned this same LayoutParams
             * object; headers span the full width.
             */
            private val defaultLayoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)

            @Suppress("unused")
            @JvmStatic
            val LAYOUT_PARAMS: FrameLayout.LayoutParams
                get() = defaultLayoutParams
        }

        init {
            // bigger text
            this.textSize = 20f
            this.gravity = Gravity.LEFT

            layoutParams = defaultLayoutParams
            ViewTintUtils.setTextColor(this, Color.BLACK)
            ViewTintUtils.setBackgroundColor(this, ContextCompat.getColor(context, R.color.light_gray))

            // Padding is converted from dp to pixels so the spacing scales with screen density:
            // 20dp on the sides, 10dp above and below.
            val textPaddingHorizontal = AppSettings.dpToPixels(context, 20)
            val textPaddingVertical = AppSettings.dpToPixels(context, 10)

            this.setPadding(textPaddingHorizontal, textPaddingVertical,
                    textPaddingHorizontal, textPaddingVertical)

        }
    }

    /**
     * Item row view; unlike the header, it wraps its width and has no background color set.
     */
    class GroupChatStatusListItem(context: Context) : AppCompatTextView(context) {
        companion object {

            private val defaultLayoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)

            @Suppress("unused")
            @JvmStatic
            val LAYOUT_PARAMS: FrameLayout.LayoutParams
                get() = defaultLayoutParams
        }

        init {
            this.textSize = 17f
            this.gravity = Gravity.LEFT

            layoutParams = defaultLayoutParams
            ViewTintUtils.setTextColor(this, Color.BLACK)
            val textPaddingHorizontal = AppSettings.dpToPixels(context, 20)
            val textPaddingVertical = AppSettings.dpToPixels(context, 13)
            this.setPadding(textPaddingHorizontal, textPaddingVertical,
                    textPaddingHorizontal, textPaddingVertical)


        }
    }

    /**
     * The constructor ids are used only for the first load in onResume; later reloads use the
     * copies kept in the private m-fields.
     */
    class Adapter(
            private val context: Context,
            var roomId: String,
            var msgId: String,
            var serverName: String,
            private val owner: Lifecycle)
        : RecyclerView.Adapter<StatusViewHolder>(), CoroutineScope, LifecycleObserver {

        var onItemsChangedListener: ((List<StatusListEntry>) -> Unit)? = null

        /**
         * Set by updateRoomInfo and read back as its default arguments on database-driven reloads,
         * so reading them before the first load would throw UninitializedPropertyAccessException.
         */
        private lateinit var mRoomId: String
        private lateinit var mMsgId: String
        private lateinit var mServerName: String

        private lateinit var mGroup: Group

        /**
         * A SupervisorJob keeps one failed child from cancelling the others, and onPause cancels
         * only its children, so the job still works after the next resume.
         */
        private val job = SupervisorJob()

        /**
         * Coroutines started with launch run on the main thread, where the adapter's list and
         * views may be touched.
         */
        override val coroutineContext: CoroutineContext by lazy {
            Dispatchers.Main + job
        }
        private val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        /**
         * A single Date reused for every bound row: its time is reset before each format instead
         * of allocating a new Date.
         */
        private val date = Date()
        private val selfUserIdLazy by lazy(LazyThreadSafetyMode.NONE) {
            Profile.getUserId(context)
        }

        private fun getDatabase() = databaseLazy

        private fun getSelfUserId() = selfUserIdLazy

        private val uiScope = CoroutineScope(coroutineContext)
        /**
         * Uses the same job as the main context, so IO work is grouped under that same job.
         */
        private val ioScope = CoroutineScope(Dispatchers.IO + job)

        private val helperLazy by lazy {createDeliveryHelper()}
        private fun createDeliveryHelper() = MessageStatusRequest
        private val databaseLazy by lazy { createDatabase() }

        private fun createDatabase() = MessageStatusDB.getInstance(context)

        /**
         * Kept as one field so that registerListener and unregisterListener receive the same
         * lambda instance; a new lambda at unregister time would not match the registered one.
         */
        private val databaseChangedListener: () -> Unit = { onDatabaseChanged() }

        /**
         * Reloads with the stored ids through the default arguments, on the main-dispatcher scope.
         */
        private fun onDatabaseChanged() = launch {
            updateRoomInfo()
        }

        /**
         * Replaced as a whole by submitItems and never changed in place.
         */
        private var items: List<StatusListEntry> = emptyList()

        /**
         * Registering makes the annotated onResume and onPause run with the owner's lifecycle
         * events.
         */
        init {
            owner.addObserver(this)
        }

        /**
         * Adapts a Kotlin lambda to the resolver's callback interface.
         */
        private class NameResolvedCallback(private val callback: (String) -> Unit) : CrosssiteNameResolver.Callback {
            override fun onNameResolved(name: String) {
                callback(name)
            }

        }


        /**
         * Local users get their name at once through the callback; cross-site users are resolved
         * by CrosssiteNameResolver against their server's domain, and the callback runs when that
         * resolution reports a name.
         */
        private fun resolveUserName(context: Context, user: ParticipantUser, callback: (String) -> Unit) {
            if (!user.user.isCrosssite(context)) {
                callback(user.user.getName(context))
            } else {
                CrosssiteNameResolver.resolveName(context, user.user.id, DomainManager.getServerDomain(context, user.user.serverName), NameResolvedCallback(callback))
            }
        }

        /**
         * A position past the end of the list yields INVALID (-1) instead of throwing.
         */
        override fun getItemViewType(position: Int): Int {
            return items.getOrNull(position)?.viewType?.value
                    ?: StatusViewType.INVALID.value
        }

        /**
         * Only HEADER and ITEM values reach here from getItemViewType for valid positions; any
         * other value throws.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatusViewHolder {
            val view =
                    when (viewType) {
                        StatusViewType.HEADER.value -> GroupChatStatusListHeader(parent.context)
                        StatusViewType.ITEM.value -> GroupChatStatusListItem(parent.context)
                        else -> throw IllegalStateException("unrecongnized viewtype: $viewType")
                    }

            return StatusViewHolder(viewType, view)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: StatusViewHolder, _position: Int) {
            // A stale position outside the current list leaves the holder unchanged.
            val item = items.getOrNull(_position) ?: return
            when (item.viewType) {
                StatusViewType.HEADER -> {
                    holder.textView.text = item.text
                }

                StatusViewType.ITEM -> {
                    // The !! relies on ITEM entries always being built with a non-null item, as
                    // the ITEM constructor does.
                    item.item!!.let { item ->
                        resolveUserName(context, item.participantUser) { name ->
                            // the holder may have been rebound while the name was resolved
                            if (holder.adapterPosition != _position)
                                return@resolveUserName

                            // The timestamp is set on the shared Date and formatted with the short
                            // date and short time style of the default locale, then shown after
                            // the resolved name.
                            date.time = item.timestamp
                            val text = dateFormat.format(date)

                            holder.textView.text = "$name: $text"
                        }
                    }
                }

                else -> {
                }
            }
        }

        fun registerDatabaseListener() {
            getDatabase().registerListener(databaseChangedListener)
        }
        fun unregisterDatabaseListener() {
            getDatabase().unregisterListener(databaseChangedListener)
        }

        /**
         * The listener is removed before children are cancelled, so a database change can no
         * longer start a reload once loads have stopped.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun onPause() {
            Logger.d("Adapter onPause")
            unregisterDatabaseListener()
            job.cancelChildren()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun onResume() {
            // Unregistering first keeps a repeated resume from registering twice. The listener is
            // added only after the first load finishes, so the m-fields are set before
            // onDatabaseChanged reads them. If the load throws, the listener is never registered.
            launch {
                unregisterDatabaseListener()
                updateRoomInfo(roomId, msgId, serverName)
                registerDatabaseListener()
            }
        }

        /**
         * The listener runs before notifyDataSetChanged, so the empty-state switch happens first.
         */
        fun submitItems(list: List<StatusListEntry>) {
            items = list
            onItemsChangedListener?.invoke(items)
        }

        @SuppressLint("NotifyDataSetChanged")
        suspend fun updateRoomInfo(roomId: String = mRoomId, msgId: String = mMsgId, serverName: String = mServerName)
        {
            Logger.d("updateRoomInfo, roomId:$roomId, msgId:$msgId, serverName:$serverName")
            // Stored so that later calls with no arguments reload the same message.
            mRoomId = roomId
            mMsgId = msgId
            mServerName = serverName

            // The query and list building run on the IO dispatcher; the result returns to the
            // caller's main-thread coroutine.
            val list = withContext(ioScope.coroutineContext) {
                // Throws NullPointerException if the repository has no group for this room, which
                // fails the load.
                mGroup = MessageRepository.getInstance(context).getGroup(mRoomId, serverName)!!
                val participants = MessageRepository.getInstance(context).getParticipants(mGroup.uid)
                val statusList = getDatabase().getStatuses(MessageStatusDB.TableClass.GROUP_CHAT, msgId, null, true)
                val self = getSelfUserId()
                Logger.d("updateRoomInfo, self:$self, statusList size:${statusList.size}, ${statusList.joinToString {"user: ${it.byUser}"}}")

                val s = System.nanoTime()
                // Each status is matched to a participant by user id, and statuses from users not
                // in the participant list are dropped. Each match gives zero to two items: a
                // status with delivered 100 and read 200 for user A yields DELIVERED(A,100) and
                // READ(A,200). groupBy keeps status order within each type.
                val listSecond = statusList.flatMap { status ->
                    participants.firstOrNull { it.user.id == status.byUser }
                            ?.let { participant ->
                                listOfNotNull(
                                        status.deliveredDateL?.let { MessageStatusItem(TimeStampType.DELIVERED, participant, it) },
                                        status.readDateL?.let { MessageStatusItem(TimeStampType.READ, participant, it) }
                                )
                            }
                            ?: emptyList()
                }
                        .groupBy { it.type }

                // Sets the section order: delivered first, then read.
                val order = listOf(TimeStampType.DELIVERED, TimeStampType.READ)

                // For each type in order, takes its group and emits a header followed by its
                // items. With two delivered and one read item the result is header D, D1, D2,
                // header R, R1, which is five entries.
                val listSecond2 =
                        order
                                .flatMap { type ->
                                    listSecond.entries.filter { it.key == type}
                                }
                                .flatMap {
                                    val type = it.key
                                    val items = it.value

                                    val header =
                                            if (items.isEmpty())
                                                emptyList()
                                            else {
                                                val text = when (type) {
                                                    TimeStampType.DELIVERED -> context.getString(R.string.group_chat_status_delivered_time)
                                                    TimeStampType.READ -> context.getString(R.string.group_chat_status_read_time)
                                                }
                                                val list = mutableListOf<StatusListEntry>()
                                                list += StatusListEntry(text)

                                                items.mapTo(list) { StatusListEntry(it.participantUser, it) }
                                                list
                                            }

                                    header
                                }.plus(
                                        listSecond.filter { it.key !in order }.flatMap {
                                            val type = it.key
                                            val items = it.value

                                            val header =
                                                    if (items.isEmpty())
                                                        emptyList()
                                                    else {
                                                        val text = when (type) {
                                                            TimeStampType.DELIVERED -> context.getString(R.string.group_chat_status_delivered_time)
                                                            TimeStampType.READ -> context.getString(R.string.group_chat_status_read_time)
                                                        }
                                                        val list = mutableListOf<StatusListEntry>()
                                                        list += StatusListEntry(text)

                                                        items.mapTo(list) { StatusListEntry(it.participantUser, it) }
                                                        list
                                                    }

                                            header
                                        }
                                )



                // Logs how long building the list took, in nanoseconds, and its final size.
                Logger.i("approach 2 calculated, took: ${System.nanoTime() - s} nanoseconds," +
                        " list size:${listSecond2.size}")
                listSecond2

            }
            // Back on the main thread here, so replacing items and notifying happen together.
            submitItems(list)
            // notifyDataSetChanged runs right after items has been replaced, on the same main
            // thread pass.
            notifyDataSetChanged()
        }
    }

    private lateinit var mServerName: String
    private lateinit var mRoomId: String
    private lateinit var mMsgId: String

    private lateinit var mAdapter: Adapter
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mRootView: ViewGroup

    private lateinit var mEmptyPlaceHolderTextView: AppCompatTextView

    /**
     * Runs on every submitItems call and shows either the placeholder or the list, never both.
     */
    private fun updateEmptyState(data: List<StatusListEntry>) {
        if (data.isEmpty()) {
            mEmptyPlaceHolderTextView.visibility = View.VISIBLE
            mRecyclerView.visibility = View.GONE
        } else {
            mEmptyPlaceHolderTextView.visibility = View.GONE
            mRecyclerView.visibility = View.VISIBLE
        }
    }
    /**
     * True when the bundle's type equals the default or is absent, because getInt falls back to
     * the default.
     */
    private var isDefaultMessageType = true

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // A missing argument logs an error, finishes the host activity and returns no view; the
        // two checks below do the same.
        mRoomId = arguments?.getString(BUNDLE_ROOM_ID) ?: run {
            Logger.e("no mRoomId")
            requireActivity().finish()
            return null
        }

        mMsgId = arguments?.getString(BUNDLE_MESSAGE_ID) ?: run {
            Logger.e("no mMsgId")
            requireActivity().finish()
            return null
        }

        mServerName = arguments?.getString(BUNDLE_SERVER_NAME) ?: run {
            Logger.e("no mServerName")
            requireActivity().finish()
            return null
        }

        isDefaultMessageType = arguments?.getInt(BUNDLE_TYPE, MESSAGE_TYPE_DEFAULT) == MESSAGE_TYPE_DEFAULT



        // The adapter observes the fragment view lifecycle, so loading starts on ON_RESUME and stops on
        // ON_PAUSE.
        mAdapter = Adapter(requireContext(), mRoomId, mMsgId, mServerName, viewLifecycleOwner.lifecycle)
        // Until the first load submits a list, both views are visible and the placeholder, added
        // last, draws on top of the empty list.
        mAdapter.onItemsChangedListener = { updateEmptyState(it) }
        mRecyclerView = RecyclerView(inflater.context).apply {
            this.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            this.layoutManager = LinearLayoutManager(inflater.context, RecyclerView.VERTICAL, false)
            this.adapter = mAdapter
        }

        mEmptyPlaceHolderTextView = AppCompatTextView(inflater.context).apply {
            setText(R.string.message_status_group_status_empty_place_holder)

            this.textSize = 30f
            this.gravity = Gravity.CENTER
            ViewTintUtils.setTextColor(this, Color.BLACK)
        }

        // Child order matters: the placeholder is added after the RecyclerView, so it is drawn
        // over it when both are visible.
        mRootView = FrameLayout(inflater.context).apply {
            addView(mRecyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addView(mEmptyPlaceHolderTextView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        return mRootView
    }
}
