/*
 * Keeps one process-wide presence table, shared by all screens and obtained through getInstance.
 * attach hooks a stanza listener into an XMPP connection; stateOf reduces each available or
 * unavailable presence stanza to a user id and a state code, and onPresence stores it, posts a
 * fresh copy to presenceMap on the main thread and sends a local broadcast. The user's own choice
 * goes through updateStatus, which saves it, stores it the same way and sends it with announce.
 * announce also runs from attach, so attach has to follow sign-in for the saved state to reach
 * others; clear detaches and empties everything.
 */
package com.welsanor.frsiplibrary.presence

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welsanor.frsiplibrary.profile.Profile
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.StandardExtensionElement
import org.jivesoftware.smack.roster.Roster
import org.json.JSONObject
import unnamed.AppSettings
import unnamed.JidUtils
import unnamed.Logger
import unnamed.PresenceStatusUpdate

/**
 * The presence of the chat's users: user id to a JSON object with the presence "state" (a
 * [State] code) and the "status" text the user wrote. Filled from the presence stanzas of the XMPP
 * connection [attach] is given; the signed-in user's own entry changes with [updateStatus].
 *
 * A presence stanza carries the state code in a `<state xmlns="http://www.welsanor.com/im/presence">`
 * child and the text as its status; one without that child reads from its type and mode.
 */
class PresenceHelper private constructor(private val context: Context) {

    /**
     * The map is written from Smack's listener threads and from callers, so every access locks on
     * the map itself.
     */
    private val presences = HashMap<String, JSONObject>()
    /**
     * Set only from the main thread through mainHandler, as LiveData.setValue requires.
     */
    private val presenceData = MutableLiveData<HashMap<String, JSONObject>>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var connection: XMPPConnection? = null
    /**
     * Until attach sets it, every address maps to "", the local server.
     */
    private var serverNameOf: (String) -> String = { "" }

    /** User id to {"state", "status"}; a new map on every change. */
    val presenceMap: LiveData<HashMap<String, JSONObject>> = presenceData

    private val presenceListener = StanzaListener { stanza ->
        val presence = stanza as Presence
        // A stanza with no sender is dropped.
        val from = presence.from?.toString() ?: return@StanzaListener
        // Subscription requests and errors also arrive as presences; only these two types change
        // the table.
        if (presence.type != Presence.Type.available && presence.type != Presence.Type.unavailable) {
            return@StanzaListener
        }
        // The key is the local part only, so the same user on two resources or two servers shares
        // one entry, and the latest stanza wins.
        val userId = JidUtils.parseLocalpart(from)
        // A presence from a bare domain, such as the server itself, has no local part and is
        // skipped.
        if (userId.isEmpty()) return@StanzaListener
        onPresence(userId, serverNameOf(JidUtils.parseDomain(from)), stateOf(presence), presence.status ?: "")
    }

    /**
     * Follows the presence of the users the connection hears of (subscriptions are accepted) and
     * tells them the signed-in user's saved state. [serverNameOf] gives the server name of an
     * address's domain ("" for the local server).
     */
    @Synchronized
    fun attach(connection: XMPPConnection, serverNameOf: (String) -> String) {
        // Attaching the same connection again does nothing, so the listener is never added twice
        // and the state is not sent again.
        if (this.connection === connection) return
        this.connection?.removeAsyncStanzaListener(presenceListener)
        this.connection = connection
        this.serverNameOf = serverNameOf
        // Subscription requests are accepted without asking the user, so any user can follow this
        // presence.
        Roster.getInstanceFor(connection).subscriptionMode = Roster.SubscriptionMode.accept_all
        connection.addAsyncStanzaListener(presenceListener, StanzaTypeFilter.PRESENCE)
        // Sends the state saved on the device; nothing is sent if the connection isn't
        // authenticated yet.
        announce(AppSettings.getPresenceState(context), AppSettings.getPresenceStatus(context))
    }

    /**
     * The signed-in user chose a state and a text ("" for the state's own name): kept on the
     * device, shown as the user's own entry and announced to the users who follow them.
     */
    fun updateStatus(update: PresenceStatusUpdate) {
        // Saved first, so a later attach announces this state again.
        AppSettings.savePresence(context, update.state, update.status)
        // The user's own entry is keyed by the local username, with server name "".
        onPresence(Profile.getUsername(context), "", update.state, update.status)
        announce(update.state, update.status)
    }

