package com.welsanor.messaging.v2.jobs

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.util.XmppConnectionUtils
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.source.MessageRepository
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import unnamed.Logger

/**
 * Enters the group chat rooms of the signed-in user, one after the other in the background, so the
 * groups' messages reach the app. The nickname in a room is the user's full address, which tells
 * the other members (and the user's other devices) who sent a message.
 */
object JoinGroup {

    interface Callback {
        /** Told on the main thread once the room was entered. */
        fun onJoined()
    }

    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Enters every stored group's room. */
    @JvmStatic
    fun start(context: Context, callback: Callback?) {
        val appContext = context.applicationContext
        executor.execute {
            val groups = runBlocking { MessageRepository.getInstance(appContext).dataSource.getAllGroups() }
            Logger.info("Joining %d groups", groups.size)
            groups.forEach { joinNow(appContext, it) }
            callback?.let { mainHandler.post { it.onJoined() } }
        }
    }

    /** Enters the group's room after the rooms asked for before. */
    @JvmStatic
    fun enqueue(context: Context, group: Group, callback: Callback?) {
        val appContext = context.applicationContext
        executor.execute {
            if (joinNow(appContext, group)) {
                callback?.let { mainHandler.post { it.onJoined() } }
            }
        }
    }

    @JvmStatic
    fun join(context: Context, group: Group, callback: Callback?) = enqueue(context, group, callback)

    /** Returns whether the room was entered (or had been already). */
    private fun joinNow(context: Context, group: Group): Boolean {
        val connection = XmppConnectionUtils.getInstance(context).getConnection()
        if (connection == null || !connection.isAuthenticated) {
            Logger.warn("Not logged in, cannot join %s", group.id)
            return false
        }
        return try {
            val room = JidCreate.entityBareFrom(DomainManager.buildConferenceAddress(context, group.id, group.serverName))
            val muc = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(room)
            if (!muc.isJoined) {
                val nickname = Resourcepart.from(Messaging.getInstance().getSelfFullJID(context))
                val configuration = muc.getEnterConfigurationBuilder(nickname).requestNoHistory().build()
                muc.createOrJoin(configuration)?.makeInstant()
            }
            true
        } catch (e: Exception) {
            Logger.error(e, "Joining group %s failed", group.id)
            false
        }
    }
}
