/*
 * Runs SpeedDialRepository against the stub backend for a signed-in user and checks the list it
 * saves on the server. Each callback fills a local variable that waitFor polls, and any onError
 * fails the test at once. The user's list and the global list are both fetched before anything is
 * added. The saved list is then expected to leave out the global entry and keep one entry per
 * number.
 */
package com.welsanor.call.parking

import com.welsanor.contacts.TestContactsApplication
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import unnamed.SpeedDial

@RunWith(RobolectricTestRunner::class)
@Config(application = TestContactsApplication::class)
class SpeedDialRepositoryTest {
    private val app = RuntimeEnvironment.getApplication() as TestContactsApplication
    @get:Rule
    val stub = StubServerRule()
    private val server get() = stub.server

    /**
     * Starts a fetch and blocks until its callback hands back an array. waitFor is expected to
     * return only once answer is set, so the answer!! that follows has a value to return.
     */
    private fun fetch(block: (SpeedDialRepository.ArrayCallback) -> Unit): JSONArray {
        var answer: JSONArray? = null
        block(object : SpeedDialRepository.ArrayCallback {
            override fun onSuccess(response: JSONArray) { answer = response }
            override fun onError(error: String) = fail(error)
        })
        waitFor { answer != null }
        return answer!!
    }

    private fun add(repository: SpeedDialRepository, speedDial: SpeedDial) {
        var done = false
        repository.addSpeedDial(speedDial, object : SpeedDialRepository.ObjectCallback {
            override fun onSuccess(response: JSONObject) { done = true }
            override fun onError(error: String) = fail(error)
        })
        waitFor { done }
    }

    @Test
    fun theUsersListIsSavedWithoutTheGlobalEntriesAndEachNumberOnce() {
        server.signIn(app, "1001")
        server.account().addGlobalSpeedDial(JSONObject().put("name", "Reception").put("number", "100"))
        // Clearing the shared instance makes getOrCreate build a new repository for this signed-in
        // user.
        SpeedDialRepository.instance = null
        val repository = SpeedDialRepository.getOrCreate(app)
        fetch { repository.fetchSpeedDials(it) }
        fetch { repository.fetchGlobalSpeedDials(it) }

        add(repository, SpeedDial("Ann", "5551"))
        // Same number 5551 under another label. The expected result keeps only the first one,
        // "Ann".
        add(repository, SpeedDial("Ann again", "5551"))
        add(repository, SpeedDial("Bob", "5552"))

        // Expected: Ann 5551 and Bob 5552 in the order they were added, and no Reception 100 from
        // the global list.
        val saved = SpeedDial().parseJson(fetch { repository.fetchSpeedDials(it) })
        assertEquals(listOf("Ann 5551", "Bob 5552"), saved.map { "${it.getLabel()} ${it.getNumber()}" })
    }
}
