/*
 * Drives the flow across two activities. The click on the login screen queues an intent that
 * Robolectric records but doesn't launch. The test builds the form from that same intent and
 * checks that the typed server came along. After OK the request runs off the main thread, so the
 * test polls until the success view shows. It then checks that the stub server logged exactly one
 * reset, for this user.
 */
package com.welsanor.frsipmobile.login

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.welsanor.frsipMobile.R
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Forgot password: on the login screen the user types the server and taps "Forgot password"; the
 * form comes with that server, the user gives the user ID and e-mail and taps OK; the request
 * reaches the server over HTTPS and the screen says the mail is sent, counting down to a resend.
 */
@RunWith(RobolectricTestRunner::class)
class ForgotPasswordJobTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun aResetRequestReachesTheServerAndTheCountdownShows() {
        stub.server.addUser("1001", "secret").email = "ann@example.com"
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The secure host is used, not the base URL, because the reset request has to go over
        // HTTPS.
        login.findViewById<EditText>(R.id.setup_domain).setText(stub.server.getSecureHost())
        login.findViewById<View>(R.id.tv_forgot_password).performClick()
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(ForgotPasswordActivity::class.java.name, intent.component?.className)

        val form = Robolectric.buildActivity(ForgotPasswordActivity::class.java, intent).setup().get()
        assertEquals(stub.server.getSecureHost(), form.findViewById<TextInputLayout>(R.id.til_server).editText!!.text.toString())
        form.findViewById<TextInputLayout>(R.id.til_user_id).editText!!.setText("1001")
        form.findViewById<TextInputLayout>(R.id.til_email).editText!!.setText("ann@example.com")
        form.findViewById<View>(R.id.btnOk).performClick()

        waitFor { form.findViewById<View>(R.id.success_view).visibility == View.VISIBLE }
        assertEquals(listOf("1001"), stub.server.account().passwordResets())
        // The resend countdown must read as minutes and seconds with 0 or 1 minutes left, so the
        // check passes however long the wait took.
        assertTrue(form.findViewById<TextView>(R.id.tv_resend).text.matches(Regex("0[01]:\\d\\d")))
    }
}
