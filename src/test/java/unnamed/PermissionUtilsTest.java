/*
 * Checks how PermissionUtils maps the app's numeric permission codes: which Android permission
 * each code names, whether the app holds it, and which system settings screen grants the
 * special-access ones. Robolectric's shadows of the application and of NotificationManager set
 * every grant, so each assertion follows from the state the test has just set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void theMainScreensCodesNameTheirPermissions() {
        assertEquals(Manifest.permission.CAMERA, PermissionUtils.toManifestPermission(1));
        assertEquals(Manifest.permission.SYSTEM_ALERT_WINDOW, PermissionUtils.toManifestPermission(6));
        assertEquals(Manifest.permission.USE_FULL_SCREEN_INTENT, PermissionUtils.toManifestPermission(8));
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, PermissionUtils.toManifestPermission(11));
        assertEquals(Manifest.permission.ACCESS_NOTIFICATION_POLICY, PermissionUtils.toManifestPermission(15));
        // Saving files needs no grant on this Android version.
        assertNull(PermissionUtils.toManifestPermission(7));
        // A code with no manifest permission, where toManifestPermission gives null, counts as
        // held, so code 7 passes hasPermission with nothing granted.
        assertTrue(PermissionUtils.hasPermission(context, 7));
    }

    @Test
    public void bluetoothHeadsetsNeedTheGrant() {
        // Nothing has been granted yet, so code 11 starts false; granting BLUETOOTH_CONNECT alone
        // then flips it.
        assertFalse(PermissionUtils.isGranted(context, 11));
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(PermissionUtils.isGranted(context, 11));
    }

    @Test
    public void doNotDisturbAccessIsGrantedInTheSystemSettings() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Code 15 is not a runtime grant: its state follows the NotificationManager's policy
        // access, which the shadow sets directly.
        shadowOf(manager).setNotificationPolicyAccessGranted(false);
        assertFalse(PermissionUtils.hasPermission(context, 15));
        // While access is missing, code 15 maps to the system's notification-policy access screen,
        // not to a runtime request.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                PermissionUtils.getSpecialAccessIntent(context, 15).getAction());

        shadowOf(manager).setNotificationPolicyAccessGranted(true);
        assertTrue(PermissionUtils.hasPermission(context, 15));
    }

    @Test
    public void drawingOverOtherAppsOpensTheAppsOwnSettingsPage() {
        Intent intent = PermissionUtils.getSpecialAccessIntent(context, 6);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        // The overlay screen is aimed at this app alone: the intent's data is "package:" followed
        // by the test application's package name.
        assertEquals("package:" + context.getPackageName(), intent.getDataString());
        // A permission asked for at run time has no settings page.
        assertNull(PermissionUtils.getSpecialAccessIntent(context, 3));
    }
}
