/*
 * Copies one or more profiles' chat history from the legacy SQLite tables (messages, muc_info and
 * muc_participants in the message database, tbSystemMessage in the roster database) into a
 * separate Room database per profile, written through MessageRepository. execute runs everything
 * on a background coroutine and, for each profile, calls the steps in a fixed order: users,
 * groups, participants, conversations, messages. The order matters because each later step looks
 * up users, groups or conversations that an earlier step inserted. Every step walks a cursor and
 * inserts in batches of about 500 rows. If any step throws, that profile's Room data is rolled
 * back and the legacy tables are kept, while isMigrating reports progress to observers.
 */
package com.welsanor.messaging.v2.migration

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.lifecycle.MutableLiveData
import androidx.room.Room
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.messaging.application.MessagingApplication
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.system.messages.MucSystemMessage
import com.welsanor.messaging.v2.data.Attachment
import com.welsanor.messaging.v2.data.Conversation
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.Location
import com.welsanor.messaging.v2.data.Message
import com.welsanor.messaging.v2.data.Participant
import com.welsanor.messaging.v2.data.SystemMessage
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.v2.data.source.local.MessageDatabase
import com.welsanor.messaging.v2.jobs.JoinGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppSettings
import unnamed.AvatarSystemMessage
import unnamed.BlockSystemMessage
import unnamed.HotlineStatusSystemMessage
import unnamed.LegacySystemMessage
import unnamed.Logger
import unnamed.MessageDatabaseHelper
import unnamed.RosterDatabaseHelper
import unnamed.ScreenSharingSystemMessage
import unnamed.TitleSystemMessage
import java.util.Date

object MessageMigration {
    /**
     * Parent job of scope, so every coroutine started by execute is a child of this one Job.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Default + job)

    /**
     * Set to true when a run starts with at least one profile and back to false when it ends;
     * postValue is used because it is written from background threads.
     */
    @JvmStatic
    val isMigrating = MutableLiveData<Boolean>(false)

    @JvmStatic
    fun execute(application: FrsipApplication, uniqueProfiles: List<String>): Job {
        // Returns the launched Job so callers can join or cancel the whole run.
        return scope.launch {
            Logger.d("start")
            Logger.d("uniqueProfiles = ${uniqueProfiles.size}")
            // With an empty profile list this stays false, and the loop below does nothing.
            isMigrating.postValue(uniqueProfiles.isNotEmpty())
            // One writable handle to the legacy message database is shared by every profile and
            // step, and is closed only after all profiles are done.
            val messageDbHelper = MessageDatabaseHelper.getInstance(application).writableDatabase
            val rosterDbHelper = RosterDatabaseHelper(application)
            val rosterDb = rosterDbHelper.openDatabase()
            var migrationFailed = false

            for (loggedInProfile in uniqueProfiles) {
                Logger.d("========migrating for $loggedInProfile========")
                // Each profile gets its own database file named after the profile;
                // fallbackToDestructiveMigration makes Room drop and recreate the tables when the
                // schema version has no migration path.
                val database = Room
                    .databaseBuilder(application, MessageDatabase::class.java, "${loggedInProfile}_message_database")
                    .fallbackToDestructiveMigration()
                    .build()

                val repository = MessageRepository.getInstance(application, database)

                // The steps must run in this order: participants need the groups list returned
                // here, and conversations and messages resolve senders and groups inserted by the
                // earlier steps.
                try {
                    migrateUsers(application, loggedInProfile, messageDbHelper, repository)
                    val groups = migrateGroups(loggedInProfile, messageDbHelper, repository)
                    migrateParticipants(application, groups, loggedInProfile, repository, messageDbHelper)
                    migrateConversations(loggedInProfile, messageDbHelper, repository)
                    migrateMessages(application, loggedInProfile, messageDbHelper, rosterDb, repository)
                } catch (e: Exception) {
                    Logger.e("Database migration failed for $loggedInProfile")
                    // something is wrong. Rollback all changes to this user's database.
                    e.printStackTrace()
                    // Clears everything this profile wrote so far, so a half-migrated profile does
                    // not remain in Room.
                    rollbackChanges(repository, application.applicationContext)
                    // One failed profile is enough to keep all legacy tables below, while the
                    // other profiles' Room data is kept.
                    migrationFailed = true
                }

            }

            // delete old messages, unless a profile failed and its data still lives only here
            if (!migrationFailed) {
                // A null whereClause deletes every row, for all owners, not only the profiles in
                // uniqueProfiles.
                rosterDb.delete("tbSystemMessage", null, null)
                messageDbHelper.delete("messages", null, null)
                messageDbHelper.delete("muc_info", null, null)
                messageDbHelper.delete("muc_participants", null, null)
                Logger.d("Deleted message, system message, group and participants table")
            }
            messageDbHelper.close()
            rosterDbHelper.closeDatabase()
            Logger.d("finished")
            isMigrating.postValue(false)
        }
    }

