/*
 * Signs user 1001 in through AppHost and runs the services the app started. Then the stub server
 * pushes a message for that user, and the test waits until a notification with the same content
 * text is posted. The test ends only when that notification appears.
 */
package com.welsanor.frsiplibrary.push

import android.app.NotificationManager
import android.content.Context
import com.welsanor.frsipmobile.AppHost
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The server's notification socket: once signed in, the app's services connect to the server's
 * ws/notifications, and a push the server sends over it shows as a notification.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationSocketJobTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun aPushOverTheSocketIsNotified() {
        stub.server.addUser("1001", "secret")
        AppHost.signIn(stub.server, "1001", "secret")
        AppHost.runStartedServices()

        // waitFor repeats notify until it returns true, so the test doesn't depend on how soon the
        // services' socket connects.
        waitFor { stub.server.notify("1001", JSONObject().put("message", "Server maintenance at noon")) }
        val notifications = shadowOf(RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The notification is matched by content text alone, so its title and channel don't
        // matter.
        waitFor {
            notifications.allNotifications.any {
                shadowOf(it).contentText?.toString() == "Server maintenance at noon"
            }
        }
    }
}
