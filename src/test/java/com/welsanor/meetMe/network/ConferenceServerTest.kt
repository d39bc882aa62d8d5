/*
 * Runs the meet-me network helpers against a stub server: creating a room, adding participants,
 * muting, locking and listing. Each call is asynchronous and reports through a callback. The act
 * and load helpers turn each call into a blocking call that waits for the callback and returns its
 * answer. The order matters: the room must exist before a participant is added, and the lock must
 * be set before the second add, which must then be refused.
 */
package com.welsanor.meetMe.network

import com.welsanor.meetMe.data.ConferenceParticipant
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.Conference

@RunWith(RobolectricTestRunner::class)
class ConferenceServerTest {
    private val app = RuntimeEnvironment.getApplication()
    @get:Rule
    val stub = StubServerRule()
    /**
     * The server is read from the rule on each use, since the rule sets it up only when the test
     * runs.
     */
    private val server get() = stub.server

    /** "" when the server did it, else its reason. */
    private fun act(action: (ConferenceController.ActionCallback) -> Unit): String {
        // The answer stays null until a callback fires; "" means success and any other value is
        // the server's error message.
        var answer: String? = null
        action(object : ConferenceController.ActionCallback {
            override fun onSuccess() { answer = "" }
            override fun onError(errorMsg: String) { answer = errorMsg }
        })
        waitFor { answer != null }
        return answer!!
    }

    /**
     * Starts a fetch whose callback stores the list, then waits until it arrives; a fetch that
     * never calls back makes waitFor fail.
     */
    private fun <T> load(fetch: ((ArrayList<T>) -> Unit) -> Unit): List<T> {
        var list: List<T>? = null
        fetch { list = it }
        waitFor { list != null }
        return list!!
    }

    /**
     * Errors are ignored here, so a failing fetch shows up only as a waitFor timeout.
     */
    private fun participants() = load<ConferenceParticipant> { done ->
        ParticipantListLoader.fetchParticipants(app, "8000", object : ParticipantListLoader.ParticipantListCallback {
            override fun onSuccess(participantsList: ArrayList<ConferenceParticipant>) = done(participantsList)
            override fun onError(errorMsg: String) {}
        })
    }

    @Test
    fun aRoomKeepsItsParticipantsMutesAndLock() {
        server.signIn(app, "1001")
        // The two PIN arguments differ ("1" and "2"), so creation is refused with that message;
        // the next call uses matching PINs.
        assertEquals("The PINs do not match.", act { ConferenceCreator.createConference(app, "8000", "1", "2", "9", "9", it) })
        assertEquals("", act { ConferenceCreator.createConference(app, "8000", "1", "1", "9", "9", it) })
        assertEquals("", act { ParticipantAdder.addParticipant(app, "8000", ConferenceParticipant("", "Bob", "1002"), it) })
        // Only Bob has been added, so the room must hold exactly one participant.
        val bob = participants().single()
        assertEquals("1002", bob.callerIDNum)

        assertEquals("", act { MuteController.setParticipantMuted(app, "8000", bob.usernum, true, it) })
        assertEquals("", act { LockController.setLocked(app, "8000", true, it) })
        assertEquals("The conference is locked.",
            act { ParticipantAdder.addParticipant(app, "8000", ConferenceParticipant("", "Eve", "1003"), it) })
        // Eve was refused, so Bob is still the only participant, and he is still muted.
        assertEquals(listOf(true), participants().map { it.muted })

        val room = load<Conference> { done ->
            ConferenceListLoader.fetchConferences(app, 0, 10, object : ConferenceListLoader.ConferenceListCallback {
                override fun onSuccess(conferenceList: ArrayList<Conference>) = done(conferenceList)
                override fun onError(errorMsg: String) {}
            })
        }.single()
        // The room list reports the room's number, its lock and a participant count of 1.
        assertEquals(Triple("8000", true, 1), Triple(room.number, room.locked, room.participantCount))
    }
}
