/*
 * Keeps an in-memory map of conferences keyed by conference number and tells registered listeners
 * when it changes. The map is filled by refreshConferences and loadParticipants, and by events
 * from an event dispatcher. Commands such as create, record, lock, mute and add or remove
 * participant go to network helpers with a null callback, so they never change the map themselves;
 * the change shows up only when a later event or refresh arrives. The expected order is
 * refreshConferences first, then registerEventDispatcher. The getMeetme reply only fills
 * conferences already in the map, and events for unknown numbers are dropped. One instance is
 * shared through the SingletonHolder companion.
 */
package com.welsanor.meetMe.data.source

import android.content.Context
import android.util.Log
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.meetMe.data.ConferenceParticipant
import com.welsanor.meetMe.network.ConferenceController
import com.welsanor.meetMe.network.ConferenceCreator
import com.welsanor.meetMe.network.ConferenceListLoader
import com.welsanor.meetMe.network.GroupListCallback
import com.welsanor.meetMe.network.GroupListLoader
import com.welsanor.meetMe.network.LockController
import com.welsanor.meetMe.network.MuteController
import com.welsanor.meetMe.network.ParticipantAdder
import com.welsanor.meetMe.network.ParticipantListLoader
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.TimeUnit
import unnamed.Conference
import unnamed.ConferenceListListener
import unnamed.ConferenceListener
import unnamed.ConferenceUpdateListener
import unnamed.EventDispatcherManager
import unnamed.Logger
import unnamed.ManagerEventListener
import unnamed.ParticipantsListener
import unnamed.RefreshListener
import unnamed.SingletonHolder

/**
 * The constructor is private, so instances come only from the companion's SingletonHolder, which
 * is built with a Context.
 */
class ConferenceRepository private constructor(private val context: Context) {
    /**
     * Keyed by the conference number string, as set in refreshConferences. Event handlers look
     * conferences up by the event's Meetme field.
     */
    private val conferences = HashMap<String, Conference>()
    /**
     * Only listeners that also implement ConferenceListListener or ConferenceUpdateListener get
     * notified. Any other ConferenceListener is stored but never called.
     */
    private val listeners = ArrayList<ConferenceListener>()
    /**
     * Set by registerEventDispatcher. While it is null, requestMeetMeList builds its command but
     * sends nothing.
     */
    private var dispatcher: EventDispatcherManager? = null
    private var profileName = Profile.getUsername(context)
    private val logTag = ConferenceRepository::class.java.simpleName

    fun addListener(listener: ConferenceListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ConferenceListener) {
        listeners.remove(listener)
    }

    /**
     * Builds a fresh sorted copy of the map for each matching listener, so listeners may keep or
     * change the list without touching the map.
     */
    @Synchronized
    fun notifyConferenceListeners() {
        listeners.forEach {
            if (it is ConferenceListListener)
                it.onConferenceListChanged(getConferenceList())
        }
    }

    @Synchronized
    fun notifyConferenceUpdated(updatedConference: Conference) {
        listeners.forEach {
            if (it is ConferenceUpdateListener)
                it.onConferenceUpdated(updatedConference)
        }
    }

    fun createConference(conferenceNumber: String, adminPassword: String, userPassword: String) {
        ConferenceCreator.createConference(context, conferenceNumber, userPassword, userPassword, adminPassword, adminPassword, null)
    }

    /**
     * Drops listeners as well as conferences, so screens must call addListener again to keep
     * getting updates.
     */
    fun clear() {
        conferences.clear()
        listeners.clear()
    }

    fun getConference(conference: String): Conference? {
        return conferences[conference]
    }

    /**
     * Fetch the first 100 entries only
     */
    fun fetchConferences(listener: GroupListCallback) {
        // Offset 0 and page size 100. Groups past the first 100 are never requested.
        GroupListLoader.fetchGroups(context, 0, 100, listener)
    }

    /**
     * Returns the known conferences sorted by number
     */
    fun getConferenceList(): ArrayList<Conference> {
        // The number is a string, so the sort is by text: "100" comes before "20".
        return ArrayList(conferences.values.sortedBy { it.number })
    }

