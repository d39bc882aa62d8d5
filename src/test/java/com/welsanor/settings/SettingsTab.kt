/*
 * Shared steps for the job tests. open signs in through AppHost, runs the services the sign-in
 * started, builds MainActivity and selects its settings tab. category, choose and type then act on
 * what open returned, and each ends with the main looper idle so the next step sees settled views.
 * Robolectric does not run screens the app starts, so started finds their intent and a test builds
 * them; started also consumes the started activities it skips.
 */
package com.welsanor.settings

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import com.welsanor.frsipmobile.AppHost
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.frsipmobile.settings.SettingsCategoryActivity
import com.welsanor.stub.backend.StubBackend
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The settings tab as the user reaches it: signed in on the login screen, the main screen's
 * settings tab chosen; its rows open the category screens.
 */
object SettingsTab {

    /**
     * Signs in and runs the started services before MainActivity is built, so the activity is
     * created after the session exists.
     */
    fun open(server: StubBackend, username: String, password: String): MainActivity {
        AppHost.signIn(server, username, password)
        AppHost.runStartedServices()
        // the device's default ringtone, which the tab shows by its title
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
            Settings.System.DEFAULT_RINGTONE_URI), ShadowMediaPlayer.MediaInfo(1000, 0))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(com.welsanor.frsipMobile.R.id.menu_settings_layout).performClick()
        // Idles so the tab's views and the loads they start are done before the caller looks up
        // rows.
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    /** Taps the row, which the tab shows, and opens the category screen it starts. */
    fun category(main: MainActivity, row: Int): SettingsCategoryActivity {
        // A hidden row would still take performClick, so this check makes a row the server left
        // off fail here with a clear message.
        check(main.findViewById<View>(row).isShown) { "the row is not shown" }
        main.findViewById<View>(row).performClick()
        // The click does not run the category screen; it is built from the intent the click
        // started and taken through setup, so its fragment exists when this returns.
        return Robolectric.buildActivity(SettingsCategoryActivity::class.java, started(SettingsCategoryActivity::class.java))
            .setup().get()
    }

    /** Taps the list preference and picks the entry at index in its dialog. */
    fun choose(preference: Preference, index: Int) {
        // The first idle lets the list dialog show; the entry is then clicked by position in the
        // latest dialog, and the second idle lets the choice reach the preference.
        preference.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, index.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the text preference, types the text in its dialog and confirms. */
    fun type(preference: Preference, text: String) {
        preference.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The !! fails at once if the latest dialog has no edit field, as when some other dialog
        // opened last.
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The latest activity of the class that the app started. */
    fun started(activity: Class<*>): Intent {
        // nextStartedActivity removes each intent it returns, so the loop discards started
        // activities of other classes, and a second lookup for the same class needs a second
        // start.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent = app.nextStartedActivity
        while (intent != null && intent.component?.className != activity.name) {
            intent = app.nextStartedActivity
        }
        // Returns the first queued intent for the class and fails, naming the class, when the
        // queue runs out first.
        return checkNotNull(intent) { "${activity.simpleName} not started" }
    }
}
