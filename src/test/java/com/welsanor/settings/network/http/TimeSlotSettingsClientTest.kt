/*
 * Checks that TimeSlotSettingsClient turns server JSON into number statuses and time slots, and
 * that what they write back can be read again. Statuses are parsed first into a map keyed by their
 * value. That map is then passed to the slot parser, so each slot can resolve its number_status_id
 * to a status object. Each slot detail becomes a period class chosen by which detail fields are
 * filled. Each step and period is then written out and parsed again, and the second reading must
 * match the first.
 */
package com.welsanor.settings.network.http

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.DialStep
import unnamed.HangupStep
import unnamed.TimePeriod
import unnamed.TimeSlotPartB
import unnamed.TimeSlotPartD
import unnamed.TimeSlotPartF
import unnamed.VoicemailStep

@RunWith(RobolectricTestRunner::class)
class TimeSlotSettingsClientTest {

    private val client = TimeSlotSettingsClient.INSTANCE

    /**
     * Every field defaults to empty, so each detail sets only the fields its kind of period uses
     * and leaves the rest blank.
     */
    private fun detail(time: String = "", week: String = "", month: String = "", day: String = "",
                       onceStart: String = "", onceEnd: String = "") = JSONObject()
        .put("detail_name", "d").put("detail_desc", "").put("time", time).put("week", week)
        .put("month", month).put("day", day).put("once_start", onceStart).put("once_end", onceEnd)

    @Test
    fun responseBecomesStatusesByNameAndSlotsByPriority() {
        val statuses = JSONArray()
            .put(JSONObject().put("value", "7").put("display", "office").put("desc", "")
                .put("steps", JSONArray()
                    .put(JSONObject().put("step", "1").put("step_type", "dial")
                        .put("parameter", "1002,0,1,,0,,25,,{SELFEXT},,,1"))
                    .put(JSONObject().put("step", "2").put("step_type", "voicemail").put("parameter", "{SELFEXT},busy"))
                    .put(JSONObject().put("step", "3").put("step_type", "hangup").put("parameter", "")))
                .put("busysteps", JSONArray()))
            .put(JSONObject().put("value", "3").put("display", "Away").put("desc", "")
                .put("steps", JSONArray()).put("busysteps", JSONArray()))
        // The expected order, Away before office, is the reverse of the input order, so the map is
        // not kept in arrival order.
        val statusMap = client.parseNumberStatusMap(statuses)
        assertEquals(listOf("Away", "office"), statusMap.values.map { it.name })

        val steps = statusMap["7"]!!.steps
        // The dial parameter is a comma-separated list: the number 1002 is its first field and the
        // ring time 25 is its seventh.
        val dial = steps[0] as DialStep
        assertEquals("1002", dial.number)
        assertEquals("25", dial.ringTime)
        // All three flags must read true from the same parameter string.
        assertTrue(dial.callScreening && dial.ringOwnExtension && dial.recordCall)
        // The voicemail parameter "{SELFEXT},busy" reads as voicemail type 1.
        assertEquals(1, (steps[1] as VoicemailStep).voicemailType)
        assertTrue(steps[2] is HangupStep)
        // What a step writes back parses to the same fields.
        assertEquals(dial.parameter, client.parseSteps(JSONArray().put(dial.toJson()))[0].parameter)

        val slots = JSONArray()
            .put(JSONObject().put("time_slot_id", "a").put("slot_name", "Evening").put("slot_desc", "")
                .put("slot_owner_type", 2).put("slot_details", JSONArray().put(detail(time = "18:00-22:00")))
                .put("number_status_id", "3").put("time_slot_priority", "2"))
            .put(JSONObject().put("time_slot_id", "b").put("slot_name", "Work").put("slot_desc", "")
                .put("slot_owner_type", 0)
                .put("slot_details", JSONArray()
                    .put(detail(time = "09:00-17:00", week = "12345:2"))
                    .put(detail(time = "08:00-12:00", month = "6-8", day = "1-15"))
                    .put(detail(onceStart = "2030-01-02 08:15:00", onceEnd = "2030-01-03 17:00:00")))
                .put("number_status_id", "7").put("time_slot_priority", "1"))
        // Slots are ordered by time_slot_priority, so Work (priority 1) comes before Evening
        // (priority 2) even though Evening is listed first.
        val slotMap = client.parseTimeSlotMap(slots, statusMap)
        assertEquals(listOf("Work", "Evening"), slotMap.values.map { it.name })
        val work = slotMap["b"]!!
        // Work has slot_owner_type 0 and is expected to be owned; Evening has type 2.
        assertTrue(work.isOwner)
        // The slot's number_status_id "7" is looked up in the status map parsed above, which gives
        // the status named "office".
        assertEquals("office", work.matchingStatus.name)
        val parts = work.components
        // The detail with week "12345:2" becomes TimeSlotPartB, and its weekStartDay reads 1.
        assertTrue(parts[0] is TimeSlotPartB)
        assertEquals(1, (parts[0] as TimeSlotPartB).weekStartDay)
        // A detail with month and day ranges becomes TimeSlotPartD.
        assertTrue(parts[1] is TimeSlotPartD)
        // A detail with once_start and once_end becomes TimeSlotPartF.
        assertTrue(parts[2] is TimeSlotPartF)
        // An exact class comparison: a time-only detail must give a plain TimePeriod and not one
        // of its subclasses.
        assertTrue(slotMap["a"]!!.components[0].javaClass == TimePeriod::class.java)

        // Each period writes the detail it was read from.
        for (part in parts) {
            // Each period's own detail JSON is fed back through the same parser that built the
            // period.
            val again = client.parseTimeSlotDetail(part.toDetailJson())
            assertEquals(part.javaClass, again.javaClass)
            // Comparing the serialized strings requires the same keys, values and key order from
            // both objects.
            assertEquals(part.toDetailJson().toString(), again.toDetailJson().toString())
        }
    }
}
