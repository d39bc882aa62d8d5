/*
 * Receives the speech engine's events: the initialization result, each language switch with its
 * outcome, and the start, error and end of speaking.
 */
package unnamed;

import java.util.Locale;

/**
 * Told by SpeechAnnouncer how its text-to-speech engine is doing.
 */
public interface SpeechCallback {
    void onTtsInitialized(boolean initialized);

    void onLanguageChanged(Locale locale, boolean success);

    void onSpeechStart();

    void onSpeechError();

    void onSpeechComplete();
}
