/*
 * Drives the meet-me screens end to end against a stub server that pushes events over a socket.
 * The server is given one room with two participants. The user enters through the main screen's
 * meet-me button, then passes through the room list to the room details, each built from the
 * intent the screen before it started. Locking and unlocking must change the lock icon and send
 * one lock request each. Kicking Bob must remove his row once the server's event arrives.
 */
package com.welsanor.meetMe

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.AppHost
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.frsipmobile.meet.me.ConferenceActivity
import com.welsanor.frsipmobile.meet.me.details.ConferenceDetailsActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Meet-me: the server offers meet-me conferences; from the dialer's meet-me button the user opens
 * a room, locks and unlocks it and kicks a participant. The server's event socket tells the app
 * each change, and the screen follows. (Port 8443: run under `flock /tmp/port8443.lock`.)
 */
@RunWith(RobolectricTestRunner::class)
class MeetMeJobTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun aRoomIsLockedUnlockedAndAKickedParticipantLeavesTheList() {
        // Events are served before sign-in, so the app can open its event socket while it signs
        // in.
        stub.server.serveEvents()
        // The user's meetMe setting is switched on; the test then checks that the main screen
        // shows the meet-me button.
        stub.server.addUser("1001", "secret").settings.put("meetMe", true)
        stub.server.meetings().addConference("3001", "Team")
        stub.server.meetings().joinConference("3001", "1001", "Ann", true)
        stub.server.meetings().joinConference("3001", "1002", "Bob", false)
        AppHost.signIn(stub.server, "1001", "secret")
        // The socket must be open before the screens are used, or the kick event would have
        // nowhere to go.
        waitFor { stub.server.hasEventSocket() }

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val meetMe = main.findViewById<View>(R.id.flMeetMe)
        assertEquals(View.VISIBLE, meetMe.visibility)
        meetMe.performClick()
        // Each screen is built from the intent that the previous screen's click started.
        val rooms = Robolectric.buildActivity(ConferenceActivity::class.java, next(main)).setup().get()
        rowOf(rooms, "Team").performClick()
        val details = Robolectric.buildActivity(ConferenceDetailsActivity::class.java, next(rooms)).setup().get()
        // This call only waits for Bob's row to appear, so the participant list is known to be
        // loaded.
        rowOf(details, "<1002>")

        val lock = details.findViewById<ImageView>(R.id.ivLock)
        details.findViewById<View>(R.id.llLock).performClick()
        // The icon changes only after the server answers, so the test waits and compares the
        // drawable's resource id.
        waitFor { shadowOf(lock.drawable).createdFromResId == R.drawable.ic_meetme_conference_action_lock }
        details.findViewById<View>(R.id.llLock).performClick()
        waitFor { shadowOf(lock.drawable).createdFromResId == R.drawable.ic_meetme_conference_action_unlock }
        // The two taps must have sent exactly one lock "on" request and one lock "off" request, in
        // that order.
        assertEquals(listOf("on", "off"), stub.server.requests().filter { it.path == "put/meetme/lock" }.map { it.param("lock") })

        rowOf(details, "<1002>").performClick()
        details.findViewById<View>(R.id.llKick).performClick()
        // The kick options open in a popup, and flAll is pressed there.
        details.popupWindow.contentView.findViewById<View>(R.id.flAll).performClick()
        // Only Ann remains after the event removes Bob.
        waitFor { titles(details) == listOf("Ann <1001>") }
    }

    /**
     * Returns the next intent that this activity started, or null when there is none.
     */
    private fun next(activity: Activity) = shadowOf(activity).nextStartedActivity

    /**
     * The list is measured and laid out first, so that its children exist; the titles of the child
     * rows are returned in order.
     */
    private fun titles(activity: Activity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() }
    }

    /**
     * Waits until some row's title contains the text, then returns the first child whose title
     * contains it.
     */
    private fun rowOf(activity: Activity, text: String): View {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { titles(activity).any { it.contains(text) } }
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvTitle).text.contains(text) }
    }
}