    fun addParticipant(conferenceNumber: String, participant: ConferenceParticipant) {
        ParticipantAdder.addParticipant(context, conferenceNumber, participant, null)
    }

    fun startRecording(conferenceNumber: String) {
        ConferenceController.startRecording(context, conferenceNumber, null)
    }

    fun stopRecording(conferenceNumber: String) {
        ConferenceController.stopRecording(context, conferenceNumber, null)
    }

    /**
     * Sends one remove request per participant, identified by its usernum. An empty vararg sends
     * nothing.
     */
    fun removeParticipants(conferenceNumber: String, vararg participants: ConferenceParticipant) {
        participants.forEach {
            ConferenceController.removeParticipant(context, conferenceNumber, it.usernum, null)
        }
    }

    fun refreshConferences(listener: RefreshListener?) {
        ConferenceListLoader.fetchConferences(context, 0, 100, object : ConferenceListLoader.ConferenceListCallback {
            override fun onSuccess(conferenceList: ArrayList<Conference>) {
                // Each fetched conference replaces the cached object under its number. For
                // example, with 100 and 200 cached and a reply of 200 and 300, 200 is replaced,
                // 300 is added and 100 is removed.
                val presentConferences = ArrayList<Conference>()
                conferenceList.forEach {
                    conferences[it.number] = it
                    presentConferences.add(it)
                }
                val deletedConferences = ArrayList<String>()
                // Keys to drop are gathered first and removed in a second loop. Removing inside
                // this forEach would change the map while it is being iterated.
                conferences.keys.forEach {
                    if (!presentConferences.contains(conferences[it])) {
                        deletedConferences.add(it)
                    }
                }
                deletedConferences.forEach {
                    conferences.remove(it)
                }

                notifyConferenceListeners()
            }

            override fun onError(errorMsg: String) {
                // On error the map is left as it was, but list listeners are still notified with
                // its current contents.
                notifyConferenceListeners()
            }

        })
    }

    fun loadParticipants(conferenceNumber: String, listener: ParticipantsListener?) {
        ParticipantListLoader.fetchParticipants(context, conferenceNumber, object : ParticipantListLoader.ParticipantListCallback {
            override fun onSuccess(participantsList: ArrayList<ConferenceParticipant>) {
                // The list is applied only if the conference is already cached. Errors are
                // ignored.
                conferences[conferenceNumber]?.let {
                    it.setParticipants(participantsList)
                    notifyConferenceUpdated(it)
                }
            }

            override fun onError(errorMsg: String) {
            }
        })
    }

    fun toggleLock(conferenceNumber: String) {
        // Asks for the opposite of the cached lock state. The cached flag only flips when the
        // MeetmeLock event comes back, and an uncached number sends no request.
        val conference = conferences[conferenceNumber]
        conference?.let {
            LockController.setLocked(context, conferenceNumber, !conference.locked, null)
        }
    }

    fun muteAllParticipants(conferenceNumber: String, soft: Boolean) {
        MuteController.muteAll(context, conferenceNumber, soft, null)
    }

    fun unmuteAllParticipants(conferenceNumber: String, soft: Boolean) {
        MuteController.unmuteAll(context, conferenceNumber, soft, null)
    }

    fun setParticipantsMuted(conferenceNumber: String,
                             mute: Boolean,
                             vararg participants: ConferenceParticipant) {
        participants.forEach {
            // Sends one request per participant with the same mute value. Each participant is
            // identified by its usernum.
            MuteController.setParticipantMuted(context, conferenceNumber, it.usernum, mute, null)
        }
    }

    fun registerEventDispatcher(eventDispatcherManager: EventDispatcherManager) {
        // A new listener instance is added on each call. The dispatcher is kept so
        // requestMeetMeList can send through it.
        eventDispatcherManager.addEventListener(MeetMeEventListener())
        this.dispatcher = eventDispatcherManager
    }

