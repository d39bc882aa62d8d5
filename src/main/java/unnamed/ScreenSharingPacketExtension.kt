package unnamed

import com.welsanor.messaging.extensions.ImExtension

/**
 * Tells that the sender started or stopped sharing their screen: `<screensharing/>`.
 */
class ScreenSharingPacketExtension : ImExtension("screensharing")