    /**
     * Posts true, waits ten seconds on Dispatchers.Default and posts false, driving isMigrating
     * observers without reading or writing any data.
     */
    suspend fun sample() {
        withContext(Dispatchers.Default) {
            isMigrating.postValue(true)
            delay(10000)
            isMigrating.postValue(false)
        }
    }

    /**
     * Walks every legacy message row of the profile and adds one Conversation per row, keyed by a
     * group uid for group messages or by the sender's user uid for one-to-one messages. Rows are
     * not deduplicated here, so ten messages from one contact produce ten Conversation objects
     * passed to insertConversations.
     */
    suspend fun migrateConversations(
        profile: String,
        messageDbHelper: SQLiteDatabase,
        repository: MessageRepository
    ) {
        val messageCursor = messageDbHelper.rawQuery(
            "SELECT * FROM messages WHERE owner = ?",
            arrayOf(profile)
        )
        val conversations = mutableListOf<Conversation>()
        // performs the batch insert and clears the list so it can be reused
        suspend fun insertBatch() {
            repository.insertConversations(conversations)
            Logger.d("Batch insert of conversations finished. Size ${conversations.size}")
            conversations.clear()
        }
        while (messageCursor.moveToNext()) {
            // A null column becomes an empty string, and an empty mucActualSender marks the row as
            // one-to-one.
            val mucActualSender = messageCursor.getString(messageCursor.getColumnIndex("mucActualSender")) ?: ""
            val mucSenderServerName = messageCursor.getString(messageCursor.getColumnIndex("mucSenderServerName")) ?: ""
            val isMucMessage = mucActualSender.isNotEmpty()
            val from = messageCursor.getString(messageCursor.getColumnIndex("fromWhom")) ?: ""
            val serverName = messageCursor.getString(messageCursor.getColumnIndex("serverName")) ?: ""

            // Rows with no sender cannot be tied to a conversation and are skipped.
            if (from.isEmpty()) {
                Logger.d("***********Error from is empty. Message migration failed**********")
                continue
            }

            if (serverName.isNotEmpty()) {
                Logger.d("crosssite in user = $serverName %%%%%%%%%%%%")
            }

            // obtain sender
            if (isMucMessage) {
                // message is from muc

                val group = repository.getGroup(
                    from,
                    serverName
                ) ?: repository.insertGroup(Group(from, serverName))

                repository.getUser(mucActualSender, mucSenderServerName) ?: User()
                // The true flag marks this as a group conversation keyed by group.uid. A missing
                // group is inserted just above, so the lookup cannot end without a group.
                conversations.add(Conversation(group.uid, true))
            } else {
                // message is one-to-one
                val user = repository.getUser(
                    from,
                    serverName
                ) ?: User()

                conversations.add(Conversation(user.uid))
            }

            // already filled up 500, perform the batch insert and clear the list so it can be reused
            if (conversations.size >= 500 || messageCursor.isLast) {
                insertBatch()
            }
        }
        // Catches leftovers when the last row was skipped by the empty-sender check, because then
        // the isLast flush never ran.
        if (conversations.isNotEmpty()) {
            insertBatch()
        }
        messageCursor.close()
    }

