/*
 * Covers static helpers of AppSettings that read and write the app's stored settings, plus pure
 * helpers for phone numbers and list splitting. Robolectric gives each test a fresh application,
 * so every test starts from empty preferences and sees the defaults.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.welsanor.frsiplibrary.presence.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void serverVersionsCompareNumericallyPartByPart() {
        // "5.10" passes the 5.3.3 check because parts are compared as numbers: 10 > 3, while a
        // text comparison would put "5.10" before "5.3".
        AppSettings.setLastLoginServerVersion(context, "5.10");
        assertTrue(AppSettings.isServerVersionAtLeast533(context));
        AppSettings.setLastLoginServerVersion(context, "5.3");
        assertTrue(AppSettings.isServerVersionAtLeast53(context));
        // "5.3" meets 5.3 but not 5.3.3, so a missing third part counts as lower.
        assertFalse(AppSettings.isServerVersionAtLeast533(context));
    }

    @Test
    public void presenceIsStoredForTheProfile() {
        // Before anything is saved, the presence defaults to AVAILABLE.
        assertEquals(State.AVAILABLE.getState(), AppSettings.getPresenceState(context));
        AppSettings.savePresence(context, State.MEETING.getState(), "Weekly review");
        assertEquals(State.MEETING.getState(), AppSettings.getPresenceState(context));
        assertEquals("Weekly review", AppSettings.getPresenceStatus(context));
    }

    @Test
    public void messagePermissionDefaultsToGrantedAndKeepsWhatTheServerSent() {
        assertTrue(AppSettings.getMessagePermission(context).isGranted());
        AppSettings.saveMessagePermission(context,
                new MessagePermission(true, true, true, true, false, true, true, true, true));
        assertFalse(AppSettings.getMessagePermission(context).isGranted());
    }

    @Test
    public void pushIsUnavailableWithoutTheServersGrant() {
        // With no grant stored from the server, no kind of push counts as available.
        assertFalse(AppSettings.isAnyPushAvailable(context));
    }

    @Test
    public void numbersAreFormattedToE164() {
        // A number that already carries its country code only gets a leading "+".
        assertEquals("+85223456789", AppSettings.formatToE164("85223456789"));
        assertTrue(AppSettings.isValidUsNumber("2025550143"));
        assertFalse(AppSettings.isValidUsNumber("12"));
        assertEquals(1, AppSettings.getNumberType("US"));
    }

    @Test
    public void listsArePartitionedWithAShorterLastPart() {
        // Five items in parts of two give [1,2], [3,4] and [5]: the last part holds what is left.
        assertEquals(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3, 4), Arrays.asList(5)),
                AppSettings.partitionList(Arrays.asList(1, 2, 3, 4, 5), 2));
    }
}
