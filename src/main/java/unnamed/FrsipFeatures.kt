/*
 * With isRestrictedApp fixed at false, the directory is always offered in this build.
 */
package unnamed

import android.content.Context

/**
 * Whether the frSIP directory (the server's phonebook of users) is offered: in every build but
 * the restricted one.
 */
object FrsipFeatures {
    @JvmStatic
    fun isFrsipContactsEnabled(context: Context): Boolean = !FeatureFlags.isRestrictedApp()
}
