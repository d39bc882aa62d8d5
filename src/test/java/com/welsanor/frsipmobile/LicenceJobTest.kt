/*
 * Signs a stub user in and starts the services that the sign-in queued. It then builds the main
 * activity and runs the main looper until nothing is left. Any check that the main screen runs
 * after setup has therefore had its turn before the test asks whether the voicemail entry and the
 * alarm tabs are still GONE.
 */
package com.welsanor.frsipmobile

import android.os.Looper
import android.view.View
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.stub.backend.StubServerRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The licensed jobs: the voicemail box (with its greetings) and the building alarm and
 * announcement histories open only with the voicemail and BMS licences, which the server states to
 * no one. Signed in, the dialer's voicemail entry and the alarm tabs stay hidden.
 */
@RunWith(RobolectricTestRunner::class)
class LicenceJobTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun voicemailAndAlarmHistoriesWaitForTheirLicences() {
        stub.server.addUser("1001", "secret")
        // The user has one message in the box, so the hidden voicemail entry is checked while
        // there is something it could show.
        stub.server.voicemail().addVoicemail("1001", "Bob", "1002", 5, false, byteArrayOf(5))
        AppHost.signIn(stub.server, "1001", "secret")
        AppHost.runStartedServices()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // idle() runs every task already posted to the main looper, including work that the
        // services and the activity's setup queued.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, main.findViewById<View>(R.id.flVoiceMails).visibility)
        assertEquals(View.GONE, main.pushToTalkTabs.visibility)
    }
}
