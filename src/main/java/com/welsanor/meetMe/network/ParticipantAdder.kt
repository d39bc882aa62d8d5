/*
 * Asks the server to invite a participant by sending the AddParticipant action through
 * ConferenceController. The participant's caller ID number goes as "callee" and the caller ID name
 * as "name"; the outcome reaches only the optional callback.
 */
package com.welsanor.meetMe.network

import android.content.Context
import com.welsanor.meetMe.data.ConferenceParticipant

/**
 * Invites a participant into a conference: the server calls the participant's number.
 */
object ParticipantAdder {

    fun addParticipant(context: Context, conferenceNumber: String, participant: ConferenceParticipant,
                       callback: ConferenceController.ActionCallback?) {
        ConferenceController.send(context, ConferenceRequest.ConferenceAction.AddParticipant,
                mapOf("number" to conferenceNumber,
                        "callee" to participant.callerIDNum,
                        "name" to participant.callerIDName),
                callback)
    }
}
