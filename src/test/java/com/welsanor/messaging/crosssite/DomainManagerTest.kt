/*
 * Stores a local domain and a map from site name to domain, then checks both directions of the
 * mapping. A user or group name plus a site becomes an address in that site's domain, and a
 * domain, with or without the conference prefix, becomes its site name. Unknown sites fall back to
 * the local host. The local domain maps to the empty name, while the local site name is still
 * found.
 */
package com.welsanor.messaging.crosssite

import android.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Cross-site addresses: a user or group of another site is addressed in that site's domain, and a
 * domain is named back by its site.
 */
@RunWith(RobolectricTestRunner::class)
class DomainManagerTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun addressesFollowTheSitesDomains() {
        // The profile's domain preference is set first, because the local-site lookups below read
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("com.welsanor.frsiplibrary.profile.Profile.DOMAIN", "a.example.org").apply()
        // The companion object holds the setters used here; the lookups are called on the class
        // itself.
        val domains = DomainManager.Companion
        domains.setLocalHost(app, "a.example.org")
        // Two sites map to two domains; siteA carries the same domain as the local host.
        domains.saveDomains(app, hashMapOf("siteA" to "a.example.org", "siteB" to "b.example.org"))

        assertEquals("ann@b.example.org", DomainManager.buildServerAddress(app, "ann", "siteB"))
        // A group address is the name at the site's domain with the "conference." prefix added.
        assertEquals("team@conference.b.example.org", DomainManager.buildConferenceAddress(app, "team", "siteB"))
        // An unknown site falls back to the local host.
        assertEquals("ann@a.example.org", DomainManager.buildServerAddress(app, "ann", "siteZ"))

        assertEquals("siteB", DomainManager.getServerNameForDomain(app, "b.example.org"))
        assertEquals("siteB", DomainManager.getServerNameForConferenceDomain(app, "conference.b.example.org"))
        // The local domain has no site name: local users are stored with "".
        assertEquals("", DomainManager.getServerNameForDomain(app, "a.example.org"))
        // The local site's name is found by looking up the local host in the saved map; here that
        // gives siteA.
        assertEquals("siteA", DomainManager.getServerName(app))

        assertTrue(DomainManager.isLocalServer(app, "siteA"))
        assertFalse(DomainManager.isLocalServer(app, "siteB"))
        // A conference subdomain of the local host still counts as local.
        assertTrue(DomainManager.isLocalDomain(app, "conference.a.example.org"))
    }
}
