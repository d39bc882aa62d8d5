/*
 * Switches an AudioManager into mode 3, which its log messages call MODE_IN_COMMUNICATION, unless
 * it is already in that mode.
 */
package unnamed;

import android.annotation.TargetApi;
import android.media.AudioManager;

@TargetApi(11)
public class AudioModeHelper
{
  public static void enableCommunicationMode(AudioManager audio)
  {
    if (audio.getMode() == 3) {
      Logger.warn("---AudioManager: already in MODE_IN_COMMUNICATION, skipping...");
    } else {
      Logger.debug("---AudioManager: set mode to MODE_IN_COMMUNICATION");
      audio.setMode(3);
    }
  }
}
