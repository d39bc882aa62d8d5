/*
 * Holds server host names and maps known server IPs to FQDNs. It keeps two fixed lists and two
 * generated lists split into odd- and even-numbered hosts, with comma-joined forms built once at
 * object creation. migrateCredentials uses the IP map to rewrite stored profiles and then the
 * current profile's server.
 */
package unnamed

import android.content.Context
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.frsiplibrary.utilities.crypto.Cryptor

object ServerAddressResolver {
    /**
     * Two hosts for a branded build, otherwise 20; initHostLists generates this many names.
     */
    private val hostCount = if (DeviceUtils.isBrandedBuild()) 2 else 20

    private val primaryHosts = arrayListOf("srv-main.carrier-a.example",
            "srv-alt.carrier-a.example",
            "srv02.carrier-a.example",
            "srv07.carrier-a.example",
            "srv09.carrier-a.example",
            "srv11.carrier-a.example",
            "srv13.carrier-a.example",
            "srv15.carrier-a.example",
            "srv17.carrier-a.example",
            "srv19.carrier-a.example")

    private val secondaryHosts = arrayListOf("srv03.carrier-a.example",
            "srv06.carrier-a.example",
            "srv04.carrier-a.example",
            "srv08.carrier-a.example",
            "srv10.carrier-a.example",
            "srv12.carrier-a.example",
            "srv14.carrier-a.example",
            "srv16.carrier-a.example",
            "srv18.carrier-a.example",
            "srv20.carrier-a.example")

    private var oddHosts: ArrayList<String>? = null
    private var evenHosts: ArrayList<String>? = null

    /**
     * These joined strings must stay below hostCount and the oddHosts/evenHosts fields, because
     * initializers run in declaration order. Placed above hostCount, the lists would be built with
     * a count of 0; placed above the null assignments, the built lists would be reset. Items are
     * joined with ", ".
     */
    private val oddHostsJoined = getOddHosts().joinToString()
    private val evenHostsJoined = getEvenHosts().joinToString()
    private val primaryHostsJoined = primaryHosts.joinToString()
    private val secondaryHostsJoined = secondaryHosts.joinToString()

    private val ipToFqdn = HashMap<String, String>()

    init {
        ipToFqdn.put("203.0.113.10", "region-a.vendor.example")

        ipToFqdn.put("203.0.113.11", "hosted.vendor.example")

        ipToFqdn.put("203.0.113.12", "region-b.vendor.example")
    }

    private val polyuHosts = arrayListOf("pbx.campus.example")
    private val polyuHosts2 = arrayListOf("pbx2.campus.example")

    @JvmStatic
    fun getEvenHosts(): ArrayList<String> {
        if (evenHosts == null) initHostLists()
        return evenHosts!!
    }

    @JvmStatic
    fun getOddHostsJoined(): String {
        return oddHostsJoined
    }

    @JvmStatic
    fun getOddHosts(): ArrayList<String> {
        if (oddHosts == null) initHostLists()
        return oddHosts!!
    }

    @JvmStatic
    fun getSecondaryHosts() = secondaryHosts

    @JvmStatic
    fun getPrimaryHostsJoined(): String {
        return primaryHostsJoined
    }

    @JvmStatic
    fun getPrimaryHosts() = primaryHosts

    @JvmStatic
    fun getPolyuHosts2(): ArrayList<String> {
        return polyuHosts2
    }

    @JvmStatic
    fun getPolyuHosts(): ArrayList<String> {
        return polyuHosts
    }

    private fun initHostLists() {
        oddHosts = arrayListOf()
        evenHosts = arrayListOf()
        // Example with 20: hosts 1, 3 … 19 go to oddHosts and 2, 4 … 20 to evenHosts, ten each;
        // with 2, each list gets one.
        for (i in 1..hostCount) {
            val host = buildHostName(i)
            if (i % 2 == 1) oddHosts!!.add(host)
            else evenHosts!!.add(host)
        }
    }

    /**
     * Unknown addresses, including names already converted, come back unchanged.
     */
    fun resolveFqdn(serverIP: String): String {
        val fqdn = ipToFqdn[serverIP]

        return fqdn ?: serverIP
    }

    private fun buildHostName(i: Int) = if (DeviceUtils.isBrandedBuild()) "node$i.client-b.example"
    else "srv$i.provider-c.example"

    /**
     * Acts only when autostart is enabled and the current server address is one of the mapped IPs;
     * then both the server address and the domain become the FQDN.
     */
    private fun resetProfileServer(context: Context) {
        val oldIpS = ipToFqdn.keys
        if (!AppSettings.isAutostartEnabled(context) || !oldIpS.contains(Profile.getServerAddress(
                        context))) {
            return
        }
        val oldIp = Profile.getServerAddress(context)
        val newFqdn = ipToFqdn[oldIp]
        Profile.setServerAddress(context, newFqdn)
        Profile.setServerDomain(context, newFqdn)
        Logger.log("Reset FQDN address: $newFqdn")
    }

    // replaces server IPs stored in saved credentials with their FQDNs
    fun migrateCredentials(context: Context) {
        val profileDatabase = ProfileDatabase.Companion.getInstance(context)
        val credentialsList = profileDatabase.getProfilesSortedById()
        val oldIps = ipToFqdn.keys
        // Each profile with a saved, encrypted password has decryptPassword called with Cryptor
        // first, whether or not its server changes.
        for (c in credentialsList) {
            if (c.isPasswordSaved()) {
                if (c.isPasswordEncrypted()) {
                    c.decryptPassword(Cryptor.Companion.getInstance(context))
                }
            }
            if (oldIps.contains(c.getServer())) {
                Logger.log("IP: " + c.getServer())
                val newFqdn = ipToFqdn[c.getServer()]
                // Non-null because the server was just found among the map's keys; the profile is
                // saved with its existing password-saved flag.
                c.setServer(newFqdn!!)
                Logger.log("FQDN server name : " + c.getServer())
                profileDatabase.saveProfile(c, c.isPasswordSaved())
            }
        }
        // Runs after the profile loop and updates the current profile settings separately.
        resetProfileServer(context)
    }
}
