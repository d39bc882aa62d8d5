/*
 * Checks presence against a real XMPP server run by tools/xmpp-server.sh in a fresh temporary
 * directory, which @After stops again. A second Smack connection, signed in as the same user with
 * resource desk, records the state extension's text and the status text of every presence from
 * another resource. The app signs in through the stub backend, which points at the same localhost
 * domain. It sets the state in the status category and then the text in
 * EditPresenceStatusDialogActivity, and after each the test waits until the other connection has
 * seen it.
 */
package com.welsanor.settings

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.welsanor.frsiplibrary.presence.PresenceHelper
import com.welsanor.messaging.util.XmppConnectionUtils
import com.welsanor.messaging.v2.edit.status.EditPresenceStatusDialogActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.StandardExtensionElement
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import welsanor.com.root.R
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Presence: in the status category the user picks a state and writes a status text; both go out
 * as the user's XMPP presence (Debian's prosody, started here by tools/xmpp-server.sh), which the
 * user's other device signed in to the same account receives.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class PresenceJobTest {

    @get:Rule
    val stub = StubServerRule()

    /**
     * One directory per test instance holds the server's files; start, adduser and stop all take
     * its path, so they act on the same server.
     */
    private val dir: File = Files.createTempDirectory("xmpp").toFile()

    /**
     * Runs the script with its output in the test log and blocks until it exits; a nonzero exit
     * fails the test, with the arguments in the message.
     */
    private fun xmppServer(vararg args: String) {
        val process = ProcessBuilder(listOf("tools/xmpp-server.sh") + args).inheritIO().start()
        check(process.waitFor() == 0) { "tools/xmpp-server.sh ${args.joinToString(" ")} failed" }
    }

    @After
    fun stopServer() = xmppServer("stop", dir.path)

    @Test
    fun aChosenStateAndStatusTextGoOutAsPresence() {
        xmppServer("start", dir.path, "localhost")
        xmppServer("adduser", dir.path, "1001", "secret", "localhost")
        // The stub's chat settings name the same domain the script's server uses, so the app's
        // XMPP login reaches the account just added.
        stub.server.chat().setDomain("localhost")
        stub.server.addUser("1001", "secret")
        // the user's other device: state (the extension's text) and status text of each presence
        val seen = CopyOnWriteArrayList<Pair<String, String>>()
        val other = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
            .setUsernameAndPassword("1001", "secret").setXmppDomain("localhost").setHost("127.0.0.1")
            .setResource("desk").setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build())
        // The filter passes only presences whose sender resource is not desk, so this connection's
        // own presences are ignored; the state is recorded as empty when a presence has no such
        // extension.
        other.addAsyncStanzaListener({ stanza ->
            val state = stanza.getExtension<StandardExtensionElement>(PresenceHelper.STATE_ELEMENT, PresenceHelper.NAMESPACE)
            seen.add(Pair(state?.text.orEmpty(), (stanza as Presence).status.orEmpty()))
        }) { it is Presence && it.from.resourceOrEmpty.toString() != "desk" }
        other.connect().login()

        val main = SettingsTab.open(stub.server, "1001", "secret")
        val app = RuntimeEnvironment.getApplication()
        // Waits until the app's XMPP connection reports connected before anything is changed in
        // the category.
        waitFor { XmppConnectionUtils.getInstance(app).isConnected() }
        val category = SettingsTab.category(main, R.id.llChangedStatus)
        val preferences = category.fragment as PreferenceFragmentCompat
        SettingsTab.choose(preferences.findPreference("settings_presence_state")!!, 3) // Meeting
        // Passes once any recorded presence carries state text "5"; the list may hold other
        // presences as well, so any() is used rather than the last one.
        waitFor { seen.any { it.first == "5" } }
        assertEquals("Meeting", preferences.findPreference<Preference>("settings_presence_state")!!.summary)

        preferences.findPreference<Preference>("settings_presence_status")!!.performClick()
        // The status row starts the editing activity through the app, so the test takes the
        // started intent and builds that activity itself.
        val edit = Robolectric.buildActivity(EditPresenceStatusDialogActivity::class.java,
            SettingsTab.started(EditPresenceStatusDialogActivity::class.java)).setup().get()
        edit.findViewById<EditText>(com.welsanor.messaging.R.id.et_status).setText("In the weekly review")
        edit.findViewById<Button>(com.welsanor.messaging.R.id.dialog_btn_sure).performClick()
        // Runs the main looper so the save is processed; the wait that follows needs state and
        // text in the same presence, so the new text must go out with the chosen state kept.
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { seen.contains(Pair("5", "In the weekly review")) }
        // Closes the second connection so it does not stay open against the server that @After
        // stops.
        other.disconnect()
    }
}
