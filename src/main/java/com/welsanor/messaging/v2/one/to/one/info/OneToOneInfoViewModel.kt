/*
 * Keeps the state of a one-to-one conversation's info screen: the conversation, its messages, the
 * group ids of its user, non-audio attachment figures and contact details. It also runs the
 * actions that delete the conversation or attach a number to it. Every message-derived LiveData is
 * a switchMap chain rooted at _mConversation, which is fixed once in init. Database work goes
 * through MessageDataSource inside viewModelScope. Switching to SMS first asks the server through
 * a Volley request and only then links the returned user to the conversation.
 */
package com.welsanor.messaging.v2.one.to.one.info

import android.app.Application
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.android.volley.VolleyError
import com.welsanor.contacts.refactor.fetch.FetchContacts
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.messaging.R
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.network.MessagingRequest
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.data.source.MessageDataSource
import com.welsanor.messaging.v2.data.source.MessageRepository
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import unnamed.AvatarLoader
import unnamed.BaseViewModel
import unnamed.Logger
import unnamed.RequestManager

class OneToOneInfoViewModel(
    private val mRepository: MessageDataSource,
    private val context: Application,
    private val savedState: Bundle?
) : BaseViewModel() {
    /**
     * Assigned at most once, by setConversation during init or by the fallback in init. Every
     * derived LiveData below observes whichever instance is set here.
     */
    private lateinit var _mConversation: LiveData<ConversationDetails>
    val conversation: LiveData<ConversationDetails>
    val messages: LiveData<List<MessageDetails>>
    val messageIds: LiveData<List<Long>>
    val attachmentCount: LiveData<Int>
    val lastAttachmentIndex: LiveData<Int>
    private var displayName = MutableLiveData("")

    var contactName = MutableLiveData("")
        private set
    var jobTitle = MutableLiveData("")
        private set

    init {
        if (savedState != null && savedState.getSerializable("conversation_detail") != null) {
            val details =
                savedState.getSerializable("conversation_detail") as ConversationDetails
            setConversation(details)
        }
        // This fallback applies when there was no saved detail or the detail had no conversation,
        // so the chains below always have a source. This class never gives it a value.
        if (!::_mConversation.isInitialized) {
            _mConversation = MutableLiveData<ConversationDetails>()
        }
        conversation = _mConversation
        // A detail that is null or has no conversation uid maps to an empty LiveData, so messages
        // then never emits.
        messages = _mConversation.switchMap {
            loadMessages(it) ?: MutableLiveData()
        }
        messageIds = _mConversation.switchMap {
            countMessagesForUser(it)
        }
        attachmentCount = messages.switchMap {
            countNonAudioAttachments(it)
        }
        lastAttachmentIndex = messages.switchMap {
            computeLastAttachmentIndex(it)
        }
    }

    /**
     * Has an effect only while _mConversation is unset, which is true only inside init. After
     * init, every call returns without changing anything.
     */
    fun setConversation(conversation: ConversationDetails) {
        if (!::_mConversation.isInitialized) {
            conversation.conversation?.let {
                @Suppress("UNCHECKED_CAST")
                _mConversation = mRepository.observeConversation(it.uid) as LiveData<ConversationDetails>
            }
        }
    }

    private fun loadMessages(details: ConversationDetails?): LiveData<List<MessageDetails>>? {
        return details?.conversation?.uid?.let {
            mRepository.observeMessages(it)
        }
    }

    /**
     * Holds the list getGroupsOfUser returns for the user's uid. The list is read once for each
     * conversation emission and is not observed afterwards. With no user uid, the returned
     * LiveData never gets a value.
     */
    private fun countMessagesForUser(details: ConversationDetails?): LiveData<List<Long>> {
        return MutableLiveData<List<Long>>().apply {
            details?.user?.uid?.let {
                this.value = MessageRepository.getInstance(context).getGroupsOfUser(it)
            }
        }
    }

    /**
     * Counts messages that have an attachment whose isAudio is false. For text, image, audio,
     * image the result is 2, and an empty list gives 0.
     */
    private fun countNonAudioAttachments(list: List<MessageDetails>): LiveData<Int> {
        return MutableLiveData<Int>().apply {
            var count = 0
            list.forEach {
                if (it.attachment != null) {
                    if (it.attachment?.isAudio == false) {
                        count++
                    }
                }
            }
            this.value = count
        }
    }

    /**
     * Ends holding the index of the last non-audio attachment, or -1 if there is none; for text,
     * image, audio, image it is 3. The LiveData is new and not yet observed, so only its final
     * value is delivered.
     */
    private fun computeLastAttachmentIndex(list: List<MessageDetails>): LiveData<Int> {
        return MutableLiveData<Int>().apply {
            this.value = -1
            list.forEachIndexed { index, messageDetails ->
                if (messageDetails.attachment != null) {
                    if (messageDetails.attachment?.isAudio == false) {
                        this.value = index
                    }
                }
            }
        }
    }

    /**
     * Only a response whose success is true leads to linking, with info.username as the new user's
     * local part. A false success does nothing, and a missing field is only logged.
     */
    private fun onPrepareSmsAccountResponse(serverName: String, response: JSONObject) {
        try {
            if (response.getBoolean("success")) {
                val user = response.getJSONObject("info").getString("username")
                updateConversation(user, serverName)
            }
        } catch (e: JSONException) {
            Logger.log("Error in Parsing PrepareSMSAccount API Response: $e")
        }
    }

    private fun onPrepareSmsAccountError(error: VolleyError) {
        Toast.makeText(context, R.string.sms_not_supported, Toast.LENGTH_SHORT).show()
        Logger.log("Error in PrepareSMSAccount API Call: $error")
    }

    /**
     * serverName and id are read before deleting, and either can be null if no conversation has
     * loaded. The callback runs as soon as the calls return and does not wait for the soft delete
     * in the launched coroutine.
     */
    fun deleteConversation(callback: () -> Unit) {
        val serverName = conversation.value?.user?.serverName
        val uid = conversation.value?.user?.id

        deleteConversationInDatabase()

        Messaging.deleteConversation(context, uid, serverName)
        callback.invoke()
    }

    fun deleteConversationInDatabase() {
        viewModelScope.launch {
            _mConversation.value?.conversation?.let {
                mRepository.softDeleteConversation(it)
            }
        }
    }

    /**
     * Does nothing while the conversation has no user id. The application must be a
     * FrsipApplication, or the cast throws.
     */
    fun fetchContactDetails() {
        viewModelScope.launch {
            val convId = conversation.value?.user?.id
            Logger.log("conversation id : %s", convId)
            conversation.value?.user?.id?.let { imId ->
                Logger.log("contact id : %s", imId)
                val contactDetails = FetchContacts
                    .getContactByImUser(
                        context as FrsipApplication,
                        imId
                    )
                Logger.log("contact details : %s", contactDetails)
                Logger.log("contact department : %s", contactDetails.department)
                Logger.log("contact jobTitle : %s", contactDetails.jobTitle)
                // trim removes the space left over when one of the two name parts is empty.
                contactName.value = "${contactDetails.firstName} ${contactDetails.lastName}".trim()
                contactName.value = contactDetails.department
                jobTitle.value = contactDetails.jobTitle
            }
        }
    }

    fun loadAvatar(ivAvatar: ImageView) {
        val id = _mConversation.value?.user?.id ?: ""
        AvatarLoader.load(context, ivAvatar, id, true)
    }

    /**
     * For SMS, the number is registered with the server first, and the username it returns becomes
     * the new user's id. Otherwise, the number itself is used. A failed request shows a toast and
     * links nothing.
     */
    fun prepareSmsAccount(number: String, serverName: String, isSms: Boolean): Unit {
        if (isSms) {
            val requestQueue = RequestManager.getInstance(context)
            requestQueue.addToRequestQueue(
                MessagingRequest(
                    requestQueue,
                    MessagingRequest.MessagingAction.PrepareSMSAccount,
                    mutableMapOf(
                        "target" to number,
                        "type" to "sms",
                        "name" to (conversation.value?.user?.getDisplayName(context) ?: "")
                    ),
                    null,
                    { response ->
                        onPrepareSmsAccountResponse(
                            serverName,
                            response
                        )
                    },
                    { error -> onPrepareSmsAccountError(error) }
                )
            )
        } else {
            updateConversation(number, serverName)
        }
    }

    /**
     * Inserts the user, then links it only when the insert returned a user and a conversation is
     * loaded. Otherwise the inserted user stays unlinked.
     */
    private fun updateConversation(localPartJid: String, serverName: String) {
        viewModelScope.launch {
            val newUser = mRepository.insertUser(User(id = localPartJid, serverName = serverName))
            val conversation = conversation.value?.conversation

            if(newUser != null && conversation != null) {
                mRepository.addNewUserToExistingConversation(newUser.uid, conversation.uid)
            }
        }
    }
}
