/*
 * Sends one CreateConference POST through ConferenceController.send, passing both PINs and their
 * confirmations unchanged. The values are not compared here. The result reaches the callback as
 * success or as the server's msg.
 */
package com.welsanor.meetMe.network

import android.content.Context

/**
 * Creates a conference room, or sets the PINs of an existing one with the same number.
 */
object ConferenceCreator {

    fun createConference(context: Context, conferenceNumber: String,
                         userPin: String, userPinConfirm: String,
                         adminPin: String, adminPinConfirm: String,
                         callback: ConferenceController.ActionCallback?) {
        ConferenceController.send(context, ConferenceRequest.ConferenceAction.CreateConference,
                mapOf("number" to conferenceNumber,
                        "userpin" to userPin, "userpin_confirm" to userPinConfirm,
                        "adminpin" to adminPin, "adminpin_confirm" to adminPinConfirm),
                callback)
    }
}
