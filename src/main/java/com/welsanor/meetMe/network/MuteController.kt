/*
 * Sends conference mute actions through ConferenceController. MuteAll and UnmuteAll cover every
 * participant and encode the soft flag as "1" or "0"; MuteParticipant targets one participant by
 * usernum. Every call returns at once, and the outcome reaches only the optional callback.
 */
package com.welsanor.meetMe.network

import android.content.Context

/**
 * Mutes and unmutes a conference's participants. A soft mute lets a participant unmute
 * themselves; a hard one does not.
 */
object MuteController {

    fun muteAll(context: Context, conferenceNumber: String, soft: Boolean,
                callback: ConferenceController.ActionCallback?) {
        ConferenceController.send(context, ConferenceRequest.ConferenceAction.MuteAll,
                mapOf("number" to conferenceNumber, "soft" to if (soft) "1" else "0"), callback)
    }

    fun unmuteAll(context: Context, conferenceNumber: String, soft: Boolean,
                  callback: ConferenceController.ActionCallback?) {
        ConferenceController.send(context, ConferenceRequest.ConferenceAction.UnmuteAll,
                mapOf("number" to conferenceNumber, "soft" to if (soft) "1" else "0"), callback)
    }

    fun setParticipantMuted(context: Context, conferenceNumber: String, usernum: String, mute: Boolean,
                            callback: ConferenceController.ActionCallback?) {
        // Unlike the whole-conference calls, this flag is encoded as "on" or "off". The usernum is
        // passed on exactly as given.
        ConferenceController.send(context, ConferenceRequest.ConferenceAction.MuteParticipant,
                mapOf("number" to conferenceNumber, "usernum" to usernum, "mute" to if (mute) "on" else "off"),
                callback)
    }
}
