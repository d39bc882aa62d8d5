/*
 * Checks how a SettingsRequest turns an action and its two parameter maps into a Volley request. A
 * read action becomes a GET whose URL carries the URL parameters as a query and whose body is
 * null. A change action becomes a POST to a fixed path whose form body carries the parameters.
 * Both requests share the HTTPS address stored through RequestManager for the application.
 */
package com.welsanor.settings.network.http

import android.app.Application
import com.android.volley.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.RequestManager

@RunWith(RobolectricTestRunner::class)
class SettingsRequestTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Both callbacks are empty because the test only inspects the built request and never sends
     * it.
     */
    private fun request(action: SettingsRequest.SettingsAction, params: Map<String, String>?, urlParams: Map<String, String>?) =
        SettingsRequest(RequestManager.getInstance(app), action, params, urlParams, { }, { })

    @Test
    fun readsAreGetsWithTheirQueryAndChangesArePostsWithTheirForm() {
        // The URLs asserted below are built on this host with an https scheme, so the address must
        // be stored before any request is built.
        RequestManager.setHttpsAddress(app, "pbx.example")

        // A linkedMapOf keeps insertion order, which is why the query is expected as start before
        // end.
        val fetch = request(SettingsRequest.SettingsAction.GetSchedules, null, linkedMapOf("start" to "100", "end" to "200"))
        assertEquals(Request.Method.GET, fetch.method)
        assertEquals("https://pbx.example/get/settings/schedule?start=100&end=200", fetch.url)
        assertNull(fetch.body)

        val match = request(SettingsRequest.SettingsAction.MatchTimeSlotAndStatus,
            linkedMapOf("time_slot_id" to "4", "number_status_id" to "7"), null)
        assertEquals(Request.Method.POST, match.method)
        assertEquals("https://pbx.example/put/settings/timeslot/status", match.url)
        // The asserted body has an ampersand after every pair, the last one included, and the
        // pairs appear in the map's insertion order.
        assertEquals("time_slot_id=4&number_status_id=7&", String(match.body))
    }
}
