/*
 * Makes the peer send a message, waits for the notification it raises, and answers through that
 * notification's Reply action the way the system would: by filling the remote-input results into
 * an intent and sending the action's pending intent. The test passes when the peer receives the
 * typed text.
 */
package com.welsanor.messaging

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import com.welsanor.frsipmobile.AppHost
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Replying from a notification: a message from the other user is notified; the text typed into
 * the notification's Reply reaches that user.
 */
@RunWith(RobolectricTestRunner::class)
class ReplyFromNotificationJobTest {

    private val stub = StubServerRule()
    private val world = ChatWorld(stub.server, "1002")

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(world)

    @Test
    fun aReplyTypedInTheNotificationReachesTheOtherUser() {
        val bo = world.peer("1002")
        // received collects the message texts the peer gets, so it can be compared with a list of
        // strings.
        val received = world.received(bo)
        world.signIn()
        world.write(bo, "Call me back?", "ask-1")

        val notifications = shadowOf(world.app.getSystemService(NotificationManager::class.java))
        // The notification is posted after the message arrives over the network, so the test polls
        // until one with actions exists.
        waitFor { notifications.allNotifications.any { it.actions?.isNotEmpty() == true } }
        val notification = notifications.allNotifications.first { it.actions?.isNotEmpty() == true }
        // Of that notification's actions, the reply is the one that carries remote inputs.
        val reply = notification.actions.first { it.remoteInputs != null }
        val typed = Intent()
        // The text is stored under the first input's result key, which is where the receiving code
        // looks it up.
        RemoteInput.addResultsToIntent(reply.remoteInputs, typed,
            Bundle().apply { putCharSequence(reply.remoteInputs[0].resultKey, "On my way") })
        reply.actionIntent.send(world.app, 0, typed)
        // The check for the reply comes only after runStartedServices, so the work started by the
        // action's intent has run before the test waits.
        AppHost.runStartedServices()

        waitFor { received.isNotEmpty() }
        assertEquals(listOf("On my way"), received)
    }
}
