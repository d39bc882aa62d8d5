/*
 * Checks two sides of PresenceHelper. stateOf reads a presence code from an XMPP stanza.
 * onPresence stores a user's state and status in presenceMap and broadcasts the change locally.
 * stateOf prefers a state child in PresenceHelper.NAMESPACE, falls back to the stanza's mode, and
 * reports an unavailable stanza as OFFLINE. The receiver records each broadcast's action, other_id
 * and serverName extras, so both the content and the order of the two calls are checked.
 */
package com.welsanor.frsiplibrary.presence

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.StandardExtensionElement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PresenceHelperTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun stanzaStateIsPublishedAndTheChatScreensHearOfIt() {
        val withState = Presence(Presence.Type.available, "Back at 3", 0, Presence.Mode.available)
        // The child carries its code as text, which stateOf reads as a number and compares with
        // LONG_BREAK's code.
        withState.addExtension(StandardExtensionElement.builder("state", PresenceHelper.NAMESPACE).setText("7").build())
        assertEquals(State.LONG_BREAK.state, PresenceHelper.stateOf(withState))
        // Without the state child, the standard mode tells it.
        assertEquals(State.MEETING.state, PresenceHelper.stateOf(Presence(Presence.Type.available, "", 0, Presence.Mode.dnd)))
        assertEquals(State.OFFLINE.state, PresenceHelper.stateOf(Presence(Presence.Type.unavailable)))

        val heard = ArrayList<String>()
        // The receiver is registered before any onPresence call, because LocalBroadcastManager
        // only delivers to receivers registered when the broadcast is sent.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                heard.add(intent.action + " " + intent.getStringExtra("other_id") + "@" + intent.getStringExtra("serverName"))
            }
        }, IntentFilter().apply {
            addAction(PresenceHelper.PRESENCE_AVAILABLE)
            addAction(PresenceHelper.PRESENCE_UNAVAILABLE)
        })
        val helper = PresenceHelper.getInstance(app)
        helper.onPresence("ann", "east", State.LONG_BREAK.state, "Back at 3")
        // An empty server name still broadcasts, so the recorded entry ends with a bare @.
        helper.onPresence("bob", "", State.OFFLINE.state, "")
        // LocalBroadcastManager delivers through the main looper, so it is idled before the list
        // is read.
        shadowOf(Looper.getMainLooper()).idle()

        // Entries are keyed by user id and hold the code under state and the text under status.
        val ann = helper.presenceMap.value!!["ann"]!!
        assertEquals(State.LONG_BREAK.state, ann.getInt("state"))
        assertEquals("Back at 3", ann.getString("status"))
        // LONG_BREAK counts as available and OFFLINE as unavailable, and the broadcasts arrive in
        // call order.
        assertEquals(listOf(PresenceHelper.PRESENCE_AVAILABLE + " ann@east", PresenceHelper.PRESENCE_UNAVAILABLE + " bob@"), heard)
    }
}
