/*
 * An extension element named by getElementName. The no-argument form carries no server attribute;
 * the other constructor sets it, and getServerName reads it back.
 */
package unnamed

import com.welsanor.messaging.extensions.ImExtension

/**
 * Sent with a message of a group on another site: the server name of that site,
 * `<crosssite server="site"/>`.
 */
class CrossSitePacketExtension() : ImExtension(getElementName()) {

    constructor(serverName: String) : this() {
        setAttribute("server", serverName)
    }

    fun getServerName(): String = attribute("server")

    companion object {
        fun getElementName(): String = "crosssite"
    }
}
