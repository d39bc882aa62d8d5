/*
 * Follows deep links from sign-in to an outgoing call that rings in LinphoneManager's core. The
 * first test resolves a browsable view intent through the package manager, as the system would,
 * and launches the activity that handles it. The second launches DeepLinkActivity with number and
 * video extras before MainActivity exists, then launches the MainActivity that DeepLinkActivity
 * started. Both run the started services so the SIP engine comes up, and the engine is destroyed
 * after each test.
 */
package com.welsanor.frsipmobile

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.welsanor.call.LinphoneManager
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.frsipmobile.deep.link.DeepLinkActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    /** The SIP engine outlives a test: it stops, so the next test starts as a fresh app does. */
    @After
    fun stopEngine() = LinphoneManager.destroy()

    @Test
    fun aLinkCallsItsNumber() {
        stub.server.addUser("1001", "secret")
        AppHost.signIn(stub.server, "1001", "secret")
        AppHost.runStartedServices()
        // MainActivity is set up before the link, so the app is already running when the link
        // arrives.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()

        val app = RuntimeEnvironment.getApplication()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("frsipmobile://call/1002")).addCategory(Intent.CATEGORY_BROWSABLE)
        // resolveActivity finds the manifest's handler for the scheme. If no activity declares it,
        // the result is null and !! throws.
        val handler = app.packageManager.resolveActivity(link, 0)!!.activityInfo
        // Naming the class makes the intent explicit, as it is when delivered to the resolved
        // activity.
        link.setClassName(handler.packageName, handler.name)
        Robolectric.buildActivity(Class.forName(handler.name) as Class<android.app.Activity>, link).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // The link's handler may start services, and they only run when this is called.
        AppHost.runStartedServices()

        val core = LinphoneManager.getCore()
        // The call must reach OutgoingRinging, not just exist, before its remote user name is
        // checked.
        waitFor { core.calls.isNotEmpty() && core.calls[0].state == Call.State.OutgoingRinging }
        assertEquals("1002", core.calls[0].remoteAddress.username)
    }

    @Test
    fun aLinkAskingForVideoPlacesAVideoCall() {
        stub.server.addUser("1001", "secret")
        AppHost.signIn(stub.server, "1001", "secret")

        // another app hands over a number to call with video before the app is ready for calls
        val app = RuntimeEnvironment.getApplication()
        val link = Intent(app, DeepLinkActivity::class.java)
            .putExtra("com.welsanor.DeepLinkActivity.NUMBER_TO_CALL", "1002")
            .putExtra("com.welsanor.DeepLinkActivity.IS_VIDEO_CALL", true)
        Robolectric.buildActivity(DeepLinkActivity::class.java, link).setup()
        // The MainActivity intent DeepLinkActivity started is taken from the recorded starts and
        // launched, so whatever it carries reaches MainActivity.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        shadowOf(Looper.getMainLooper()).idle()

        // Services are run inside the wait because they may be started only after MainActivity has
        // done its work. getCoreIfAvailable may be null, and the safe calls keep the check false
        // until a core with a ringing call exists.
        waitFor {
            AppHost.runStartedServices()
            LinphoneManager.getCoreIfAvailable()?.calls?.firstOrNull()?.state == Call.State.OutgoingRinging
        }
        val call = LinphoneManager.getCore().calls[0]
        assertEquals("1002", call.remoteAddress.username)
        // Video must be enabled in the call's current parameters, checked once the call is
        // ringing.
        assertTrue("placed as a voice call", call.currentParams.isVideoEnabled)
    }
}
