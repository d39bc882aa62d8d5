/*
 * Groups the five requests the settings screen sends to its host into one nested interface; none
 * of them returns a value.
 */
package unnamed;

/**
 * The settings screen and the screen that hosts it.
 */
public interface SettingsContract {

    /**
     * What the settings screen asks its host to open or refresh.
     */
    interface SettingsCallback {

        void onBlockListRequested();

        void onDiagnoseRequested();

        void refreshUnreadBadge();

        void onBrowserRequested();

        void onAboutRequested();
    }
}
