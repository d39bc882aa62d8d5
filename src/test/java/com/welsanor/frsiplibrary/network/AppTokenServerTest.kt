/*
 * Checks how the stub server treats the app token. A made-up token is refused, a token from the
 * chat login is accepted, and after ProfileRefresher that token stops working until the user signs
 * in again. numberId and chatLogin turn callback APIs into return values: they wait with waitFor
 * until a callback has stored an answer. The same number id comes back after signing in again, so
 * the data outlives the tokens.
 */
package com.welsanor.frsiplibrary.network

import com.android.volley.VolleyError
import com.welsanor.messaging.network.LoginRequest
import com.welsanor.settings.network.http.CallForwardNumberApi
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.RequestManager

@RunWith(RobolectricTestRunner::class)
class AppTokenServerTest {
    private val app = RuntimeEnvironment.getApplication()
    @get:Rule
    val stub = StubServerRule()
    private val server get() = stub.server

    /** The numbering id, or null when the server refused the call. */
    private fun numberId(): String? {
        // Unit marks that no callback has run yet, because null is itself an answer: the call was
        // refused.
        var answer: Any? = Unit
        CallForwardNumberApi.fetch(app, object : CallForwardNumberApi.Callback {
            override fun onNumberIdLoaded(numberId: String) { answer = numberId }
            override fun onFailure(forbidden: Boolean, errorMsg: String) { answer = null }
        })
        waitFor { answer != Unit }
        return answer as String?
    }

    private fun chatLogin(password: String): Any? {
        // Here null means still waiting. Success stores the token and failure stores the HTTP
        // status code.
        var answer: Any? = null
        LoginRequest.send(app, "1001", password, null, object : LoginRequest.Callback {
            override fun onSuccess(jSONObject: JSONObject) { answer = jSONObject.getString("token") }
            override fun onError(volleyError: VolleyError) { answer = volleyError.networkResponse.statusCode }
        })
        waitFor { answer != null }
        return answer
    }

    @Test
    fun onlyTokensTheServerHandedOutWorkUntilTheUserSignsOutEverywhere() {
        server.addUser("1001", "secret")
        server.signIn(app, "1001")
        RequestManager.getInstance(app).setAppToken("made-up")
        assertEquals(null, numberId())
        // a refused token signs the user out of the app: they sign in again
        server.signIn(app, "1001")

        // A wrong password is answered with status 401 rather than a token.
        assertEquals(401, chatLogin("wrong"))
        // The token from a correct chat login replaces the app's current one, so the next call
        // shows that such tokens are accepted.
        RequestManager.getInstance(app).setAppToken(chatLogin("secret") as String)
        val id = numberId()!!

        // Success of ProfileRefresher is taken as the sign-out everywhere, after which the earlier
        // token is refused.
        var signedOut = false
        ProfileRefresher.refresh(app, "1001", object : ProfileRefresher.Callback {
            override fun onSuccess() { signedOut = true }
            override fun onError(errorMsg: String) {}
        })
        waitFor { signedOut }
        assertEquals(null, numberId())
        server.signIn(app, "1001")
        // Signing in again gives a new token, under which the same id is returned.
        assertEquals(id, numberId())
    }
}
