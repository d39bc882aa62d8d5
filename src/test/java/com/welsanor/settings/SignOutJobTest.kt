package com.welsanor.settings

import android.os.Looper
import android.provider.Settings
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.AppHost
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.frsipmobile.login.LoginActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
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
        AppHost.signIn(stub.server, "1001", "secret")
        AppHost.runStartedServices()
        // the device's default ringtone, which the settings show by its title
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
            Settings.System.DEFAULT_RINGTONE_URI), ShadowMediaPlayer.MediaInfo(1000, 0))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<android.view.View>(R.id.menu_settings_layout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<android.view.View>(R.id.btn_SignOut).performClick()

        val app = RuntimeEnvironment.getApplication()
        waitFor { !AppSettings.isLoggedIn(app) }
        assertFalse(AppSettings.isMessagingEnabled(app))
        val unregistered = stub.server.lastRequest("post/device/unregister")
        assertEquals(AppSettings.DeviceIdHolder.getDeviceId(app), unregistered.param("device_id"))
        var started = shadowOf(app).nextStartedActivity
        while (started != null && started.component?.className != LoginActivity::class.java.name) {
            started = shadowOf(app).nextStartedActivity
        }
        assertEquals(LoginActivity::class.java.name, started?.component?.className)
    }
}
