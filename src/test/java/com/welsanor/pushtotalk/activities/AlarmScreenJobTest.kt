/*
 * Signs a user into the stub server, starts the app's services and registers a bound
 * PushToTalkService with the shadow application. It then pushes an alarm message and follows the
 * full-screen intent of the resulting notification into AlarmDummyActivity. It checks that
 * vibration runs while the screen is up, stops after finish, and that destroying the screen
 * unbinds its own service connection.
 */
package com.welsanor.pushtotalk.activities

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import com.welsanor.frsipmobile.AppHost
import com.welsanor.pushtotalk.services.PushToTalkService
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The alarm screen: a building alarm is pushed; its notification opens the alarm screen over the
 * lock screen, which rings and vibrates (through the push-to-talk service) until it is closed.
 */
@RunWith(RobolectricTestRunner::class)
class AlarmScreenJobTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun aBuildingAlarmPushOpensTheRingingAlarmScreen() {
        val app = RuntimeEnvironment.getApplication()
        stub.server.addUser("1001", "secret")
        AppHost.signIn(stub.server, "1001", "secret")
        AppHost.runStartedServices()
        // the push-to-talk service the screen binds to, as the system would start it
        val pushToTalk = Intent(app, PushToTalkService::class.java)
        // Robolectric does not create a service on bindService. This maps the intent to the binder
        // of a created service, so the alarm screen's bind gets a connection.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(pushToTalk,
            ComponentName(app, PushToTalkService::class.java),
            Robolectric.buildService(PushToTalkService::class.java).create().get().onBind(pushToTalk))

        AppHost.push("fcmType" to "bms", "frSIPBMSAlarmId" to "A-3", "frSIPBMSAlarmDescription" to "Smoke in room 4",
            "frSIPBMSAlarmTime" to "2026-12-15 10:00:00", "frSIPBMSAlarmAlertDuration" to "60")
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The push is handled off the test thread, so the test waits for a notification with a
        // full-screen intent; single below fails if more than one has one.
        waitFor { notifications.allNotifications.any { it.fullScreenIntent != null } }
        // savedIntent is the Intent wrapped in the PendingIntent, so the screen starts with the
        // same extras the system would deliver.
        val screenIntent = shadowOf(notifications.allNotifications.single { it.fullScreenIntent != null }.fullScreenIntent).savedIntent
        assertEquals(AlarmDummyActivity::class.java.name, screenIntent.component?.className)

        val screen = Robolectric.buildActivity(AlarmDummyActivity::class.java, screenIntent).setup()
        // Advances the main looper clock by five seconds, so delayed work such as starting the
        // ringing and vibration gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val vibrator = app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        assertFalse(screen.get().isAnnouncement)
        assertTrue(shadowOf(vibrator).isVibrating)

        screen.get().finish()
        // In Robolectric, finish does not destroy the activity; idling lets the vibration stop
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(shadowOf(vibrator).isVibrating)
        // destroy drives onDestroy. The check that follows needs the activity's own
        // serviceConnection to have been unbound there.
        screen.destroy()
        assertTrue(screen.get().serviceConnection in shadowOf(app).unboundServiceConnections)
    }
}
