/*
 * AppHost.signIn returns the login activity once the form is submitted. The test idles the main
 * looper so the sign-in result is handled, then searches the started intents for the main
 * activity. That intent is replayed into a new MainActivity, which must stay open after its own
 * looper work runs.
 */
package com.welsanor.frsipmobile.login

import android.os.Looper
import com.welsanor.frsipmobile.AppHost
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.stub.backend.StubServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Signing in: the user types the server, username and password on the login screen and taps Sign
 * in; the server accepts them and the main screen opens.
 */
@RunWith(RobolectricTestRunner::class)
class LoginJobTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun signingInOpensTheMainScreen() {
        stub.server.addUser("1001", "secret")
        val login = AppHost.signIn(stub.server, "1001", "secret")
        shadowOf(Looper.getMainLooper()).idle()
        var next = shadowOf(login).nextStartedActivity
        // Sign-in can start other activities first, so intents are skipped until one targets
        // MainActivity. If the queue runs out, next is null and the assertion fails.
        while (next != null && next.component?.className != MainActivity::class.java.name) {
            next = shadowOf(login).nextStartedActivity
        }
        assertEquals(MainActivity::class.java.name, next?.component?.className)
        assertTrue(login.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(!main.isFinishing)
    }
}
