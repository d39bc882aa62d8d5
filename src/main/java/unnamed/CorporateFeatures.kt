/*
 * Both conditions must hold: a restricted app never offers the directory, whatever licence it has.
 */
package unnamed

import android.content.Context

/**
 * Whether the corporate directory is offered: it needs the server's LDAP licence.
 */
object CorporateFeatures {
    @JvmStatic
    fun isCorporateEnabled(context: Context): Boolean =
        !FeatureFlags.isRestrictedApp() && LicenseUtils.hasLdapLicense(context)
}