    /**
     * Reads the profile's rows from muc_info, inserts them as Group entities in batches and
     * returns every group read. The returned groups are the ones built from the cursor, not the
     * rows stored by Room.
     */
    suspend fun migrateGroups(
        profile: String,
        messageDbHelper: SQLiteDatabase,
        repository: MessageRepository
    ): List<Group> {
        val groupCursor = messageDbHelper.rawQuery(
            "select * from muc_info where owner = ?;",
            arrayOf(profile)
        )
        // groups is cleared after each batch insert, while t keeps every group for the return
        // value used by migrateParticipants.
        val groups = mutableListOf<Group>()
        val t = mutableListOf<Group>()
        while (groupCursor.moveToNext()) {
            // Columns 0 to 2 are read by position as id, owner and serverName, so this depends on
            // the column order of muc_info.
            val id = groupCursor.getString(0)
            val owner = groupCursor.getString(1)
            val serverName = groupCursor.getString(2)
            val groupType = groupCursor.getLong(groupCursor.getColumnIndex("groupType")).toInt()

            val group = Group(id, serverName, owner, groupType)
            groups.add(group)
            t.add(group)

            if (groups.size >= 500 || groupCursor.isLast) {
                // lets add our groups to database
                repository.insertGroups(groups)
                Logger.d("Batch insert of groups finished. Size ${groups.size}")
                // clean up
                groups.clear()
            }

        }
        groupCursor.close()

        return t
    }

