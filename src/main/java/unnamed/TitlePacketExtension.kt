/*
 * Carries a group's new name as the text of a "title" element; no text reads as empty.
 */
package unnamed

import com.welsanor.messaging.extensions.ImExtension

/**
 * The new name of a group: `<title>Team</title>`.
 */
class TitlePacketExtension() : ImExtension("title") {

    constructor(title: String) : this() {
        text = title
    }

    val title: String
        get() = text ?: ""
}
