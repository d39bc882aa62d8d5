/*
 * Checks that a sign-in to a server that never answers reports the server-unreachable message
 * through onLoginError, leaves no username stored, and still records the address it tried. The
 * callbacks arrive asynchronously, and Robolectric's paused main looper runs posted work only when
 * idled. So the test keeps idling it until one callback has fired or ten seconds have passed.
 */
package unnamed

import android.os.Looper
import com.welsanor.frsiplibrary.profile.Profile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import welsanor.com.root.R

@RunWith(RobolectricTestRunner::class)
class LoginManagerTest {

    @Test
    fun aSignInNoServerAnswersFailsAndSignsNobodyIn() {
        val app = RuntimeEnvironment.getApplication()
        var error: String? = null
        var signedIn = false
        // nothing listens on port 1 of this machine
        LoginManager.login(app, "http://localhost:1", "1001", "secret", false, LoginManager.METHOD_PASSWORD, "device-1",
            object : LoginManager.TwoFactorListener {
                override fun onLoginSuccess(sipUsername: String?, sipPassword: String?, addressResult: String?) {
                    signedIn = true
                }

                // A two-factor prompt also counts as a sign-in here, so either success path fails
                // the test.
                override fun onTwoFactorRequired(sipUsername: String?, sipPassword: String?, email: String?, isQrCode: Boolean,
                                                 expiryTime: String?, sentTime: String?, registrationId: Long?) {
                    signedIn = true
                }

                override fun onLoginError(errorMsg: String?) {
                    error = errorMsg
                }
            })
        // The ten-second cap stops the test from hanging; if no callback comes, error stays null
        // and the first assertion fails.
        val deadline = System.currentTimeMillis() + 10_000
        while (error == null && !signedIn && System.currentTimeMillis() < deadline) {
            // Idling runs whatever was posted to the main looper; the short sleep leaves time for
            // work running off the test thread.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        assertEquals(app.getString(R.string.login_server_unreachable), error)
        assertEquals(false, signedIn)
        // An empty username shows that the failed sign-in stored no profile.
        assertEquals("", Profile.getUsername(app))
        assertEquals("http://localhost:1/", RequestManager.getAddress(app))
    }
}