    /**
     * Rebuilds each legacy message row as a Message, plus an Attachment, Location or SystemMessage
     * when the row carries one. It relies on the users, groups and conversations inserted by the
     * earlier steps to fill in sender and conversation uids.
     */
    suspend fun migrateMessages(application: FrsipApplication, profile: String,
                                messageDbHelper: SQLiteDatabase, rosterDb: SQLiteDatabase,
                                repository: MessageRepository
    ) {
        val messageCursor = messageDbHelper.rawQuery(
            "SELECT * FROM messages WHERE owner = ?",
            arrayOf(profile)
        )

        val messages = mutableListOf<Message>()
        val attachments = mutableListOf<Attachment>()
        val systemMessages = mutableListOf<SystemMessage>()
        val locations = mutableListOf<com.welsanor.messaging.v2.data.Location>()
        // performs the batch insert and clears the lists so they can be reused
        suspend fun insertBatch() {
            repository.insertMessages(messages, attachments, locations, systemMessages)
            Logger.d("Batch insert of messages finished. Size ${messages.size}")
            messages.clear()
            attachments.clear()
            locations.clear()
            systemMessages.clear()
        }

        while (messageCursor.moveToNext()) {
            val mucActualSender = messageCursor.getString(messageCursor.getColumnIndex("mucActualSender")) ?: ""
            val mucSenderServerName = messageCursor.getString(messageCursor.getColumnIndex("mucSenderServerName")) ?: ""
            val isMucMessage = mucActualSender.isNotEmpty()
            val from = messageCursor.getString(messageCursor.getColumnIndex("fromWhom")) ?: ""
            val serverName = messageCursor.getString(messageCursor.getColumnIndex("serverName")) ?: ""

            if (from.isEmpty()) {
                Logger.d("***********Error from is empty. Message migration failed**********")
                continue
            }

            if (serverName.isNotEmpty()) {
                Logger.d("crosssite in user = $serverName %%%%%%%%%%%%")
            }

            val conversation: Conversation
            val sender: User

            // obtain sender and conversation
            if (isMucMessage) {
                // message is from muc

                val group = repository.getGroup(
                    from,
                    serverName
                ) ?: repository.insertGroup(Group(from, serverName))

                sender =
                    repository.getUser(mucActualSender, mucSenderServerName) ?: User()
                // Group messages find their conversation by group, and one-to-one messages find it
                // by sender user (passing null for the other argument).
                conversation = repository.getConversation(group, null)
            } else {
                // message is one-to-one
                sender = repository.getUser(
                    from,
                    serverName
                ) ?: User()

                conversation = repository.getConversation(null, sender)
            }

            val id = messageCursor.getString(messageCursor.getColumnIndex("id")) ?: ""
            // dateRec is passed to Date(Long), which treats it as milliseconds since the epoch.
            val createDate = messageCursor.getLong(messageCursor.getColumnIndex("dateRec"))
            val bodyText = messageCursor.getString(messageCursor.getColumnIndex("bodytext")) ?: ""
            // Only the value 1 counts as incoming, and any other integer is treated as outgoing.
            val isIncoming = messageCursor.getInt(messageCursor.getColumnIndex("isIncoming")) == 1
            val state = messageCursor.getInt(messageCursor.getColumnIndex("state"))
            val replyTo = messageCursor.getString(messageCursor.getColumnIndex("replyto")) ?: ""
            val isRead = messageCursor.getInt(messageCursor.getColumnIndex("isread")) == 1

            val message = Message(
                messageId = id,
                inConversationUid = conversation.uid,
                dateTime = Date(createDate),
                body = bodyText,
                state = state,
                replyMessageId = replyTo,
                isIncoming = isIncoming,
                isRead = isRead,
                senderUserUid = sender.uid
            )

            messages.add(message)
            Logger.d("Message migration $id finished")

            val fileId = messageCursor.getString(messageCursor.getColumnIndex("fid"))
            // An attachment is created only when fid is non-empty, and it links back to the
            // message through its legacy id.
            if (!fileId.isNullOrEmpty()) {
                // migrate attachment
                val fileName = messageCursor.getString(messageCursor.getColumnIndex("fname")) ?: ""
                val fileSize = messageCursor.getLong(messageCursor.getColumnIndex("fsize"))
                val fileType = messageCursor.getString(messageCursor.getColumnIndex("ftype")) ?: ""
                val attachmentType = messageCursor.getInt(messageCursor.getColumnIndex("attachmentType"))

                val fileAttachment = Attachment(
                    inMessageId = id,
                    id = fileId,
                    size = fileSize,
                    name = fileName,
                    fileType = fileType,
                    attachmentType = attachmentType
                )

                attachments.add(fileAttachment)
                Logger.d("Migrated attachment")
            }

            val latitude = messageCursor.getString(messageCursor.getColumnIndex("latitude"))
            val longitude = messageCursor.getString(messageCursor.getColumnIndex("longitude"))
            // A location needs both coordinates, and a missing is_live value is stored as an empty
            // string.
            if(!latitude.isNullOrEmpty() && !longitude.isNullOrEmpty()) {
                // migrate location
                val living = messageCursor.getString(messageCursor.getColumnIndex("is_live"))
                locations.add(Location(inMessageId = id, isLive = living ?: "", latitude = latitude, longitude = longitude))
                Logger.d("Migrated location")
            }

            val systemMessage = messageCursor.getString(messageCursor.getColumnIndex("systemMessage"))
            if (!systemMessage.isNullOrEmpty()) {
                // The contains check ignores case, but the startsWith branches below are
                // case-sensitive. A value like "hotlineStatus:..." therefore reaches the
                // LegacySystemMessage branch.
                if (systemMessage.contains(
                        "SystemMessage", true
                    ) || systemMessage.contains("HotlineStatus", true)
                ) {
                    // old system message migration
                    val systemMessageObj = when {
                        systemMessage.startsWith("HotlineStatus") -> HotlineStatusSystemMessage(application, systemMessage).getText()
                        systemMessage.startsWith("BlockSystemMessage") -> BlockSystemMessage(systemMessage).getText()
                        systemMessage.startsWith("ScreenSharingSystemMessage") -> ScreenSharingSystemMessage(systemMessage).getText()
                        // These branches cast application to MessagingApplication; a
                        // ClassCastException would reach execute's catch and roll back the
                        // profile.
                        systemMessage.startsWith("AvatarSystemMessage") -> AvatarSystemMessage(application as MessagingApplication, systemMessage, false).getText()
                        systemMessage.startsWith("MucSystemMessage") -> MucSystemMessage(application as MessagingApplication, systemMessage).getText()
                        systemMessage.startsWith("TitleSystemMessage") -> TitleSystemMessage(application as MessagingApplication, systemMessage).getText()
                        else -> LegacySystemMessage(application, systemMessage).getText()
                    }

                    // The old serialized form is rendered to display text once and stored as
                    // oldDisplay.
                    val systemMessageEntity = SystemMessage(inMessageId = id, oldDisplay = systemMessageObj)
                    systemMessages.add(systemMessageEntity)
                    Logger.d("Migrated old system message")

                } else {
                    // new system message migration
                    val messageCursor = rosterDb.query(
                        true,
                        "tbSystemMessage", null, "id = ?",
                        arrayOf(systemMessage), null, null, null, null
                    )

                    while (messageCursor.moveToNext()) {
                        val fromJid = messageCursor.getString(messageCursor.getColumnIndex("fromJid"))
                        // A JID like "alice@host" splits into id "alice" and server "host". A bare
                        // "alice" has no server part, so the local server name is used instead.
                        val fromJidParts = fromJid.split("@")
                        val senderId = fromJidParts[0]
                        val serverName = if (fromJidParts.size == 1) {
                            DomainManager.getLocalServerName(application)
                        } else {
                            fromJidParts[1]
                        }

                        // An unknown sender falls back to an empty User(), so userInvolvedUid
                        // takes that object's default uid.
                        val sender = repository.getUser(senderId, serverName) ?: User()

                        val type = messageCursor.getInt(messageCursor.getColumnIndex("type"))
                        val details = messageCursor.getString(messageCursor.getColumnIndex("details")) ?: ""
                        val participants = messageCursor.getString(messageCursor.getColumnIndex("participants")) ?: ""

                        val participantList = mutableListOf<User>()

                        if (participants.isNotEmpty()) {
                            // participants is a comma-separated list of JIDs. Each one is resolved
                            // the same way as fromJid, and JIDs with no matching user are dropped.
                            val participantSplit = participants.split(",")
                            for (participantJid in participantSplit) {
                                val jidSplit = participantJid.split("@")

                                val participantId = jidSplit[0]
                                val participantServerName = if (jidSplit.size == 1) {
                                    DomainManager.getLocalServerName(application)
                                } else {
                                    jidSplit[1]
                                }

                                val participant = repository.getUser(participantId, participantServerName)
                                if (participant != null) {
                                    participantList.add(participant)
                                }
                            }
                        }

                        val systemMessageEntity: SystemMessage

                        // usersInvolved is set only when at least one participant resolved;
                        // otherwise the entity is built without it.
                        if (participantList.size > 0) {
                            systemMessageEntity =
                                SystemMessage(
                                    messageId = id,
                                    userInvolvedUid = sender.uid,
                                    type = type,
                                    details = details,
                                    usersInvolved = participantList
                                )
                        } else {
                            systemMessageEntity =
                                SystemMessage(
                                    messageId = id,
                                    userInvolvedUid = sender.uid,
                                    type = type,
                                    details = details
                                )
                        }

                        systemMessages.add(systemMessageEntity)
                        Logger.d("Migrated system message")

                        messageCursor.close()
                    }
                }
            }

            // already filled up 500, perform the batch insert and clear the list so it can be reused
            if (messages.size >= 500 || messageCursor.isLast) {
                insertBatch()
            }
        }
        if (messages.isNotEmpty()) {
            insertBatch()
        }
        messageCursor.close()
    }

