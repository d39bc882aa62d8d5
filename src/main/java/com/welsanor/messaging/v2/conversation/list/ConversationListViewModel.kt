/*
 * Turns the repository's observed conversation list into the list a conversation screen shows, and
 * holds the screen's title and back-button state. The mediator filters and sorts every list the
 * source emits through shownConversations. refresh runs the same filter again on the last emitted
 * list, without a new query. Long-press actions go through getOptions to pick the labels, then
 * deleteConversation, clearConversation or leaveGroup. The first two write in viewModelScope, and
 * the change reaches the screen only when the observed source emits a list without that
 * conversation.
 */
package com.welsanor.messaging.v2.conversation.list

import android.app.Activity
import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.source.MessageDataSource
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.v2.models.DraftLiveData
import kotlinx.coroutines.launch
import unnamed.AppSettings
import unnamed.BaseViewModel
import unnamed.GroupMembership

/**
 * The conversations of the chat tab (and of the share screen): those neither deleted nor
 * archived, the one with the newest message first, each with its unread count.
 */
class ConversationListViewModel(
    private val mRepository: MessageDataSource,
    private val context: Application
) : BaseViewModel() {

    /**
     * The source is only observed while conversations has an active observer, since a
     * MediatorLiveData forwards its sources only when it is active.
     */
    private val source = mRepository.observeConversations()
    private val conversationList = MediatorLiveData<List<ConversationDetails>>()

    /** The conversations shown. */
    val conversations: LiveData<List<ConversationDetails>> = conversationList

    /**
     * Starts as the chat tab (chat title, no back button) until setMode is called.
     */
    private val titleData = MutableLiveData(R.string.chats)
    val title: LiveData<Int> = titleData

    private val showHomeData = MutableLiveData(false)
    val showHome: LiveData<Boolean> = showHomeData

    /** The id of a user or group whose conversation changed (its draft). */
    val conversationUpdates: LiveData<String> = DraftLiveData.holderInstance()

    init {
        // A null emission becomes an empty list, so observers of conversations never receive null.
        conversationList.addSource(source) { conversationList.value = visible(it) }
    }

    /** The list without deleted and archived conversations, newest first. */
    private fun visible(all: List<ConversationDetails>?): List<ConversationDetails> =
        shownConversations(all ?: emptyList())

    /** Reads the list again (a message was read elsewhere). */
    fun refresh() {
        // Reads the source's cached value, so a call before the first emission sets an empty list.
        conversationList.value = visible(source.value)
    }

    /**
     * 0 is the chat tab; 4 picks the conversation a message is forwarded to, 5 the one files are
     * shared to (with a back button).
     */
    fun setMode(mode: Int) {
        // Any mode other than 4 or 5, including 0, resets to the chat title with no back button.
        when (mode) {
            4 -> {
                titleData.value = R.string.forward_message_to
                showHomeData.value = true
            }
            5 -> {
                titleData.value = R.string.share_to
                showHomeData.value = true
            }
            else -> {
                titleData.value = R.string.chats
                showHomeData.value = false
            }
        }
    }

    /** The position of the conversation with the user or group id; -1 when it is not shown. */
    fun indexOfConversation(targetId: String): Int = conversations.value?.indexOfFirst {
        // A group row is matched by its group id and any other row, including one whose
        // conversation is null, by its user id, so a user and a group with the same id string are
        // kept apart; -1 also results while conversations has no value yet.
        if (it.conversation?.isGroup == true) it.group?.id == targetId else it.user?.id == targetId
    } ?: -1

    /** Whether the signed-in user takes part in the group. */
    fun isGroupMember(groupUid: Long?): Boolean =
        groupUid != null && MessageRepository.getInstance(context).isMemberOfGroup(groupUid)

    /**
     * The options of a long-pressed conversation: leaving a group the user is in, then archiving
     * (where the server keeps archives) or deleting.
     */
    fun getOptions(isGroup: Boolean, groupUid: Long?): Array<String> {
        val options = ArrayList<String>()
        // isGroupMember does a blocking repository lookup, so building the options holds the
        // calling thread until the database answers.
        val member = isGroup && isGroupMember(groupUid)
        if (member) options.add(context.getString(R.string.leave_group))
        // Example: a group member with archiving off gets only the leave option, and with
        // archiving on gets leave and archive; a non-member or one-to-one conversation gets
        // archive when it is on, otherwise delete.
        if (AppSettings.isMessageArchiveEnabled(context)) {
            options.add(context.getString(R.string.archive))
        } else if (!member) {
            options.add(context.getString(R.string.delete))
        }
        return options.toTypedArray()
    }

    /** Deletes the conversation here (it comes back with a new message). */
    fun deleteConversation(details: ConversationDetails, isGroup: Boolean) {
        val conversation = details.conversation ?: return
        // The write runs in viewModelScope, so it is cancelled along with the scope if the view
        // model is cleared first; the list updates only through the observed source.
        viewModelScope.launch { mRepository.softDeleteConversation(conversation) }
    }

    /** Archives the conversation. */
    fun clearConversation(details: ConversationDetails, isGroup: Boolean) {
        val conversation = details.conversation ?: return
        viewModelScope.launch { mRepository.archiveConversation(conversation) }
    }

    /**
     * Delegates entirely to GroupMembership; this view model keeps no state for it.
     */
    fun leaveGroup(activity: Activity, groupId: String, serverName: String) {
        GroupMembership.leave(activity, groupId, serverName)
    }

    /**
     * A row is dropped only when a flag is true, so a row with a null conversation stays; a row
     * without a display message sorts as time 0, after every dated one. Example: rows dated 10,
     * undated and 20 come out 20, 10, undated.
     */
    companion object {
        /** The conversations neither deleted nor archived, the newest message first. */
        @JvmStatic
        fun shownConversations(all: List<ConversationDetails>): List<ConversationDetails> =
            all.filter { it.conversation?.isDeletedByUser != true && it.conversation?.isArchivedByUser != true }
                .sortedByDescending { it.displayMessage?.message?.dateTime?.time ?: 0L }
    }
}
