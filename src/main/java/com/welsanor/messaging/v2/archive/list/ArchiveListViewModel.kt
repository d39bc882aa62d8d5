/*
 * Filters the repository's live conversation list down to archived ones the user has not deleted,
 * newest first, and exposes it with unarchive progress and results. archived mirrors source
 * through MediatorLiveData, so it is recomputed on every change while observed;
 * refreshConversations recomputes it on demand.
 */
package com.welsanor.messaging.v2.archive.list

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.source.MessageDataSource
import com.welsanor.messaging.v2.models.DraftLiveData
import kotlinx.coroutines.launch
import unnamed.BaseViewModel

/**
 * The archived conversations, the one with the newest message first; unarchiving puts one back
 * in the chat list.
 */
class ArchiveListViewModel(
    private val mRepository: MessageDataSource,
    private val context: Application
) : BaseViewModel() {

    private val source = mRepository.observeConversations()
    private val archived = MediatorLiveData<List<ConversationDetails>>()
    private val operationStatus = MutableLiveData<Boolean>()
    private val operationResult = MutableLiveData<Int>()

    init {
        // A MediatorLiveData observes its sources only while it has active observers itself, so no
        // filtering runs while no screen observes it.
        archived.addSource(source) { archived.value = archivedOf(it) }
    }

    fun getArchivedConversations(): LiveData<List<ConversationDetails>> = archived

    /** The id of a user or group whose conversation changed (its draft). */
    fun getChangedConversationId(): LiveData<String> = DraftLiveData.holderInstance()

    /** Whether an unarchiving is running. */
    fun getOperationStatus(): LiveData<Boolean> = operationStatus

    /** How many conversations the last unarchiving put back. */
    fun getOperationResult(): LiveData<Int> = operationResult

    fun refreshConversations() {
        // A source with no value yet gives an empty list.
        archived.value = archivedOf(source.value)
    }

    /** The position of the conversation with the user or group id; -1 when it is not shown. */
    fun findPosition(targetId: String): Int = archived.value?.indexOfFirst {
        // Groups are matched by group id and single chats by user id; a list not yet filled also
        // gives -1.
        if (it.conversation?.isGroup == true) it.group?.id == targetId else it.user?.id == targetId
    } ?: -1

    /** The options of a long-pressed archived conversation. */
    fun getDialogOptions(isGroup: Boolean, groupUid: Long?): Array<String> =
        arrayOf(context.getString(R.string.unarchive))

    fun unarchiveConversation(details: ConversationDetails, isGroup: Boolean) {
        // Without a conversation nothing starts and the status is left unchanged.
        val conversation = details.conversation ?: return
        operationStatus.value = true
        // viewModelScope runs on the main thread, so the LiveData values are set directly.
        viewModelScope.launch {
            operationResult.value = mRepository.unArchiveConversation(conversation)
            operationStatus.value = false
        }
    }

    companion object {
        /** The archived conversations (not deleted), the newest message first. */
        @JvmStatic
        fun archivedOf(all: List<ConversationDetails>?): List<ConversationDetails> =
            all.orEmpty().filter { it.conversation?.isArchivedByUser == true && it.conversation?.isDeletedByUser != true }
                .sortedByDescending { it.displayMessage?.message?.dateTime?.time ?: 0L }
    }
}
