/*
 * Signs out from the settings tab and checks the result in the app's stored settings and on the
 * stub server. The session and messaging must both be off, and the last device unregister request
 * must carry this device's id. LoginActivity must have been started.
 */
package com.welsanor.settings

import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.login.LoginActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.AppSettings

/**
 * Signing out: from the settings tab the user signs out; the device leaves the server's push list,
 * and the login screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class SignOutJobTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun signingOutFromTheSettingsShowsTheLoginScreen() {
        stub.server.addUser("1001", "secret")
        val main = SettingsTab.open(stub.server, "1001", "secret")
        main.findViewById<android.view.View>(R.id.btn_SignOut).performClick()

        val app = RuntimeEnvironment.getApplication()
        // Waits for the logged-in flag to clear before the other checks, which read state that
        // only sign-out changes.
        waitFor { !AppSettings.isLoggedIn(app) }
        assertFalse(AppSettings.isMessagingEnabled(app))
        val unregistered = stub.server.lastRequest("post/device/unregister")
        // The id sent must be the one the app stores for this device, so the server drops this
        // device's entry.
        assertEquals(AppSettings.DeviceIdHolder.getDeviceId(app), unregistered.param("device_id"))
        // the login screen shows
        SettingsTab.started(LoginActivity::class.java)
    }
}
