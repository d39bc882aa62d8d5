/*
 * Checks the change-password rules in RootChangePasswordViewModel. canSubmit is false when the new
 * password equals the current one or the two new entries differ, and each fault sets its own error
 * message. With a new, distinct password typed the same way twice, both errors are null and
 * submission is allowed.
 */
package unnamed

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
class RootChangePasswordViewModelTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun theNewPasswordMustDifferAndBeTypedTwiceAlike() {
        val model = RootChangePasswordViewModel(app)
        model.currentPassword = "old-secret"
        model.newPassword = "old-secret"
        model.verifyPassword = "other"
        // Both faults are expected at once, the same-as-current error and the mismatch error, not
        // only the first one found.
        assertFalse(model.canSubmit())
        assertEquals(app.getString(R.string.err_password_same), model.newPasswordError.value)
        assertEquals(app.getString(R.string.err_password_mismatch), model.verifyPasswordError.value)

        // A separate model for the valid case, so its errors start unset rather than left over
        // from the first.
        val fixed = RootChangePasswordViewModel(app)
        fixed.currentPassword = "old-secret"
        fixed.newPassword = "new-secret"
        fixed.verifyPassword = "new-secret"
        assertTrue(fixed.canSubmit())
        assertNull(fixed.newPasswordError.value)
        assertNull(fixed.verifyPasswordError.value)
    }
}
