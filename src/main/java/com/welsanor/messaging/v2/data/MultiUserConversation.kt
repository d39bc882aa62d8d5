package com.welsanor.messaging.v2.data

import java.io.Serializable

/**
 * Maps a user to the one-to-one conversation shown for them. Several users (the same person under
 * different ids) can share one conversation.
 */
data class MultiUserConversation(
        var userUid: Long = 0,
        var conversationUid: Long = 0) : Serializable