    /**
     * For each group returned by migrateGroups, reloads the stored group to get its Room uid, may
     * queue a join job for it, then copies its muc_participants rows. Participants accumulate
     * across groups and are inserted in batches.
     */
    suspend fun migrateParticipants(application: FrsipApplication, groups: List<Group>,
                            profile: String, repository: MessageRepository, messageDbHelper: SQLiteDatabase
    ) {
        val participants = mutableListOf<Participant>()
        for ((index, group) in groups.withIndex()) {

            val roomId = group.id
            val roomServerName = group.serverName

            // Groups not found in Room are skipped entirely, along with their participants.
            val room = repository.getGroup(roomId, roomServerName) ?: continue

            // since migration is done, start joining room
            if (AppSettings.isAutostartEnabled(application as Context) && profile == Profile.getLoggedInProfile(application)) {
                Logger.d("Logged in and same profile. Joining group")
                JoinGroup.enqueue(application, room, null)
            }

            // muc_participants links to a group through row_id, so the subquery looks up the
            // muc_info rowid that matches the group's id, server and owner.
            val participantCursor = messageDbHelper.rawQuery(
                "select * from muc_participants where row_id = " +
                        "(select rowid from muc_info where id = ?" +
                        " and serverName = ?" +
                        " and owner = ?);",
                arrayOf(room.id, room.serverName, profile)
            )
            val count = participantCursor.count
            for (i in 0 until count) {
                participantCursor.moveToPosition(i)
                val id = participantCursor.getString(participantCursor.getColumnIndex("participant"))

                if (id.trim().isEmpty()) {
                    Logger.d("***********Error id is empty. Participant migration failed**********")
                    continue
                }

                // if serverName is empty, check if it has multiple domains
                // it has multiple domains, get the local server name
                var serverName =
                    participantCursor.getString(participantCursor.getColumnIndex("serverName"))
                        ?: ""
                // An empty server name becomes the local server name only when DomainManager
                // reports multiple domains; otherwise it stays empty.
                if (serverName.isEmpty()) {
                    serverName =
                        if (com.welsanor.messaging.crosssite.DomainManager.hasDomains(
                                application
                            )
                        ) {
                            DomainManager.getLocalServerName(application)
                        } else {
                            ""
                        }
                }

                // insertUser can return null, and then the participant uses an empty User()'s uid.
                val user = repository.insertUser(User(id, serverName)) ?: User()

                if (serverName.isNotEmpty()) {
                    Logger.d("crosssite in participant = $serverName %%%%%%%%%%%%")
                }

                // isOwner is stored as an integer, and only 1 marks the owner.
                val isOwner = participantCursor.getLong(participantCursor.getColumnIndex("isOwner")) == 1L
                participants.add(Participant(user.uid, room.uid, isOwner))
            }

            // The count spans several groups, so a batch can mix participants of many rooms.
            // Reaching the last group index flushes whatever remains.
            if (participants.size >= 500 || index == groups.size - 1) {
                // lets add our participants to database
                repository.insertParticipants(participants)
                Logger.d("Batch insert of participants finished. Size ${participants.size}")
                participants.clear()
            }

            participantCursor.close()
        }
    }

