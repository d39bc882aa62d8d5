/*
 * Checks that ExitPolicy allows ending the process in normal audio mode and refuses while the
 * audio mode shows a call in progress.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExitPolicyTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void exitEndsTheProcessUnlessACallIsOnTheLine() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only the AudioManager mode changes between the two checks, so it alone decides the
        // outcome.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        assertTrue(ExitPolicy.shouldKillProcess(context));

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        assertFalse(ExitPolicy.shouldKillProcess(context));
    }
}
