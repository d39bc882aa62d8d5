/*
 * Drives the Umeng push path end to end against a stub server. After sign-in, each push is started
 * as the SDK would start it: a service command whose "body" extra is JSON with the app's fields
 * under body.custom. The test waits for each push's notification text, and checks that the chat
 * push started the messaging service. A tap is then played on the offline push screen, and the
 * test follows the chain of started activities from it to the chat screen.
 */
package com.welsanor.frsipmobile.umeng

import android.content.Intent
import com.welsanor.frsipmobile.AppHost
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.frsipmobile.messaging.MessagingService
import com.welsanor.messaging.v2.message.list.MessageListActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import com.welsanor.umeng.RootOfflinePushActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Umeng pushes: the push SDK hands a message to the app's Umeng service (its IntentService entry),
 * which does the push's job as an FCM push would; a tap on an offline push opens the main screen,
 * which opens the chat the push names.
 */
@RunWith(RobolectricTestRunner::class)
class UmengPushJobTest {

    /**
     * The stub server rule gives each test its own server, on which the user is created and
     * through which the app signs in.
     */
    @get:Rule
    val stub = StubServerRule()

    private val app = RuntimeEnvironment.getApplication()

    /** The push's body as the SDK hands it on: the app's data under body.custom. */
    private fun body(vararg custom: Pair<String, String>) =
        JSONObject().put("body", JSONObject().put("custom", JSONObject(custom.toMap()))).toString()

    /** The SDK starts the app's Umeng service (an IntentService) with the push's body. */
    private fun push(vararg custom: Pair<String, String>) = Robolectric.buildService(WelsanorUmengMessagingService::class.java,
        Intent().putExtra("body", body(*custom))).create().startCommand(0, 1)

    /**
     * Drains Robolectric's queue of started services: the sequence stops at the first null, so
     * each call empties the queue and returns the class names started since the last call.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()

    @Test
    fun pushesDoTheirJobsAndATapOpensTheChat() {
        stub.server.addUser("1001", "secret")
        AppHost.signIn(stub.server, "1001", "secret")
        // Services started by sign-in are drained here, so the later check sees only services
        // started by the pushes.
        startedServices()

        // An announcement push must end in a notification that shows its content.
        push("fcmType" to "announcement", "announcement.frSIPAnnouncementEventId" to "7",
            "announcement.frSIPAnnouncementTitle" to "Drill", "announcement.frSIPAnnouncementContent" to "At noon")
        waitFor { "At noon" in AppHost.notificationTexts() }

        push("fcmType" to "im", "msgId" to "m-7", "fromJid" to "1002@localhost", "toJid" to "1001@localhost",
            "sender" to "Bob", "content" to "Lunch?")
        waitFor { "Lunch?" in AppHost.notificationTexts() }
        // A chat push, unlike the announcement, must also start the messaging service.
        assertTrue(MessagingService::class.java.name in startedServices())

        // the SDK hands the tapped push's message to the offline push screen
        generateSequence { shadowOf(app).nextStartedActivity }.toList()
        // This activity is built directly, and onMessage is given the body that the SDK would hand
        // over for the tapped push.
        val tapped = Robolectric.buildActivity(RootOfflinePushActivity::class.java).setup().get()
        tapped.onMessage(Intent().putExtra("body", body("fcmType" to "im", "msgId" to "m-8",
            "fromJid" to "1002@localhost", "toJid" to "1001@localhost")))
        // The first activity that the tap starts must be the main screen; its intent is then used
        // to build MainActivity.
        val main = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        val shown = shadowOf(Robolectric.buildActivity(MainActivity::class.java, main).setup().get())
        // The main screen may start other activities first, so the sequence is searched for the
        // chat screen.
        val chat = generateSequence { shown.nextStartedActivity }.first { it.component?.className == MessageListActivity::class.java.name }
        // The chat is chosen by the user part of fromJid: "1002@localhost" gives "1002".
        assertEquals("1002", chat.getStringExtra("other_id"))
    }
}
