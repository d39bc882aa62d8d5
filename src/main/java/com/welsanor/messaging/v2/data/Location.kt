package com.welsanor.messaging.v2.data

import java.io.Serializable

/**
 * The place shared by the message [inMessageId]. The coordinates are kept as the decimal text
 * they were sent as; [isLive] is "1" for a live location and "" or "0" otherwise.
 */
data class Location(
        var inMessageId: String = "",
        var isLive: String = "",
        var latitude: String = "",
        var longitude: String = "") : Serializable
