package unnamed

import com.welsanor.messaging.extensions.ImExtension

/**
 * Tells that a user blocked or unblocked the sender: `<block/>`.
 */
class BlockPacketExtension : ImExtension("block")
