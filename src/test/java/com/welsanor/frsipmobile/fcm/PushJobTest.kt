/*
 * Each push goes through AppHost.push, whose result names the component that took the broadcast.
 * That must be the app's FCM service. The test then polls for the push's effect: either a started
 * service or a text among the notifications shown. Robolectric's queue of started services gives
 * each intent out once, so the intents are gathered into a list that outlives each read.
 */
package com.welsanor.frsipmobile.fcm

import android.content.Intent
import com.welsanor.frsipmobile.AppHost
import com.welsanor.frsipmobile.messaging.MessagingService
import com.welsanor.frsipmobile.services.WelsanorMobileService
import com.welsanor.pushtotalk.services.PushToTalkService
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.RootService
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Pushes: each kind of push reaches the device as Google's FCM broadcast, which firebase-messaging's
 * receiver hands to the app's messaging service, and does its job: a call push starts the SIP
 * service for its account, a chat push starts the chat and shows the message, a push-to-talk push
 * starts push-to-talk, and the others are shown.
 */
@RunWith(RobolectricTestRunner::class)
class PushJobTest {

    @get:Rule
    val stub = StubServerRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every service intent taken off Robolectric's queue is kept here. nextStartedService removes
     * what it returns, and a later lookup would otherwise miss an intent that an earlier poll
     * took.
     */
    private val started = ArrayList<Intent>()

    private fun push(vararg data: Pair<String, String>) =
        assertEquals(WelsanorFirebaseMessagingService::class.java.name, AppHost.push(*data))

    private fun startedService(name: String): Intent? {
        // Moves the whole queue into started, then returns the newest intent for the named class.
        // It returns null until that service has been started.
        while (true) started += shadowOf(app).nextStartedService ?: break
        return started.lastOrNull { it.component?.className == name }
    }

    @Test
    fun eachKindOfPushDoesItsJob() {
        stub.server.addUser("1001", "secret")
        AppHost.signIn(stub.server, "1001", "secret")
        // the device is asleep: nothing the sign-in started runs
        while (shadowOf(app).nextStartedService != null) continue

        push("fcmType" to "call", "sipAccount" to "1001")
        waitFor { startedService(WelsanorMobileService::class.java.name) != null }
        val sip = startedService(WelsanorMobileService::class.java.name)!!
        assertEquals(RootService.ACTION_START, sip.action)
        assertEquals("1001", sip.getStringExtra(RootService.EXTRA_SIP_ACCOUNT))

        push("fcmType" to "im", "msgId" to "m-7", "fromJid" to "1002@localhost", "toJid" to "1001@localhost",
            "sender" to "Bob", "content" to "Lunch?")
        waitFor { "Lunch?" in AppHost.notificationTexts() }
        // The chat push also starts MessagingService. Looking it up after the wait still finds it,
        // because started keeps every intent read so far.
        assertEquals(MessagingService::class.java.name, startedService(MessagingService::class.java.name)?.component?.className)

        push("fcmType" to "ptt")
        waitFor { startedService(PushToTalkService::class.java.name) != null }

        push("fcmType" to "announcement", "announcement.frSIPAnnouncementEventId" to "7",
            "announcement.frSIPAnnouncementTitle" to "Drill", "announcement.frSIPAnnouncementContent" to "At noon")
        waitFor { "At noon" in AppHost.notificationTexts() }

        push("fcmType" to "bms", "frSIPBMSAlarmId" to "A-3", "frSIPBMSAlarmDescription" to "Smoke in room 4",
            "frSIPBMSAlarmTime" to "2026-12-15 10:00:00", "frSIPBMSAlarmAlertDuration" to "60")
        waitFor { "Smoke in room 4" in AppHost.notificationTexts() }

        // The badge count arrives as a string and is checked through the notification text it
        // produces.
        push("fcmType" to "badge", "count" to "4")
        waitFor { "4 unread items" in AppHost.notificationTexts() }

        // A push with no fcmType is still shown, with its message as the notification text.
        push("message" to "Server maintenance at noon")
        waitFor { "Server maintenance at noon" in AppHost.notificationTexts() }
    }
}
