package com.welsanor.frsipmobile

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.welsanor.call.LinphoneManager
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Deep links: signed in, the user follows a link to a number in a browser; the app opens it and
 * calls the number.
 */
@RunWith(RobolectricTestRunner::class)
class DeepLinkJobTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun aLinkCallsItsNumber() {
        stub.server.addUser("1001", "secret")
        AppHost.signIn(stub.server, "1001", "secret")
        AppHost.runStartedServices()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()

        val app = RuntimeEnvironment.getApplication()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("frsipmobile://call/1002")).addCategory(Intent.CATEGORY_BROWSABLE)
        val handler = app.packageManager.resolveActivity(link, 0)!!.activityInfo
        link.setClassName(handler.packageName, handler.name)
        Robolectric.buildActivity(Class.forName(handler.name) as Class<android.app.Activity>, link).setup()
        shadowOf(Looper.getMainLooper()).idle()
        AppHost.runStartedServices()

        val core = LinphoneManager.getCore()
        waitFor { core.calls.isNotEmpty() && core.calls[0].state == Call.State.OutgoingRinging }
        assertEquals("1002", core.calls[0].remoteAddress.username)
    }
}
