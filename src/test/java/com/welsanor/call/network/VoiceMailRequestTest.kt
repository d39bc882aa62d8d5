/*
 * Checks how VoiceMailRequest turns each voicemail action into an HTTP method, a URL and a body,
 * building the URL from the address stored through RequestManager. Every request is built with
 * empty success and error listeners, and only its method, url and body are read, so the test
 * exercises construction alone.
 */
package com.welsanor.call.network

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
class VoiceMailRequestTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    private fun request(action: VoiceMailRequest.VoiceMailAction, body: Map<String, String>?, params: Map<String, String>) =
        VoiceMailRequest(RequestManager.getInstance(app), action, body, params, { }, { })

    @Test
    fun identifiersTravelInTheQueryAndTheReadFlagInTheBody() {
        RequestManager.setHttpsAddress(app, "pbx.example")

        // linkedMapOf keeps insertion order, so the query string order is fixed: username first,
        // then voicemailId. The space in "msg 7" is expected as %20 in the URL.
        val read = request(VoiceMailRequest.VoiceMailAction.ReadVoiceMail, mapOf("read" to "true"),
            linkedMapOf("username" to "1001", "voicemailId" to "msg 7"))
        assertEquals(Request.Method.POST, read.method)
        assertEquals("https://pbx.example/post/voicemail/read?username=1001&voicemailId=msg%207", read.url)
        // The body is expected form-encoded with a '&' after every pair, so the single pair
        // read=true gives "read=true&".
        assertEquals("read=true&", String(read.body))

        val delete = request(VoiceMailRequest.VoiceMailAction.DeleteVoiceMail, null, mapOf("voicemailId" to "7"))
        assertEquals(Request.Method.POST, delete.method)
        assertEquals("https://pbx.example/delete/voicemail/message?voicemailId=7", delete.url)
        // A null body map is expected to leave the request with no body at all, not an empty one.
        assertNull(delete.body)

        val list = request(VoiceMailRequest.VoiceMailAction.GetVoiceMails, null, mapOf("username" to "1001"))
        assertEquals(Request.Method.GET, list.method)
        assertEquals("https://pbx.example/get/voicemail/list?username=1001", list.url)
    }
}
