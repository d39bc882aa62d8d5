/*
 * Runs two login screens against the same stub server. The first signs in with both remember boxes
 * ticked, and the logged-in flag is then cleared by hand so the second starts as if signed out.
 * The second opens ProfilesActivity to pick the saved profile and passes its result back by hand.
 * It then checks that the form was filled and that the server saw a second login.
 */
package com.welsanor.frsipmobile.login

import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.login.profile.ProfilesActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppSettings

/**
 * Saved profiles: the user signs in with "Remember me" and "Remember my password"; later, on the
 * login screen, they pick the saved profile and sign in with it again.
 */
@RunWith(RobolectricTestRunner::class)
class SavedProfileJobTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun aSavedProfileSignsInAgain() {
        stub.server.addUser("1001", "secret")
        val first = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        first.findViewById<EditText>(R.id.setup_domain).setText(stub.server.getBaseUrl())
        first.findViewById<EditText>(R.id.setup_username).setText("1001")
        first.findViewById<EditText>(R.id.setup_password).setText("secret")
        first.findViewById<CheckBox>(R.id.remember_me).isChecked = true
        first.findViewById<CheckBox>(R.id.remember_my_password).isChecked = true
        first.findViewById<Button>(R.id.setup_apply).performClick()
        waitFor { AppSettings.isLoggedIn(first) }
        // Clearing the flag, not signing out through the app, leaves the stored profile in place.
        AppSettings.setLoggedIn(first, false)

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The fields are emptied, so the server value checked later can only come from the picked
        // profile.
        for (field in intArrayOf(R.id.setup_domain, R.id.setup_username, R.id.setup_password)) {
            login.findViewById<EditText>(field).setText("")
        }
        val select = login.findViewById<android.view.View>(R.id.select_from_profile)
        // The button's visibility can change after setup, so the looper is idled each round until
        // it shows.
        waitFor { shadowOf(Looper.getMainLooper()).idle(); select.visibility == android.view.View.VISIBLE }
        select.performClick()
        val pick = shadowOf(login).nextStartedActivityForResult
        val profiles = Robolectric.buildActivity(ProfilesActivity::class.java, pick.intent).setup().get()
        val list = profiles.findViewById<RecyclerView>(R.id.recyclerView)
        // The list has no window to size it, so it is laid out by hand each round until row 0 has
        // a view holder.
        waitFor { shadowOf(Looper.getMainLooper()).idle(); list.layout(0, 0, 480, 800); list.findViewHolderForAdapterPosition(0) != null }
        (list.findViewHolderForAdapterPosition(0)!!.itemView as android.view.ViewGroup).getChildAt(1).performClick()
        waitFor { shadowOf(Looper.getMainLooper()).idle(); profiles.isFinishing }
        // Robolectric doesn't pass results between activities it builds on their own, so the
        // picker's result code and intent are handed to the login screen directly.
        shadowOf(login).receiveResult(pick.intent, shadowOf(profiles).resultCode, shadowOf(profiles).resultIntent)

        assertEquals(stub.server.getBaseUrl(), login.findViewById<EditText>(R.id.setup_domain).text.toString())
        login.findViewById<Button>(R.id.setup_apply).performClick()
        waitFor { AppSettings.isLoggedIn(login) }
        // One login request per sign-in makes two in all.
        assertEquals(2, stub.server.requests().count { it.path == "post/auth/login" })
    }
}