    /**
     * Listener that handles [EventDispatcherManager] events to update the current conferences.
     */
    inner class MeetMeEventListener : ManagerEventListener() {
        /**
         * Holds the uuid of the latest getMeetme request. Only a reply with this uuid is treated
         * as the conference list, so replies to older requests are ignored.
         */
        private var pendingUuid: String? = null

        override fun onRegistered(manager: EventDispatcherManager) {
            // wait until we are registered to the event dispatcher to request the server for the
            // conference list
            requestMeetMeList()
        }

        override fun onEventReceived(manager: EventDispatcherManager, message: String) {
            // The JSONObject constructor throws JSONException if the message is not valid JSON.
            // Replies are checked before Event types, so a matching successful reply is never read
            // as an event.
            var data: JSONObject = JSONObject(message)
            if (data.has("uuid") && data.getString("uuid") == pendingUuid
                    && data.has("success") && data.getBoolean("success")) {
                // The reply nests the list under data, then m. Inside it, each key is a conference
                // number that maps to its participants.
                val meetMeList = data.getJSONObject("data").getJSONObject("m")
                handleMeetMeList(meetMeList)
            }
            else if (data.has("Event") && data.getString("Event") == "MeetmeJoin") {
                handleParticipantJoined(data)
            }
            else if (data.has("Event") && data.getString("Event") == "MeetmeLock") {
                handleLockChanged(data)
            }
            else if (data.has("Event") && data.getString("Event") == "MeetmeMute") {
                handleMuteChanged(data)
            }
            else if (data.has("Event") && data.getString("Event") == "MeetmeLeave") {
                handleParticipantLeft(data)
            }
            else {
                Log.d("", "")
            }
        }

        /**
         * Handle "MeetmeJoin" event
         */
        fun handleParticipantJoined(data: JSONObject) {
            Logger.log("add participant received")
            val conference = conferences[data.getString("Meetme")]
            conference?.let {
                // Talk and Listen both "Yes" gives ListenAndTalk. Talk alone gives Talk. Anything
                // else gives Listen, whatever Listen says. JoinTime is a seconds string, so "90"
                // becomes 90000 ms. Any missing field makes getString throw.
                val participant = ConferenceParticipant(
                        usernum = data.getString("Usernum"),
                        callerIDName = data.getString("CallerIDname"),
                        callerIDNum = data.getString("CallerIDnum"),
                        joinTime = TimeUnit.SECONDS.toMillis(data.getString("JoinTime").toLong()),
                        muted = data.getString("Mute") == "Yes",
                        joinOption =
                        if (data.getString("Talk") == "Yes" && data.getString("Listen") == "Yes")
                            ConferenceParticipant.JoinOption.ListenAndTalk
                        else if (data.getString("Talk") == "Yes")
                            ConferenceParticipant.JoinOption.Talk
                        else
                            ConferenceParticipant.JoinOption.Listen,
                        joinRole = if (data.getString("Admin") == "Yes")
                            ConferenceParticipant.JoinRole.Admin
                        else
                            ConferenceParticipant.JoinRole.User

                )
                it.addParticipant(participant)
                // participantCount is recalculated from the participants collection after each
                // join, so it always matches what is stored.
                it.participantCount = it.participants.size
                Logger.log("participant added to conference ${it.number}")
                notifyConferenceUpdated(conference)
                Logger.log("conference updated. refreshing list")
            }
            // The list is notified even when the Meetme number is not cached.
            notifyConferenceListeners()
        }

        /**
         * Handle "MeetmeLeave" event
         */
        fun handleParticipantLeft(data: JSONObject) {
            Logger.log("leave participant received")
            val conference = conferences[data.getString("Meetme")]
            conference?.let {
                Logger.log("participant deletion current size ${conference.participants.size}")
                // Participants are keyed by usernum. An unknown usernum removes nothing, but the
                // count is still rewritten and listeners are still notified.
                it.participants.remove(data.getString("Usernum"))
                it.participantCount = it.participants.size
                Logger.log("participant deleted size ${conference.participants.size}")
                notifyConferenceUpdated(conference)
                Logger.log("conference updated. refreshing list")
            }
            notifyConferenceListeners()
        }

        /**
         * Send the "getMeetme" command to the server for receiving the conference + participant list again
         */
        fun requestMeetMeList() {
            val requestCommand = JSONObject()

            // A new uuid per request lets onEventReceived match the reply to this request only.
            pendingUuid = UUID.randomUUID().toString()

            requestCommand.put("uuid", pendingUuid)
            requestCommand.put("cmd", "getMeetme")

            // The command is serialized to a JSON string because the dispatcher sends plain text.
            dispatcher?.send(requestCommand.toString())
            Log.d(logTag, "getMeetMeSent sent")
        }

        /**
         * Handle "MeetmeLock" event
         */
        fun handleLockChanged(data: JSONObject) {
            Logger.log("lock conference received")
            val conference = conferences[data.getString("Meetme")]
            conference?.let {
                // Only the exact value "on" means locked. Any other Status, "off" included,
                // unlocks.
                it.locked = data.getString("Status") == "on"
                Logger.log("conference lock status changed ${it.number}")
                notifyConferenceUpdated(conference)
                Logger.log("conference updated. refreshing list")
            }
            notifyConferenceListeners()
        }

        /**
         * Handle "MeetmeMute" event
         */
        fun handleMuteChanged(data: JSONObject) {
            Logger.log("mute participant received")
            val conference = conferences[data.getString("Meetme")]
            conference?.let {
                // An unknown usernum leaves everything unchanged, but both notifications are still
                // sent.
                conference.participants[data.getString("Usernum")]?.muted = data.getString("Status") == "on"
                Logger.log("participant mute status changed ${it.number} and participant ${conference.participants[data.getString("Usernum")]?.muted}")
                notifyConferenceUpdated(conference)
                Logger.log("conference updated. refreshing list")
            }
            notifyConferenceListeners()
        }

        /**
         * Parse and handle the response from the "getMeetme" command
         */
        fun handleMeetMeList(data: JSONObject) {
            Logger.log("getMeetMe received")
            // Conference numbers not in the map are walked but change nothing. Their participants
            // are parsed and then dropped through the null-safe calls.
            for (conferenceNum in data.keys()) {
                val conference = data.getJSONObject(conferenceNum)
                for (participantNum in conference.keys()) {
                    // Meta info about the conference instance currently present on the server
                    // is encapsulated within the "-" key.
                    if (participantNum == "-") {
                        // Update lock status
                        val metaData = conference.getJSONObject(participantNum)
                        // The "-" entry holds metadata rather than a participant. Its lock field
                        // sets the cached lock state the same way as the MeetmeLock event.
                        conferences[conferenceNum]?.locked = metaData.getString("lock") == "on"
                    } else {
                        val participantData = conference.getJSONObject(participantNum)

                        // Uses the same field rules as handleParticipantJoined but with lowercase
                        // keys, and isadmin instead of Admin.
                        val participant = ConferenceParticipant(
                                usernum = participantData.getString("usernum"),
                                callerIDName = participantData.getString("calleridname"),
                                callerIDNum = participantData.getString("calleridnum"),
                                joinTime = TimeUnit.SECONDS.toMillis(participantData.getString("jointime").toLong()),
                                muted = participantData.getString("muted")  == "Yes",
                                joinOption =
                                if (participantData.getString("talk") == "Yes" && participantData.getString("listen") == "Yes")
                                    ConferenceParticipant.JoinOption.ListenAndTalk
                                else if (participantData.getString("talk") == "Yes")
                                    ConferenceParticipant.JoinOption.Talk
                                else
                                    ConferenceParticipant.JoinOption.Listen,
                                joinRole = if (participantData.getString("isadmin") == "Yes")
                                    ConferenceParticipant.JoinRole.Admin
                                else
                                    ConferenceParticipant.JoinRole.User

                        )
                        conferences[conferenceNum]?.addParticipant(participant)
                    }
                }
                // Each cached conference gets one update notification after all its entries are
                // applied, and the list is notified once after the loop.
                conferences[conferenceNum]?.let {
                    notifyConferenceUpdated(it)
                }
            }
            Logger.log("conference list updated. refreshing list")
            notifyConferenceListeners()
        }
    }
    /**
     * getInstance-style access goes through SingletonHolder, which calls the private constructor
     * with the Context it is given.
     */
    companion object : SingletonHolder<ConferenceRepository, Context>(::ConferenceRepository)
}
