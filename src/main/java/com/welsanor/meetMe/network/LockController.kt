/*
 * Locks or unlocks a conference by sending the LockConference action through ConferenceController
 * with the conference number and "on" or "off"; any outcome reaches only the optional callback.
 */
package com.welsanor.meetMe.network

import android.content.Context

/**
 * Locks a conference (nobody else may join) or unlocks it.
 */
object LockController {

    fun setLocked(context: Context, conferenceNumber: String, locked: Boolean,
                  callback: ConferenceController.ActionCallback?) {
        ConferenceController.send(context, ConferenceRequest.ConferenceAction.LockConference,
                mapOf("number" to conferenceNumber, "lock" to if (locked) "on" else "off"),
                callback)
    }
}
