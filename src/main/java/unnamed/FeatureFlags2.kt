/*
 * Keeps the push switch in the default shared preferences. Writes go through an application
 * context captured by install, and reads use the caller's context.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager

/**
 * Server push for the signed-in user: switched on when a login succeeds and off at sign-out.
 * Activities install themselves so the switch can be stored without a context of its own.
 */
object FeatureFlags2 {
    private const val KEY_ENABLED = "unnamed.FeatureFlags2.PUSH_ENABLED"
    /**
     * Stays null until some activity calls install. Until then setEnabled, and so
     * onLoginSucceeded, silently drops the value, and isPushSupported keeps returning false.
     */
    private var appContext: Context? = null

    fun install(activity: Activity) {
        appContext = activity.applicationContext
    }

    fun setEnabled(enabled: Boolean) {
        appContext?.let { PreferenceManager.getDefaultSharedPreferences(it).edit().putBoolean(KEY_ENABLED, enabled).apply() }
    }

    fun onLoginSucceeded() = setEnabled(true)

    fun isPushSupported(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ENABLED, false)
}
