/*
 * Renames a group in three stages: a server request, a group-chat announcement and a local save.
 * The conversation is read once from the "conversation_detail" extra, and every later step takes
 * the group and its id from it. updateGroupName queues the request. On a successful response it
 * starts a coroutine that sends a groupchat stanza carrying the new title and then stores the
 * renamed group, and it reports success to the caller right away. A failed response or a transport
 * error is reported as RequestResult.Error.
 */
package com.welsanor.messaging.v2.edit.group.name

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.viewModelScope
import com.android.volley.VolleyError
import com.welsanor.messaging.R
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.network.MessagingRequest
import com.welsanor.messaging.util.XmppConnectionUtils
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.source.MessageDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import unnamed.BaseViewModel
import unnamed.CrossSitePacketExtension
import unnamed.TitlePacketExtension
import unnamed.JidUtils
import unnamed.Logger
import unnamed.RequestResult

class EditGroupNameDialogViewModel(
    private val repository: MessageDataSource,
    private val application: Application,
    private val extras: Bundle?
): BaseViewModel() {

    /**
     * This is set only when the extras hold "conversation_detail". Otherwise any method that reads
     * it throws UninitializedPropertyAccessException.
     */
    private lateinit var conversation: ConversationDetails

    init {
        if(extras != null && !::conversation.isInitialized && extras.getSerializable("conversation_detail") != null) {
            val conversationObject = extras.getSerializable("conversation_detail")
            // The unchecked cast throws ClassCastException if the extra holds any other
            // serializable type.
            conversation = conversationObject as ConversationDetails
        }
    }

    /**
     * Returns null when there is no XMPP connection. A group without an id yields a JID built from
     * an empty string.
     */
    fun getMultiUserChat(): MultiUserChat? {
        val connection = XmppConnectionUtils.getInstance(application).getConnection()
        return connection?.run {
            val groupChatManager = MultiUserChatManager.getInstanceFor(connection)
            val jId = JidUtils.toEntityBareJid(conversation.group?.getIdWithDomain(application) ?: "")
            groupChatManager.getMultiUserChat(jId)
        }
    }

    /**
     * Builds a groupchat stanza addressed to the group's JID with a fresh stanza id and the new
     * name as a title extension.
     */
    private suspend fun sendUpdateMessage(newName: String) {
        val to = JidUtils.toJid(conversation.group?.getIdWithDomain(application) ?: "")
        val message = Message(to, Message.Type.groupchat)
        message.stanzaId = Messaging.getInstance().generateStanzaId(application)
        val ext = TitlePacketExtension(newName)
        message.addExtension(ext)
        val domain = DomainManager.getLocalServerName(application)
        // The cross-site extension is added only when a local server name exists.
        if(domain.isNotEmpty()) message.addExtension(CrossSitePacketExtension(domain))
        // Announce the new name to the group chat, then store it locally
        withContext(Dispatchers.IO) {
            // The send and the database write both run on the IO dispatcher. The shared group
            // object is renamed in memory before it is stored, so other readers of conversation
            // also see the new name.
            XmppConnectionUtils.getInstance(application).sendMessage(message, getMultiUserChat())
            val group = conversation.group
            group?.name = newName
            group?.let {
                repository.updateGroup(it)
            }
        }
    }

    fun updateGroupName(
        newName: String,
        listener: (RequestResult<String>) -> Unit
    ) {
        // The group id travels as a key ("unique_id") and the new name as a parameter. A missing
        // group id is sent as an empty string.
        val keys: MutableMap<String, String> = HashMap<String, String>().apply {
            put("unique_id", conversation.group?.id ?: "")
        }
        val params: MutableMap<String, String> = HashMap<String, String>().apply {
            put("name", newName)
        }
        val requestAction = MessagingRequest.MessagingAction.GroupNameUpdate
        val request = MessagingRequest(Messaging.getInstance().getRequestManager(), requestAction,
            params, keys,
            object : MessagingRequest.ResponseListener(requestAction) {
                override fun onResponse(response: JSONObject) {
                    super.onResponse(response)
                    // getBoolean throws JSONException if the response has no "success" field.
                    val status = response.getBoolean("success")
                    if (status) {
                        Logger.log("Changing group name SUCCESSFUL")
                        // The announcement runs unawaited, so the listener below reports success
                        // before the stanza is sent or the group is saved.
                        viewModelScope.launch {
                            sendUpdateMessage(newName)
                        }
                        listener(RequestResult.Success(application.getString(R.string.name_update_notify)))
                    } else {
                        // The server answered but refused the change, so a plain Exception with no
                        // detail is reported.
                        listener(RequestResult.Error(Exception()))
                    }
                }
            }, NameUpdateErrorHandler(requestAction, listener, application))
        // Only enqueues the request. Results arrive through the listeners above.
        Messaging.getInstance().getRequestManager().addRequest(request)
    }

    class NameUpdateErrorHandler(action: MessagingRequest.MessagingAction,
                                 private val listener: (RequestResult<String>) -> Unit,
                                 application: Application) :
        MessagingRequest.ErrorListener(application, action) {
        /**
         * Base error handling runs first, then the caller gets the VolleyError wrapped as an error
         * result.
         */
        override fun onErrorResponse(error: VolleyError) {
            super.onErrorResponse(error)
            listener(RequestResult.Error(error))
        }
    }
}
