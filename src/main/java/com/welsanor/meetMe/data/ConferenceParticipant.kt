/*
 * Holds one participant, with defaults for fields a source leaves out. fromJson maps the server's
 * Yes/No strings to booleans and the two enums. muted is the only var, so it can change in place
 * after an event.
 */
package com.welsanor.meetMe.data

import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * One caller in a meet-me conference, as the server's lists and events describe it. usernum is the
 * participant's seat number in the conference, the key of the conference's participant map.
 */
data class ConferenceParticipant(
    val usernum: String,
    val callerIDName: String = "",
    val callerIDNum: String = "",
    /** When the participant joined, in milliseconds since the epoch. */
    val joinTime: Long = 0L,
    var muted: Boolean = false,
    val joinOption: JoinOption = JoinOption.ListenAndTalk,
    val joinRole: JoinRole = JoinRole.User
) {

    enum class JoinOption { Listen, Talk, ListenAndTalk }

    enum class JoinRole { Admin, User }

    companion object {
        /**
         * Reads one entry of a participant list (the keys of the getMeetme reply: usernum,
         * calleridname, calleridnum, jointime in seconds, and "Yes"/"No" for muted, talk, listen
         * and isadmin).
         */
        fun fromJson(data: JSONObject): ConferenceParticipant {
            // Only the exact string "Yes" counts. "yes", a missing key or any other value is
            // false.
            val talk = data.optString("talk") == "Yes"
            val listen = data.optString("listen") == "Yes"
            // usernum is required: getString throws JSONException if it is absent. jointime is a
            // string of seconds, so "90" becomes 90000 ms, and a missing or non-numeric value
            // gives 0. A participant with neither talk nor listen is read as Listen.
            return ConferenceParticipant(
                usernum = data.getString("usernum"),
                callerIDName = data.optString("calleridname"),
                callerIDNum = data.optString("calleridnum"),
                joinTime = TimeUnit.SECONDS.toMillis(data.optString("jointime").toLongOrNull() ?: 0L),
                muted = data.optString("muted") == "Yes",
                joinOption = if (talk && listen) JoinOption.ListenAndTalk
                else if (talk) JoinOption.Talk
                else JoinOption.Listen,
                joinRole = if (data.optString("isadmin") == "Yes") JoinRole.Admin else JoinRole.User
            )
        }
    }
}
