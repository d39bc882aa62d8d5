/*
 * Wraps a chat message's location element: the second constructor sets its three attributes, and
 * the getters read them back as strings. toLocation turns them into a Location row tied to a
 * message id.
 */
package unnamed

import com.welsanor.messaging.extensions.ImExtension
import com.welsanor.messaging.v2.data.Location

/**
 * A place shared by a message: `<location latitude="22.3" longitude="114.2" live="0"/>`.
 */
class LocationPacketExtension() : ImExtension("location") {

    constructor(latitude: String, longitude: String, isLive: String) : this() {
        setAttribute("latitude", latitude)
        setAttribute("longitude", longitude)
        setAttribute("live", isLive)
    }

    val latitude: String
        get() = attribute("latitude")

    val longitude: String
        get() = attribute("longitude")

    /** "1" for a live location. */
    val isLive: String
        get() = attribute("live")

    /**
     * The Location arguments go as message id, live flag, latitude, longitude, which differs from
     * the element's attribute order.
     */
    fun toLocation(messageId: String): Location =
        Location(messageId, attribute("live"), attribute("latitude"), attribute("longitude"))
}
