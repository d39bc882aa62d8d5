package com.welsanor.frsipmobile

import android.app.Service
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
        login.findViewById<EditText>(R.id.setup_domain).setText(server.getBaseUrl())
        login.findViewById<EditText>(R.id.setup_username).setText(username)
        login.findViewById<EditText>(R.id.setup_password).setText(password)
        login.findViewById<Button>(R.id.setup_apply).performClick()
        waitFor { AppSettings.isLoggedIn(login) }
        return login
    }

    fun runStartedServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val service = Class.forName(intent.component!!.className) as Class<out Service>
            Robolectric.buildService(service, intent).create().startCommand(0, 1)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
