package com.welsanor.messaging.v2.data

import java.io.Serializable

/**
 * Membership of the user [userUid] in the group [groupUid].
 */
data class Participant(
        var userUid: Long = 0,
        var groupUid: Long = 0,
        var isAdmin: Boolean = false,
        var uid: Long = 0) : Serializable
