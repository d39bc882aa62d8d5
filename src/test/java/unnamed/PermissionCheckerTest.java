/*
 * Checks that PermissionChecker.isGranted follows the CALL_PHONE grant, which Robolectric's shadow
 * application first denies and then grants.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void magicDialAndCallForwardWaitForThePhoneCallPermission() {
        shadowOf(context).denyPermissions(Manifest.permission.CALL_PHONE);
        assertFalse(PermissionChecker.isGranted(context));

        // The same context flips from false to true, so the check reads the current grant on each
        // call rather than keeping its first answer.
        shadowOf(context).grantPermissions(Manifest.permission.CALL_PHONE);
        assertTrue(PermissionChecker.isGranted(context));
    }
}
