package unnamed

import com.welsanor.messaging.extensions.ImExtension

/**
 * Tells that the sender's (or the group's) picture changed: `<avatar/>`.
 */
class AvatarPacketExtension : ImExtension("avatar")
