/*
 * Checks that RootForgotPasswordViewModel accepts a reset request only when the server, username
 * and email are all acceptable. For each rejected case it checks which error LiveData carries
 * which string resource.
 */
package org.linphone.setup

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import welsanor.com.root.R

@RunWith(RobolectricTestRunner::class)
class RootForgotPasswordViewModelTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Builds a fresh view model for every case, so an error set by one case cannot carry into the
     * next.
     */
    private fun model(server: String, user: String, email: String) = RootForgotPasswordViewModel(app).apply {
        serverHost = server
        username = user
        this.email = email
    }

    @Test
    fun theResetIsSentOnlyForAServerAUserAndAValidEmail() {
        // A space-padded two-letter server gets the required-field message, not a separate format
        // message.
        val tooShort = model(" ab ", "1001", "ann@example.com")
        assertFalse(tooShort.validateInputs())
        assertEquals(app.getString(R.string.err_field_required), tooShort.serverError.value)

        val noUser = model("pbx.example", "", "ann@example.com")
        assertFalse(noUser.validateInputs())
        assertEquals(app.getString(R.string.err_field_required), noUser.usernameError.value)

        val badEmail = model("pbx.example", "1001", "ann.example.com")
        assertFalse(badEmail.validateInputs())
        assertEquals(app.getString(R.string.invalid_email), badEmail.emailError.value)

        val valid = model("pbx.example", "1001", "ann@example.com")
        assertTrue(valid.validateInputs())
        // After a successful check the email error is null, not an empty string.
        assertNull(valid.emailError.value)
    }
}