    /**
     * A user's presence changed: stored, published, and told to the open chat screens
     * ("other_id", "serverName").
     */
    fun onPresence(userId: String, serverName: String, state: Int, status: String) {
        // For example, state 2 and text "lunch" give {"state":2,"status":"lunch"}.
        val entry = JSONObject().put("state", state).put("status", status)
        val snapshot: HashMap<String, JSONObject>
        synchronized(presences) {
            presences[userId] = entry
            // The copy is taken inside the lock, so observers get a map that later changes never
            // touch.
            snapshot = HashMap(presences)
        }
        mainHandler.post { presenceData.value = snapshot }
        // Only code 8 (OFFLINE) sends PRESENCE_UNAVAILABLE; break, meeting and vacation still
        // count as available.
        val action = if (state == State.OFFLINE.state) PRESENCE_UNAVAILABLE else PRESENCE_AVAILABLE
        LocalBroadcastManager.getInstance(context).sendBroadcast(
            Intent(action).putExtra("other_id", userId).putExtra("serverName", serverName)
        )
    }

    /** Forgets every presence (sign out). */
    fun clear() {
        synchronized(presences) { presences.clear() }
        connection?.removeAsyncStanzaListener(presenceListener)
        // With no connection, announce does nothing until the next attach, which then also accepts
        // the same connection again.
        connection = null
        mainHandler.post { presenceData.value = HashMap() }
    }

    private fun announce(state: Int, status: String) {
        val connection = connection ?: return
        if (!connection.isAuthenticated) return
        // Always of type available with priority 0; the mode only approximates the state, and the
        // exact code goes in the child element.
        val presence = Presence(Presence.Type.available, status, 0, modeOf(state))
        presence.addExtension(
            StandardExtensionElement.builder(STATE_ELEMENT, NAMESPACE).setText(state.toString()).build()
        )
        try {
            connection.sendStanza(presence)
        } catch (e: Exception) {
            // A failed send is only logged; the state goes out again on the next updateStatus or
            // on an attach to another connection.
            Logger.warn("Presence not sent: %s", e.toString())
        }
    }

    companion object {
        const val PRESENCE_AVAILABLE = "com.welsanor.messaging.activities.FrsipChatWindowActivity.PRESENCE_AVAILABLE"
        const val PRESENCE_UNAVAILABLE = "com.welsanor.messaging.activities.FrsipChatWindowActivity.PRESENCE_UNAVAILABLE"
        const val NAMESPACE = "http://www.welsanor.com/im/presence"
        const val STATE_ELEMENT = "state"

        @Volatile
        private var instance: PresenceHelper? = null

        @JvmStatic
        fun getInstance(context: Context): PresenceHelper =
            instance ?: synchronized(this) {
                // The check is repeated under the companion's lock and the field is @Volatile, so
                // only one instance is ever created; it keeps the application context, not the
                // caller's.
                instance ?: PresenceHelper(context.applicationContext).also { instance = it }
            }

        /** The state a presence stanza tells: its state child, else its type and mode. */
        @JvmStatic
        fun stateOf(presence: Presence): Int {
            val element = presence.getExtension<ExtensionElement>(STATE_ELEMENT, NAMESPACE)
            if (element is StandardExtensionElement) {
                // Text that is not a number, such as "busy", falls through to the type and mode; a
                // number is returned as sent, even one that no State constant has.
                element.text?.trim()?.toIntOrNull()?.let { return it }
            }
            // Without the child, LONG_BREAK and VACATION can't be recognised: a VACATION sent as
            // mode xa reads back as OFF_WORK (4).
            if (presence.type == Presence.Type.unavailable) return State.OFFLINE.state
            return when (presence.mode) {
                Presence.Mode.away -> State.BREAK.state
                Presence.Mode.xa -> State.OFF_WORK.state
                Presence.Mode.dnd -> State.MEETING.state
                else -> State.AVAILABLE.state
            }
        }

        /** The standard mode nearest to a state, for clients that do not read the state child. */
        @JvmStatic
        fun modeOf(state: Int): Presence.Mode = when (state) {
            // Any other code, including AVAILABLE and codes that match no constant, gives mode
            // available.
            State.BREAK.state, State.LONG_BREAK.state -> Presence.Mode.away
            State.OFF_WORK.state, State.VACATION.state, State.OFFLINE.state -> Presence.Mode.xa
            State.MEETING.state -> Presence.Mode.dnd
            else -> Presence.Mode.available
        }
    }
}
