/*
 * Checks how VirtualMeeting and its attendees are read from and written to JSON. Decoding maps the
 * server's strings to enums, fills defaults for missing fields and parses the dates. Encoding and
 * decoding again must give an equal meeting. toRequestMap builds the form fields sent when a
 * meeting is saved, with the attendees serialized as a JSON array.
 */
package com.welsanor.virtualmeeting.data.model

import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VirtualMeetingTest {

    /**
     * ignoreUnknownKeys stops the extra "unknown" key from failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Test
    fun aMeetingIsReadWithItsAttendeesRolesAndCallKind() {
        val meeting = json.decodeFromString(VirtualMeeting.serializer(), """
            {"id":"41","username":"201","title":"Weekly","start_time":"2030-01-07 09:00:00",
             "stop_time":"2030-01-07 10:00:00","call_type":"conference","call_number":"8000","autodialout":true,
             "attendees":[{"attendee_name":"Ann","attendee_email":"ann@example.com","attendee_role":"organizer",
                           "id":"7","attendee_access_code":"1234"},
                          {"attendee_name":"Bob","attendee_role":"host"}],
             "unknown":1}""")

        // The call type "conference" decodes as AUDIO_CONFERENCE.
        assertEquals(CallType.AUDIO_CONFERENCE, meeting.callType)
        // "host" matches no known role, so it decodes as OTHER instead of throwing.
        assertEquals(listOf(AttendeeRole.ORGANIZER, AttendeeRole.OTHER), meeting.attendees!!.map { it.attendeeRole })
        assertEquals("1234", meeting.attendees!![0].accessCode)
        // Bob gives no autodialout of his own, so his is false; the meeting's autodialout true
        // does not pass down to attendees.
        assertFalse(meeting.attendees!![1].isAutoDialOut)
        // The start time is parsed into a Date, and formatting it returns the same text.
        assertEquals("2030-01-07 09:00:00", MeetingDateSerializer.format(meeting.startTimeDate!!))

        // written back and read again it is the same meeting
        val again = json.decodeFromString(VirtualMeeting.serializer(), json.encodeToString(VirtualMeeting.serializer(), meeting))
        // Equality here is tested through equals, so every field decoded the first time must
        // survive encoding.
        assertEquals(meeting, again)
    }

    @Test
    fun theRequestCarriesTheNumberUnderTheFieldOfItsKindAndTheAttendeesAsJson() {
        val meeting = VirtualMeeting(null, "201", "Weekly", null, null, null, true, null, null, null,
            listOf(Attendee("Ann", "ann@example.com", null, AttendeeRole.ORGANIZER, true, "7", "1234")),
            CallType.VIDEO_CONFERENCE, "9000")

        val map = meeting.toRequestMap()

        // A video conference goes out with the call type "Number", and its number goes under
        // "guestallownumber".
        assertEquals("Number", map["call_type"])
        assertEquals("9000", map["guestallownumber"])
        // The meeting's autodialout true is sent as the string "1".
        assertEquals("1", map["autodialout"])
        val attendee = JSONArray(map["attendees"]).getJSONObject(0)
        assertEquals("organizer", attendee.getString("attendee_role"))
        assertEquals(true, attendee.getBoolean("attendee_autodialout"))
        // The attendee's access code "1234" is held on the model but is left out of the request.
        assertFalse(attendee.has("attendee_access_code"))
    }
}
