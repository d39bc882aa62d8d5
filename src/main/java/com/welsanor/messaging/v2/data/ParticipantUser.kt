package com.welsanor.messaging.v2.data

import java.io.Serializable

/**
 * A group membership together with the member.
 */
data class ParticipantUser(
        var participant: Participant,
        var user: User) : Serializable
