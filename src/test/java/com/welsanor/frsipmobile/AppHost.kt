/*
 * Stands in for the device in job tests. signIn fills in and submits the real LoginActivity
 * against a stub backend. push delivers an FCM data message broadcast. runStartedServices and run
 * turn the service intents Robolectric records into created and started services. A test signs in
 * first, then runs the started services again after any step that may start more.
 * notificationTexts reads back the text of every notification posted so far.
 */
package com.welsanor.frsipmobile

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.login.LoginActivity
import com.welsanor.stub.backend.StubBackend
import com.welsanor.stub.backend.waitFor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.AppSettings

/**
 * What the device does for the app in the job tests: the user signs in on the login screen, and
 * the services the app starts run (Robolectric only records their intents).
 */
object AppHost {

    fun signIn(server: StubBackend, username: String, password: String): LoginActivity {
        // a device starts the manifest's providers with the app, Robolectric does not: the
        // process lifecycle's tells the app whether it is in front (AppSettings.isAppStarted)
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The stub's base URL goes into the domain field, so the login screen talks to that
        // server.
        login.findViewById<EditText>(R.id.setup_domain).setText(server.getBaseUrl())
        login.findViewById<EditText>(R.id.setup_username).setText(username)
        login.findViewById<EditText>(R.id.setup_password).setText(password)
        login.findViewById<Button>(R.id.setup_apply).performClick()
        // Waits until AppSettings reports the login done, because the click only starts it.
        waitFor { AppSettings.isLoggedIn(login) }
        return login
    }

    /**
     * What Google Play services broadcasts to the app for an FCM data message (with no service
     * started and waiting); the service the broadcast reaches runs, and its name is returned.
     */
    fun push(vararg data: Pair<String, String>): String {
        val app = RuntimeEnvironment.getApplication()
        // The intent is limited to the app's own package. It carries a from extra and the data
        // pairs as extras, the shape of a data message broadcast.
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
            .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("from", "42")
        data.forEach { intent.putExtra(it.first, it.second) }
        // (sent with Google's permission on a device; Robolectric's manifest receivers ask none)
        app.sendBroadcast(intent)
        // Waits until the receiver has started a service, which is then taken off the queue and
        // run.
        waitFor { shadowOf(app).peekNextStartedService() != null }
        return run(shadowOf(app).nextStartedService)
    }

    /** The texts of the notifications the app shows. */
    fun notificationTexts(): List<String?> {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reads EXTRA_TEXT from each notification's extras. A notification without text gives null
        // in its place.
        return shadowOf(manager).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() }
    }

    fun runStartedServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Loops until nextStartedService returns null, so services started while running another
        // are also run in the same call.
        while (true) {
            run(app.nextStartedService ?: return)
        }
    }

    private fun run(intent: Intent): String {
        @Suppress("UNCHECKED_CAST")
        val service = Class.forName(intent.component!!.className) as Class<out Service>
        // startCommand passes flags 0 and start id 1. The main looper is then idled, so work the
        // service posted runs before run returns.
        Robolectric.buildService(service, intent).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        return service.name
    }
}
