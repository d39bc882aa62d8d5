/*
 * Removes the signed-in user from a group in a fixed order. A server request goes first. Only when
 * it succeeds does a background thread notify the room, leave the joined chat room, tell the
 * user's other sessions and drop the local membership row. Every path, failure or success, ends in
 * one local broadcast with the group id and a success flag, so a screen waiting on the leave
 * always hears back. The request runs asynchronously, and its listeners start the follow-up steps.
 */
package unnamed

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.VolleyError
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.extensions.GroupPacketExtension
import com.welsanor.messaging.extensions.MUCExtension
import com.welsanor.messaging.network.MessagingRequest
import com.welsanor.messaging.util.XmppConnectionUtils
import com.welsanor.messaging.v2.data.source.MessageRepository
import kotlinx.coroutines.runBlocking
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.json.JSONObject

/**
 * The signed-in user leaving a group: the server takes them out of it (GroupMemberRemove with
 * their own name), the group hears that they left, the room is left, the user's other devices
 * leave it too, and the group keeps them no more here. The end is told to the screens of the
 * group as "com.welsanor.hkbu.broadcast.did.leave.room" (room id, success).
 */
object GroupMembership {

    /**
     * Action of the single local broadcast sent per leave attempt; receivers read EXTRA_ROOM_ID
     * and EXTRA_SUCCESS from it.
     */
    const val LEAVE_ROOM_ACTION = "com.welsanor.hkbu.broadcast.did.leave.room"
    const val EXTRA_ROOM_ID = "com.welsanor.hkbu.broadcast.key.room.id"
    const val EXTRA_SUCCESS = "com.welsanor.hkbu.broadcast.key.success"

    @JvmStatic
    fun leave(context: Context, groupId: String, serverName: String) {
        // The application context is what the callbacks and the background thread use, not the
        // caller's context.
        val app = context.applicationContext
        val action = MessagingRequest.MessagingAction.GroupMemberRemove
        val keys = HashMap<String, String>()
        keys["unique_id"] = groupId
        // The user's own name is the member to remove, which makes this request a leave.
        keys["username"] = Messaging.getInstance().getSelfUsername(app)
        val requestManager = Messaging.getInstance().getRequestManager()
        requestManager.add(MessagingRequest(requestManager, action, null, keys,
            object : MessagingRequest.ResponseListener(action) {
                override fun onResponse(response: JSONObject) {
                    super.onResponse(response)
                    // A reply without a "success" flag counts as failure, so an unexpected reply
                    // still ends in a failure broadcast.
                    if (response.optBoolean("success", false)) {
                        // The XMPP sends and the blocking database step run on a new thread, not
                        // the thread that delivers the response.
                        Thread { left(app, groupId, serverName) }.start()
                    } else {
                        done(app, groupId, false)
                    }
                }
            },
            object : MessagingRequest.ErrorListener(app, action) {
                override fun onErrorResponse(error: VolleyError) {
                    super.onErrorResponse(error)
                    // A network or server error ends in the failure broadcast, and nothing local
                    // changes.
                    done(app, groupId, false)
                }
            }))
    }

    private fun left(context: Context, groupId: String, serverName: String) {
        // One room address serves the group notice, the chat-room lookup and the message to the
        // user's other sessions.
        val roomJid = DomainManager.buildConferenceAddress(context, groupId, serverName)
        val connectionUtils = XmppConnectionUtils.getInstance(context)
        val self = Messaging.getSelfUser(context)
        // The XMPP steps share one try block. If any of them throws, the steps after it are
        // skipped and only logged. The local row is still removed and success is still broadcast,
        // because the server already took the member out.
        try {
            val notice = Message(JidUtils.toJid(roomJid), Message.Type.groupchat)
            notice.stanzaId = Messaging.getInstance().generateStanzaId(context)
            notice.addExtension(GroupPacketExtension(GroupPacketExtension.GroupAction.LEAVE, listOf(self),
                DomainManager.hasDomains(context)))
            // The notice goes out before the room is left, while the user is still joined.
            connectionUtils.sendStanza(notice)
            // With no connection the room is not left here; the isJoined check keeps leave from
            // running on a room that is not joined.
            connectionUtils.getConnection()?.let { connection ->
                val room = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidUtils.toEntityBareJid(roomJid))
                if (room.isJoined) room.leave()
            }
            // Sent to the user's own bare JID so their other sessions receive it; it names the
            // room and the stanza id of the group notice.
            val devices = Message(JidUtils.toJid(Messaging.getInstance().getSelfBareJID(context)), Message.Type.normal)
            devices.stanzaId = Messaging.getInstance().generateStanzaId(context)
            devices.addExtension(MUCExtension(MUCExtension.MUCAction.LEAVE, roomJid, notice.stanzaId))
            connectionUtils.sendStanza(devices)
        } catch (e: Exception) {
            Logger.warn("Leaving room %s: %s", roomJid, e.toString())
        }
        // Blocks this background thread until the row is deleted, so the broadcast below comes
        // after the local data has changed.
        runBlocking {
            val dataSource = MessageRepository.getInstance(context).dataSource
            val group = dataSource.getGroup(groupId, serverName)
            // A group not stored locally is skipped, and the leave still counts as a success.
            if (group != null) dataSource.deleteParticipant(group.uid, self.uid)
        }
        done(context, groupId, true)
    }

    private fun done(context: Context, groupId: String, success: Boolean) {
        // A local broadcast, so only receivers inside this app process get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(LEAVE_ROOM_ACTION)
            .putExtra(EXTRA_ROOM_ID, groupId)
            .putExtra(EXTRA_SUCCESS, success))
    }
}
