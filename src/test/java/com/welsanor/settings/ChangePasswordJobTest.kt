/*
 * Covers both ways to a password change. One is a settings row that opens
 * RootChangePasswordActiveActivity; the other is a ChangePasswordActivity started for result right
 * after sign-in, when passwordExpiresInDays and lastPasswordChange make the password expired. Both
 * paths use signIn, which stores server settings on the stub user before the settings tab opens,
 * and typeAndConfirm, which fills the three password fields and waits until the stub server holds
 * the new password. The forced path then checks that signing in with the new password starts no
 * further forced change.
 */
package com.welsanor.settings

import android.app.Activity
import android.os.Looper
import android.view.View
import com.google.android.material.textfield.TextInputLayout
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.AppHost
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.frsipmobile.login.ChangePasswordActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.setup.RootChangePasswordActiveActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppSettings

/**
 * Changing the password: where the server supports it, the settings tab offers it; where the
 * password has expired, the main screen asks for a new one right after signing in. Either way the
 * new password reaches the server, and signs in to the main screen after it.
 */
@RunWith(RobolectricTestRunner::class)
class ChangePasswordJobTest {

    @get:Rule
    val stub = StubServerRule()

    /**
     * Each pair is put into the stub user's settings before sign-in, so the server reports it when
     * the app signs in; the user is always 1001 with password secret.
     */
    private fun signIn(vararg settings: Pair<String, Any>): MainActivity {
        val user = stub.server.addUser("1001", "secret")
        for ((key, value) in settings) user.settings.put(key, value)
        return SettingsTab.open(stub.server, "1001", "secret")
    }

    /**
     * confirm is the id of the screen's own confirm view, because the two screens use different
     * ids (tv_confirm and btnOk) over the same three input layouts.
     */
    private fun typeAndConfirm(screen: Activity, confirm: Int) {
        screen.findViewById<TextInputLayout>(R.id.textInputLayoutCurrentPassword).editText!!.setText("secret")
        screen.findViewById<TextInputLayout>(R.id.textInputLayoutNewPassword).editText!!.setText("Better#2027pw")
        screen.findViewById<TextInputLayout>(R.id.textInputLayoutVerifyPassword).editText!!.setText("Better#2027pw")
        screen.findViewById<View>(confirm).performClick()
        // Each poll first runs the main looper's queued work, so the click's request and its
        // callbacks move forward; the wait ends only once the stub server's stored password has
        // changed.
        waitFor { shadowOf(Looper.getMainLooper()).idle(); stub.server.user("1001").password == "Better#2027pw" }
    }

    @Test
    fun theSettingsOfferIt() {
        val main = signIn("changePassword" to true)
        val row = main.findViewById<View>(R.id.llChangePassword)
        assertTrue(row.isShown)
        row.performClick()
        // The row click is checked through the activity it started, and that activity is then
        // built from the same intent so the extras the row set reach the screen.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(RootChangePasswordActiveActivity::class.java.name, started.component?.className)
        typeAndConfirm(Robolectric.buildActivity(RootChangePasswordActiveActivity::class.java, started).setup().get(), R.id.tv_confirm)
    }

    @Test
    fun anExpiredPasswordMustBeChanged() {
        // An expiry of 30 days counted from a change in 2020 has long passed, so the password
        // counts as expired at sign-in.
        val main = signIn("changePassword" to true, "passwordExpiresInDays" to "30", "lastPasswordChange" to "2020-01-01 00:00:00")
        // The main screen may start other activities for result first; the loop drops them until
        // the change-password one comes up, and started is null if it never does, which fails the
        // next line.
        var started = shadowOf(main).nextStartedActivityForResult
        while (started != null && started.intent.component?.className != ChangePasswordActivity::class.java.name) {
            started = shadowOf(main).nextStartedActivityForResult
        }
        // The forced screen's intent must carry FirstLogin set to true; a missing extra reads as
        // false and fails here.
        assertTrue(started.intent.getBooleanExtra("FirstLogin", false))
        typeAndConfirm(Robolectric.buildActivity(ChangePasswordActivity::class.java, started.intent).setup().get(), R.id.btnOk)
        // the change signs the user out; the new password signs in to the main screen, not the forced one
        waitFor { shadowOf(Looper.getMainLooper()).idle(); !AppSettings.isLoggedIn(main) }
        // Signing in again with the new password shows that the stub server accepted it; a fresh
        // MainActivity is then built as after a normal sign-in.
        AppHost.signIn(stub.server, "1001", "Better#2027pw")
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // generateSequence drains every activity the new main screen started for result, stopping
        // at the first null, and none of them may be ChangePasswordActivity.
        assertNull(generateSequence { shadowOf(next).nextStartedActivityForResult }
            .find { it.intent.component?.className == ChangePasswordActivity::class.java.name })
    }
}
