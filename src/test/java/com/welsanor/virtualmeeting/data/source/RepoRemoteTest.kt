/*
 * Runs RepoRemote against the stub server through a whole meeting lifecycle: save, list, look up
 * the conference room and delete. Every suspending repository call goes through await, which runs
 * it off the main thread while the main looper is driven.
 */
package com.welsanor.virtualmeeting.data.source

import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.await
import com.welsanor.virtualmeeting.data.model.Attendee
import com.welsanor.virtualmeeting.data.model.AttendeeRole
import com.welsanor.virtualmeeting.data.model.CallType
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.data.model.VirtualMeetingType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RepoRemoteTest {
    private val app = RuntimeEnvironment.getApplication()
    @get:Rule
    val stub = StubServerRule()
    /**
     * A getter, so it always returns the server of the rule instance for the current test.
     */
    private val server get() = stub.server

    @Test
    fun aSavedMeetingIsListedWithItsRoomAndCodesUntilDeleted() {
        // The meeting's owner is not set below; it is expected to come from this sign-in.
        server.signIn(app, "1001")
        // Registers conference number 8000 under the name "Board room", which fetchStatus should
        // report.
        server.meetings().addConference("8000", "Board room")
        val repo = RepoRemote(app)
        val meeting = VirtualMeeting.newInstance().apply {
            title = "Weekly"
            callType = CallType.AUDIO_CONFERENCE
            callNumber = "8000"
            attendees = listOf(Attendee("Bob", "bob@example.org", "1002", AttendeeRole.ATTENDEE, true, null, null))
        }
        val id = await { repo.saveVirtualMeeting(meeting) }.id!!
        // A lambda, so every call sends a new list request instead of reusing an earlier answer.
        val list = { await { repo.virtualMeetingList(0, 10, null, VirtualMeetingType.ON_GOING, null) } }

        val listed = list().single()
        // The username 1001 was never set on the meeting, so the server fills it from the
        // signed-in user.
        assertEquals(listOf("Weekly", "8000", "1001"), listOf(listed.title, listed.callNumber, listed.username))
        // The attendee was saved without an access code, and the server gives back one six
        // characters long.
        assertEquals(6, listed.attendees!!.single().accessCode.length)
        // fetchStatus returns the available call targets, and looking up the audio conference 8000
        // gives its room name.
        assertEquals("Board room", await { repo.fetchStatus() }.find(CallType.AUDIO_CONFERENCE, "8000")!!.label())

        // The delete answers with one success pair for each id it was given.
        assertEquals(listOf(id to true), await { repo.virtualMeetingDelete(listOf(id), true) })
        assertTrue(list().isEmpty())
    }
}