    /**
     * Collects the distinct senders of the profile's one-to-one messages (no hotline id, no group
     * sender, no system message) and inserts them as User entities in batches.
     */
    suspend fun migrateUsers(application: FrsipApplication, profile: String, messageDbHelper: SQLiteDatabase, repository: MessageRepository) {
        // GROUP BY on fromWhom and serverName returns each sender and server pair once, no matter
        // how many messages it sent.
        val userCursor = messageDbHelper.rawQuery(
            "SELECT fromWhom, serverName FROM messages WHERE owner=? " +
                    "AND hotline_id IS NULL AND ((mucActualSender ='' or mucActualSender is null) " +
                    "AND (mucSenderServerName = '' or mucSenderServerName IS NULL)) " +
                    "AND systemMessage IS NULL group by fromWhom, serverName;",
            arrayOf(profile)
        )
        val users = mutableListOf<User>()
        while (userCursor.moveToNext()) {
            val id = userCursor.getString(userCursor.getColumnIndex("fromWhom"))

            // if serverName is empty, check if it has multiple domains
            // it has multiple domains, get the local server name
            var serverName = userCursor.getString(userCursor.getColumnIndex("serverName")) ?: ""
            if (serverName.isEmpty()) {
                serverName = if (com.welsanor.messaging.crosssite.DomainManager.hasDomains(
                        application
                    )
                ) {
                    DomainManager.getLocalServerName(application)
                } else {
                    ""
                }
            }

            // Rows with a blank id are logged and not added, but the flush check below still runs
            // for them.
            if (id.trim().isEmpty()) {
                Logger.d("***********Error id is empty. User migration failed**********")
            } else {
                val user = User(id, serverName)
                users.add(user)

                if (serverName.isNotEmpty()) {
                    Logger.d("crosssite in user = $serverName %%%%%%%%%%%%")
                }
            }

            // Flushes once the list holds more than 500 users, or on the last row. An empty list
            // can reach insertUsers when the last row had a blank id.
            if (users.size > 500 || userCursor.isLast) {
                repository.insertUsers(users)
                Logger.d("Batch insert of user finished. Size = ${users.size}")
                // clean up for use
                users.clear()
            }
        }
        userCursor.close()
    }

    /**
     * Deletes all rows from this profile's repository and then calls Messaging.reset with the
     * context. execute calls it after any step fails.
     */
    suspend fun rollbackChanges(repository: MessageRepository, context: Context) {
        repository.deleteAll()
        Messaging.reset(context)
    }
}
