/*
 * Tests how GreetingsViewModel turns a greetings response into one row per greeting type, and how
 * a file upload asks the UI for a single audio pick. The @Before setup gives the model built in
 * the second test an address it cannot reach.
 */
package com.welsanor.call.voicemail

import android.app.Application
import com.welsanor.call.voicemail.data.GreetingType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.RequestManager

@RunWith(RobolectricTestRunner::class)
class GreetingsViewModelTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun noServer() {
        // a name that never resolves: the model's first load fails quietly
        RequestManager.setHttpsAddress(app, "https://voicemail.invalid/")
    }

    @Test
    fun everyGreetingTypeGetsARowAndOnlyTheMailboxsOnesArePlayable() {
        // Three entries: busy with a numeric duration, temp with a duration given as a string, and
        // an unknown type "other" with none.
        val rows = GreetingsViewModel.greetingsFrom(JSONObject(
            """{"success":true,"greetings":[{"type":"busy","fileName":"busy.wav","duration":7},
               {"type":"temp","fileName":"away.wav","duration":"12"},{"type":"other","fileName":"x.wav"}]}"""))

        // Rows follow GreetingType's declaration order, one per constant, so the "other" entry
        // adds no row.
        assertEquals(GreetingType.values().toList(), rows.map { it.type })
        // Only the second and fourth rows count as uploaded. rows[1] carries busy.wav, so the
        // second constant is the busy type.
        assertEquals(listOf(false, true, false, true), rows.map { it.isUploaded })
        assertEquals("busy.wav", rows[1].fileName)
        // Durations come out as strings: 7 becomes "7", "12" stays "12", and a type with no
        // greeting shows "0".
        assertEquals(listOf("0", "7", "0", "12"), rows.map { it.duration })
    }

    @Test
    fun uploadingAFileAsksForOnePickAndRemembersTheType() {
        val model = GreetingsViewModel(app)
        val seen = mutableListOf<Boolean>()
        // observeForever also delivers the current value at once, which is the leading false in
        // the expected list.
        model.pickAudioRequest.observeForever { seen += it }

        model.uploadGreeting(GreetingType.NAME)

        // false, then true for the pick request, then false again. The request is raised once and
        // reset straight away, so it does not fire a second time.
        assertEquals(listOf(false, true, false), seen)
        assertEquals(GreetingType.NAME, model.greetingType())
        assertFalse(model.pickAudioRequest.value!!)
    }
}
