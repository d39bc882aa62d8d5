/*
 * Unit-checks the meet-me request layer without any server. ConferenceRequest is built with each
 * action and parameter map, and its method, URL and body are checked: list reads put parameters in
 * the query, and actions send them as a POST body. The group list handlers are fed JSON and a
 * Volley error directly, and their results are collected through the callback. A participant is
 * also parsed from JSON in the server's list format.
 */
package com.welsanor.meetMe.network

import android.app.Application
import android.net.Uri
import com.android.volley.Request
import com.android.volley.VolleyError
import com.welsanor.meetMe.data.ConferenceParticipant
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.ConferenceGroup
import unnamed.RequestManager

@RunWith(RobolectricTestRunner::class)
class ConferenceRequestTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * The singleton is cleared before the address is set, so the address lands in a RequestManager
     * built with this test's application.
     */
    @Before
    fun server() {
        forgetRequestManager()
        RequestManager.setHttpsAddress(app, "https://pbx.invalid/")
    }

    /** RequestManager keeps the first test's application: each test here starts and ends without it. */
    @After
    fun forgetRequestManager() {
        // Reflection sets the static field "instance" to null, so the next getInstance builds a
        // new manager.
        RequestManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun aListIsReadWithItsParametersInTheQueryAndAnActionSendsThemAsItsBody() {
        val requestManager = RequestManager.getInstance(app)
        // GetGroupsList is a GET request: its parameters appear in the URL's query, and it has no
        // body parameters.
        val list = ConferenceRequest(requestManager, ConferenceRequest.ConferenceAction.GetGroupsList,
            mapOf("start" to "0", "limit" to "100"), null, null, null)
        val uri = Uri.parse(list.url)
        assertEquals(Request.Method.GET, list.method)
        assertEquals("/get/meetme/groups", uri.path)
        assertEquals("100", uri.getQueryParameter("limit"))
        assertNull(list.params)

        // LockConference is a POST request: none of its parameters appear in the query, and all of
        // them become the body.
        val lock = ConferenceRequest(requestManager, ConferenceRequest.ConferenceAction.LockConference,
            mapOf("number" to "8000", "lock" to "on"), null, null, null)
        assertEquals(Request.Method.POST, lock.method)
        assertNull(Uri.parse(lock.url).getQueryParameter("number"))
        assertEquals(mapOf("number" to "8000", "lock" to "on"), lock.params)
    }

    @Test
    fun theGroupListHandlersPassOnTheGroupsWithAnIdOrTheFailure() {
        val groups = ArrayList<ConferenceGroup>()
        val errors = ArrayList<String>()
        val callback = object : GroupListCallback {
            override fun onSuccess(groups2: ArrayList<ConferenceGroup>) { groups.addAll(groups2) }
            override fun onError(errorMessage: String) { errors.add(errorMessage) }
        }
        val action = ConferenceRequest.ConferenceAction.GetGroupsList
        val success = GroupListSuccessHandler(action, callback)

        // Entries without an id are dropped, so "no id" is skipped, and Sales and Support keep
        // their order.
        success.onResponse(JSONObject("""{"list":[{"id":"7","name":"Sales"},{"name":"no id"},{"id":"9","name":"Support"}]}"""))
        assertEquals(listOf(ConferenceGroup("7", "Sales"), ConferenceGroup("9", "Support")), groups)

        // A response with success false goes to onError, so it gives the first error.
        success.onResponse(JSONObject("""{"success":false}"""))
        GroupListErrorHandler(app, RequestManager.getInstance(app), action, callback).onErrorResponse(VolleyError("timeout"))
        assertEquals(2, errors.size)
        // The error handler passes on the Volley error's message, so "timeout" is the second
        // error.
        assertEquals("timeout", errors[1])
    }

    @Test
    fun aParticipantEntryIsReadLikeTheServersMeetMeList() {
        val participant = ConferenceParticipant.fromJson(JSONObject(
            """{"usernum":"3","calleridname":"Ann","calleridnum":"201","jointime":"1700000000",
               "muted":"Yes","talk":"No","listen":"Yes","isadmin":"Yes"}"""))
        assertEquals("3", participant.usernum)
        // jointime is in seconds and is stored in milliseconds: 1700000000 × 1000 = 1700000000000.
        assertEquals(1_700_000_000_000L, participant.joinTime)
        assertEquals(true, participant.muted)
        // "listen" is Yes while "talk" is No, so the join option is Listen.
        assertEquals(ConferenceParticipant.JoinOption.Listen, participant.joinOption)
        // "isadmin" being Yes gives the Admin role.
        assertEquals(ConferenceParticipant.JoinRole.Admin, participant.joinRole)
    }
}
