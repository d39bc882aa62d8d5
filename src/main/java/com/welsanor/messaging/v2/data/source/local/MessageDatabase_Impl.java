/*
 * Implements MessageDatabase for Room. createOpenHelper builds the open helper, whose delegate
 * creates the nine tables and their indexes, drops them on a destructive migration, and checks an
 * existing schema table by table. Room calls createInvalidationTracker so that writes to the nine
 * tables reach observers, and it calls getRequiredTypeConverters and the auto-migration hooks
 * while it sets the database up. Each DAO getter creates its DAO on the first call, handing it
 * this database, and returns that same object afterwards. clearAllTables empties every table in
 * one transaction and then compacts the file.
 */
package com.welsanor.messaging.v2.data.source.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AttachmentDao;
import unnamed.AttachmentDaoImpl;
import unnamed.ConversationDao;
import unnamed.ConversationDaoImpl;
import unnamed.GroupDao;
import unnamed.GroupDaoImpl;
import unnamed.LocationDao;
import unnamed.LocationDaoImpl;
import unnamed.MessageDao;
import unnamed.MessageDaoImpl;
import unnamed.MultiUserConversationDao;
import unnamed.MultiUserConversationDaoImpl;
import unnamed.ParticipantDao;
import unnamed.ParticipantDaoImpl;
import unnamed.SystemMessageDao;
import unnamed.SystemMessageDaoImpl;
import unnamed.UserDao;
import unnamed.UserDaoImpl;

/**
 * MessageDatabase over Room, in the form Room's code generator gives its databases (the generator
 * is not run in this build): the schema, its check on open, and one DAO of each kind.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageDatabase_Impl extends MessageDatabase {
    // Each DAO field stays null until its getter first runs. volatile lets the getters' unlocked
    // first read see a fully built object that another thread stored.
    private volatile AttachmentDao _attachmentDao;
    private volatile ConversationDao _conversationDao;
    private volatile GroupDao _groupDao;
    private volatile LocationDao _locationDao;
    private volatile MessageDao _messageDao;
    private volatile ParticipantDao _participantDao;
    private volatile SystemMessageDao _systemMessageDao;
    private volatile UserDao _userDao;
    private volatile MultiUserConversationDao _multiUserConversationDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate describes schema version 1. The first string passed after the delegate is
        // also written into room_master_table by createAllTables. RoomOpenHelper compares the
        // stored value with these strings when the file opens, so the two copies must stay equal.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Attachment is keyed by inMessageId alone, so a message has at most one
                // Attachment row, and a second row for the same message violates the primary key.
                db.execSQL("CREATE TABLE IF NOT EXISTS `Attachment` (`inMessageId` TEXT NOT NULL, `id` TEXT NOT NULL, `size` INTEGER NOT NULL, `name` TEXT NOT NULL, `fileType` TEXT NOT NULL, `attachmentType` INTEGER NOT NULL, PRIMARY KEY(`inMessageId`))");
                // AUTOINCREMENT makes SQLite never reuse a uid, even after the row with the
                // highest uid is deleted. deletionDateTime and archiveDateTime lack NOT NULL, so
                // they may hold null.
                db.execSQL("CREATE TABLE IF NOT EXISTS `Conversation` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `targetGroupUid` INTEGER NOT NULL, `targetUserUid` INTEGER NOT NULL, `isGroup` INTEGER NOT NULL, `isDeletedByUser` INTEGER NOT NULL, `deletionDateTime` INTEGER, `isArchivedByUser` INTEGER NOT NULL, `archiveDateTime` INTEGER)");
                // At most one Conversation exists per (targetGroupUid, targetUserUid) pair. A
                // second row with (5, 7) fails, while (5, 8) is allowed.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Conversation_targetGroupUid_targetUserUid` ON `Conversation` (`targetGroupUid`, `targetUserUid`)");
                // Group is an SQL keyword, so the backquotes around this table name are required
                // here and in every other statement that names it.
                db.execSQL("CREATE TABLE IF NOT EXISTS `Group` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `serverName` TEXT NOT NULL, `isExternalPartyGroupChat` INTEGER NOT NULL, `type` INTEGER NOT NULL)");
                // A group id may repeat across servers but not within one server. ("g1", serverA)
                // and ("g1", serverB) can both exist, but the same pair twice cannot.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Group_id_serverName` ON `Group` (`id`, `serverName`)");
                // Location is keyed by inMessageId alone, so each message has at most one Location
                // row. All four columns are TEXT NOT NULL.
                db.execSQL("CREATE TABLE IF NOT EXISTS `Location` (`inMessageId` TEXT NOT NULL, `isLive` TEXT NOT NULL, `latitude` TEXT NOT NULL, `longitude` TEXT NOT NULL, PRIMARY KEY(`inMessageId`))");
                // Message is keyed by its text messageId, and only dateTime may be null.
                // replyMessageId is NOT NULL, so every message row needs some text there. The is*
                // flags are stored as INTEGER.
                db.execSQL("CREATE TABLE IF NOT EXISTS `Message` (`messageId` TEXT NOT NULL, `inConversationUid` INTEGER NOT NULL, `dateTime` INTEGER, `body` TEXT NOT NULL, `state` INTEGER NOT NULL, `replyMessageId` TEXT NOT NULL, `isIncoming` INTEGER NOT NULL, `isRead` INTEGER NOT NULL, `senderUserUid` INTEGER NOT NULL, `isSms` INTEGER NOT NULL, PRIMARY KEY(`messageId`))");
                // The index is not unique, because a conversation holds many messages. It lets
                // lookups by inConversationUid avoid scanning the whole table.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_Message_inConversationUid` ON `Message` (`inConversationUid`)");
                // uid is declared last but is still the auto-incremented primary key. Column order
                // does not matter to onValidateSchema, which compares columns by name.
                db.execSQL("CREATE TABLE IF NOT EXISTS `Participant` (`userUid` INTEGER NOT NULL, `groupUid` INTEGER NOT NULL, `isAdmin` INTEGER NOT NULL, `uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                // A user appears in a given group at most once, so isAdmin is a property of that
                // single membership row.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Participant_groupUid_userUid` ON `Participant` (`groupUid`, `userUid`)");
                // SystemMessage is keyed by inMessageId alone, so each message carries at most one
                // system message. usersInvolvedUid is TEXT, unlike the INTEGER userInvolvedUid.
                db.execSQL("CREATE TABLE IF NOT EXISTS `SystemMessage` (`inMessageId` TEXT NOT NULL, `userInvolvedUid` INTEGER NOT NULL, `type` INTEGER NOT NULL, `usersInvolvedUid` TEXT NOT NULL, `oldDisplay` TEXT NOT NULL, `details` TEXT NOT NULL, PRIMARY KEY(`inMessageId`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `User` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` TEXT NOT NULL, `serverName` TEXT NOT NULL, `firstName` TEXT NOT NULL, `lastName` TEXT NOT NULL, `externalIdentifier` TEXT NOT NULL)");
                // Like Group, a User is unique per (id, serverName), so the same id on two servers
                // makes two rows with different uids.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_User_id_serverName` ON `User` (`id`, `serverName`)");
                // The primary key is userUid alone, so each user maps to at most one
                // conversationUid. A second row for the same user violates the key.
                db.execSQL("CREATE TABLE IF NOT EXISTS `MultiUserConversation` (`userUid` INTEGER NOT NULL, `conversationUid` INTEGER NOT NULL, PRIMARY KEY(`userUid`))");
                // room_master_table is kept to one row. INSERT OR REPLACE overwrites that row when
                // the tables are recreated instead of failing on the existing key.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cfebeaefe6bf44e06a789fd1adfa2af5')");
            }

            // Runs when the file's version needs a migration that isn't supplied and destructive
            // fallback is allowed, as MessageDatabase.build sets. createAllTables then runs again
            // on the emptied file. The drop order is free because no table has foreign keys.
            // room_master_table is kept because createAllTables rewrites its row.
            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `Attachment`");
                db.execSQL("DROP TABLE IF EXISTS `Conversation`");
                db.execSQL("DROP TABLE IF EXISTS `Group`");
                db.execSQL("DROP TABLE IF EXISTS `Location`");
                db.execSQL("DROP TABLE IF EXISTS `Message`");
                db.execSQL("DROP TABLE IF EXISTS `Participant`");
                db.execSQL("DROP TABLE IF EXISTS `SystemMessage`");
                db.execSQL("DROP TABLE IF EXISTS `User`");
                db.execSQL("DROP TABLE IF EXISTS `MultiUserConversation`");
                // mCallbacks is null when the builder registered no callbacks. Each registered
                // callback learns that every stored row was discarded.
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onDestructiveMigration(db);
                    }
                }
            }

            // Runs on a new file after createAllTables, so registered callbacks see the complete
            // empty schema and can seed rows.
            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase is set before the tracker and the callbacks run, so anything they do
                // through this RoomDatabase uses the connection just opened.
                mDatabase = db;
                // The invalidation tracker is set up on this connection before any callback runs,
                // so later writes to the nine tables can be reported to observers.
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onOpen(db);
                    }
                }
            }

            // Runs before migrations and removes the triggers Room keeps for FTS tables. No table
            // in this schema is an FTS table.
            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            // Nothing is rebuilt after a migration, because onPreMigrate had no FTS triggers to
            // remove.
            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            // Runs after migrations, and when the file has no room_master_table. For each table it
            // builds the expected TableInfo and compares it with what TableInfo.read finds in the
            // file. It returns false at the first mismatch, with the expected and found text, and
            // Room turns that into an open failure.
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                final HashMap<String, TableInfo.Column> _columnsAttachment = new HashMap<String, TableInfo.Column>(6);
                // The Column arguments are name, SQL type, not-null, primary-key position (0 means
                // not in the key, 1 means first key column), default value and origin. Here
                // inMessageId is (true, 1), matching TEXT NOT NULL PRIMARY KEY.
                _columnsAttachment.put("inMessageId", new TableInfo.Column("inMessageId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAttachment.put("id", new TableInfo.Column("id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAttachment.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAttachment.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAttachment.put("fileType", new TableInfo.Column("fileType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAttachment.put("attachmentType", new TableInfo.Column("attachmentType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.Index> _indicesAttachment = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoAttachment = new TableInfo("Attachment", _columnsAttachment, new HashSet<TableInfo.ForeignKey>(0), _indicesAttachment);
                final TableInfo _existingAttachment = TableInfo.read(db, "Attachment");
                // A column added, dropped or retyped in createAllTables but not in these maps
                // makes equals false, so the two must change together.
                if (!_infoAttachment.equals(_existingAttachment)) {
                    return new RoomOpenHelper.ValidationResult(false, "Attachment(com.welsanor.messaging.v2.data.Attachment).\n Expected:\n" + _infoAttachment + "\n Found:\n" + _existingAttachment);
                }
                final HashMap<String, TableInfo.Column> _columnsConversation = new HashMap<String, TableInfo.Column>(8);
                _columnsConversation.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsConversation.put("targetGroupUid", new TableInfo.Column("targetGroupUid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsConversation.put("targetUserUid", new TableInfo.Column("targetUserUid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsConversation.put("isGroup", new TableInfo.Column("isGroup", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsConversation.put("isDeletedByUser", new TableInfo.Column("isDeletedByUser", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // notNull is false here because deletionDateTime has no NOT NULL in
                // createAllTables. archiveDateTime below follows the same rule.
                _columnsConversation.put("deletionDateTime", new TableInfo.Column("deletionDateTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsConversation.put("isArchivedByUser", new TableInfo.Column("isArchivedByUser", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsConversation.put("archiveDateTime", new TableInfo.Column("archiveDateTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.Index> _indicesConversation = new HashSet<TableInfo.Index>(1);
                // The index must match createAllTables in name, uniqueness (true), column order
                // and sort order. Swapping targetGroupUid and targetUserUid would fail the check.
                _indicesConversation.add(new TableInfo.Index("index_Conversation_targetGroupUid_targetUserUid", true, Arrays.asList("targetGroupUid", "targetUserUid"), Arrays.asList("ASC", "ASC")));
                final TableInfo _infoConversation = new TableInfo("Conversation", _columnsConversation, new HashSet<TableInfo.ForeignKey>(0), _indicesConversation);
                final TableInfo _existingConversation = TableInfo.read(db, "Conversation");
                if (!_infoConversation.equals(_existingConversation)) {
                    return new RoomOpenHelper.ValidationResult(false, "Conversation(com.welsanor.messaging.v2.data.Conversation).\n Expected:\n" + _infoConversation + "\n Found:\n" + _existingConversation);
                }
                final HashMap<String, TableInfo.Column> _columnsGroup = new HashMap<String, TableInfo.Column>(6);
                _columnsGroup.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsGroup.put("id", new TableInfo.Column("id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsGroup.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsGroup.put("serverName", new TableInfo.Column("serverName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsGroup.put("isExternalPartyGroupChat", new TableInfo.Column("isExternalPartyGroupChat", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsGroup.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.Index> _indicesGroup = new HashSet<TableInfo.Index>(1);
                _indicesGroup.add(new TableInfo.Index("index_Group_id_serverName", true, Arrays.asList("id", "serverName"), Arrays.asList("ASC", "ASC")));
                final TableInfo _infoGroup = new TableInfo("Group", _columnsGroup, new HashSet<TableInfo.ForeignKey>(0), _indicesGroup);
                final TableInfo _existingGroup = TableInfo.read(db, "Group");
                if (!_infoGroup.equals(_existingGroup)) {
                    return new RoomOpenHelper.ValidationResult(false, "Group(com.welsanor.messaging.v2.data.Group).\n Expected:\n" + _infoGroup + "\n Found:\n" + _existingGroup);
                }
                final HashMap<String, TableInfo.Column> _columnsLocation = new HashMap<String, TableInfo.Column>(4);
                _columnsLocation.put("inMessageId", new TableInfo.Column("inMessageId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocation.put("isLive", new TableInfo.Column("isLive", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocation.put("latitude", new TableInfo.Column("latitude", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocation.put("longitude", new TableInfo.Column("longitude", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.Index> _indicesLocation = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoLocation = new TableInfo("Location", _columnsLocation, new HashSet<TableInfo.ForeignKey>(0), _indicesLocation);
                final TableInfo _existingLocation = TableInfo.read(db, "Location");
                if (!_infoLocation.equals(_existingLocation)) {
                    return new RoomOpenHelper.ValidationResult(false, "Location(com.welsanor.messaging.v2.data.Location).\n Expected:\n" + _infoLocation + "\n Found:\n" + _existingLocation);
                }
                final HashMap<String, TableInfo.Column> _columnsMessage = new HashMap<String, TableInfo.Column>(10);
                _columnsMessage.put("messageId", new TableInfo.Column("messageId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMessage.put("inConversationUid", new TableInfo.Column("inConversationUid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // dateTime is the only Message column expected to allow null.
                _columnsMessage.put("dateTime", new TableInfo.Column("dateTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMessage.put("body", new TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMessage.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMessage.put("replyMessageId", new TableInfo.Column("replyMessageId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMessage.put("isIncoming", new TableInfo.Column("isIncoming", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMessage.put("isRead", new TableInfo.Column("isRead", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMessage.put("senderUserUid", new TableInfo.Column("senderUserUid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMessage.put("isSms", new TableInfo.Column("isSms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.Index> _indicesMessage = new HashSet<TableInfo.Index>(1);
                // false marks index_Message_inConversationUid as non-unique, matching the plain
                // CREATE INDEX.
                _indicesMessage.add(new TableInfo.Index("index_Message_inConversationUid", false, Arrays.asList("inConversationUid"), Arrays.asList("ASC")));
                final TableInfo _infoMessage = new TableInfo("Message", _columnsMessage, new HashSet<TableInfo.ForeignKey>(0), _indicesMessage);
                final TableInfo _existingMessage = TableInfo.read(db, "Message");
                if (!_infoMessage.equals(_existingMessage)) {
                    return new RoomOpenHelper.ValidationResult(false, "Message(com.welsanor.messaging.v2.data.Message).\n Expected:\n" + _infoMessage + "\n Found:\n" + _existingMessage);
                }
                final HashMap<String, TableInfo.Column> _columnsParticipant = new HashMap<String, TableInfo.Column>(4);
                _columnsParticipant.put("userUid", new TableInfo.Column("userUid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsParticipant.put("groupUid", new TableInfo.Column("groupUid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsParticipant.put("isAdmin", new TableInfo.Column("isAdmin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // uid keeps key position 1 even though it is the last column, since the map is
                // keyed by name.
                _columnsParticipant.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.Index> _indicesParticipant = new HashSet<TableInfo.Index>(1);
                _indicesParticipant.add(new TableInfo.Index("index_Participant_groupUid_userUid", true, Arrays.asList("groupUid", "userUid"), Arrays.asList("ASC", "ASC")));
                final TableInfo _infoParticipant = new TableInfo("Participant", _columnsParticipant, new HashSet<TableInfo.ForeignKey>(0), _indicesParticipant);
                final TableInfo _existingParticipant = TableInfo.read(db, "Participant");
                if (!_infoParticipant.equals(_existingParticipant)) {
                    return new RoomOpenHelper.ValidationResult(false, "Participant(com.welsanor.messaging.v2.data.Participant).\n Expected:\n" + _infoParticipant + "\n Found:\n" + _existingParticipant);
                }
                final HashMap<String, TableInfo.Column> _columnsSystemMessage = new HashMap<String, TableInfo.Column>(6);
                _columnsSystemMessage.put("inMessageId", new TableInfo.Column("inMessageId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSystemMessage.put("userInvolvedUid", new TableInfo.Column("userInvolvedUid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSystemMessage.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSystemMessage.put("usersInvolvedUid", new TableInfo.Column("usersInvolvedUid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSystemMessage.put("oldDisplay", new TableInfo.Column("oldDisplay", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSystemMessage.put("details", new TableInfo.Column("details", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.Index> _indicesSystemMessage = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSystemMessage = new TableInfo("SystemMessage", _columnsSystemMessage, new HashSet<TableInfo.ForeignKey>(0), _indicesSystemMessage);
                final TableInfo _existingSystemMessage = TableInfo.read(db, "SystemMessage");
                if (!_infoSystemMessage.equals(_existingSystemMessage)) {
                    return new RoomOpenHelper.ValidationResult(false, "SystemMessage(com.welsanor.messaging.v2.data.SystemMessage).\n Expected:\n" + _infoSystemMessage + "\n Found:\n" + _existingSystemMessage);
                }
                final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(6);
                _columnsUser.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsUser.put("id", new TableInfo.Column("id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsUser.put("serverName", new TableInfo.Column("serverName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsUser.put("firstName", new TableInfo.Column("firstName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsUser.put("lastName", new TableInfo.Column("lastName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsUser.put("externalIdentifier", new TableInfo.Column("externalIdentifier", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(1);
                _indicesUser.add(new TableInfo.Index("index_User_id_serverName", true, Arrays.asList("id", "serverName"), Arrays.asList("ASC", "ASC")));
                final TableInfo _infoUser = new TableInfo("User", _columnsUser, new HashSet<TableInfo.ForeignKey>(0), _indicesUser);
                final TableInfo _existingUser = TableInfo.read(db, "User");
                if (!_infoUser.equals(_existingUser)) {
                    return new RoomOpenHelper.ValidationResult(false, "User(com.welsanor.messaging.v2.data.User).\n Expected:\n" + _infoUser + "\n Found:\n" + _existingUser);
                }
                final HashMap<String, TableInfo.Column> _columnsMultiUserConversation = new HashMap<String, TableInfo.Column>(2);
                // userUid is key position 1 and the table's only key column, which matches PRIMARY
                // KEY(`userUid`).
                _columnsMultiUserConversation.put("userUid", new TableInfo.Column("userUid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMultiUserConversation.put("conversationUid", new TableInfo.Column("conversationUid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.Index> _indicesMultiUserConversation = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoMultiUserConversation = new TableInfo("MultiUserConversation", _columnsMultiUserConversation, new HashSet<TableInfo.ForeignKey>(0), _indicesMultiUserConversation);
                final TableInfo _existingMultiUserConversation = TableInfo.read(db, "MultiUserConversation");
                if (!_infoMultiUserConversation.equals(_existingMultiUserConversation)) {
                    return new RoomOpenHelper.ValidationResult(false, "MultiUserConversation(com.welsanor.messaging.v2.data.MultiUserConversation).\n Expected:\n" + _infoMultiUserConversation + "\n Found:\n" + _existingMultiUserConversation);
                }
                // The schema is valid only after all nine tables matched.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "cfebeaefe6bf44e06a789fd1adfa2af5", "5da8c42220344de00db524192a5e784c");
        // configuration.name is the file name that MessageDatabase.build passed,
        // "<profile>_message_database". Passing the RoomOpenHelper as callback routes SQLite's
        // create, upgrade and open events to the delegate above.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        // The factory comes from the configuration. The file is opened, and the delegate runs,
        // only when a readable or writable database is first requested.
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // There are no FTS shadow tables and no views. The names listed must be the exact table
        // names, because a table missing from the list would not notify observers of its changes.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Attachment", "Conversation", "Group", "Location", "Message", "Participant", "SystemMessage", "User", "MultiUserConversation");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, unless the builder allowed main-thread queries.
        super.assertNotMainThread();
        // Getting the writable database first opens the file if needed, running create, migrate or
        // validate before any DELETE.
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All nine DELETEs share one transaction. If one throws, setTransactionSuccessful is
            // never reached and endTransaction rolls every table back.
            super.beginTransaction();
            // DELETE keeps the tables and indexes. The AUTOINCREMENT counters also survive, so new
            // uids continue above the old highest values.
            _db.execSQL("DELETE FROM `Attachment`");
            _db.execSQL("DELETE FROM `Conversation`");
            _db.execSQL("DELETE FROM `Group`");
            _db.execSQL("DELETE FROM `Location`");
            _db.execSQL("DELETE FROM `Message`");
            _db.execSQL("DELETE FROM `Participant`");
            _db.execSQL("DELETE FROM `SystemMessage`");
            _db.execSQL("DELETE FROM `User`");
            _db.execSQL("DELETE FROM `MultiUserConversation`");
            super.setTransactionSuccessful();
        } finally {
            // endTransaction sits in finally so the transaction is always closed. It commits only
            // if setTransactionSuccessful ran.
            super.endTransaction();
            // The checkpoint copies write-ahead log pages into the main file, and close releases
            // the returned cursor. This also runs after a failed DELETE.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction. When a caller's outer transaction is still
            // open, inTransaction stays true and the compaction is skipped.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps each DAO interface to the converter classes its implementation declares. Room
        // checks this map against the converters given to the builder while the database is set
        // up.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(AttachmentDao.class, AttachmentDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(ConversationDao.class, ConversationDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(GroupDao.class, GroupDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(LocationDao.class, LocationDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(MessageDao.class, MessageDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(ParticipantDao.class, ParticipantDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(SystemMessageDao.class, SystemMessageDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(UserDao.class, UserDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(MultiUserConversationDao.class, MultiUserConversationDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migration specs are declared.
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // With no auto-migrations, a version change relies on builder migrations or on the
        // destructive fallback that MessageDatabase.build enables.
        return new ArrayList<Migration>();
    }

    // The first read skips the lock once the DAO exists. Inside the lock the field is checked
    // again, so two threads racing on the first call still get one shared AttachmentDaoImpl.
    @Override
    public AttachmentDao getAttachmentDao() {
        if (_attachmentDao != null) {
            return _attachmentDao;
        }
        synchronized (this) {
            if (_attachmentDao == null) {
                _attachmentDao = new AttachmentDaoImpl(this);
            }
            return _attachmentDao;
        }
    }

    // Same lazy pattern. ConversationDaoImpl receives this database, which it holds from
    // construction onward.
    @Override
    public ConversationDao getConversationDao() {
        if (_conversationDao != null) {
            return _conversationDao;
        }
        synchronized (this) {
            if (_conversationDao == null) {
                _conversationDao = new ConversationDaoImpl(this);
            }
            return _conversationDao;
        }
    }

    // Every getter locks on this, so a thread building one DAO briefly blocks first calls of the
    // others. Calls whose field is already set never take the lock.
    @Override
    public GroupDao getGroupDao() {
        if (_groupDao != null) {
            return _groupDao;
        }
        synchronized (this) {
            if (_groupDao == null) {
                _groupDao = new GroupDaoImpl(this);
            }
            return _groupDao;
        }
    }

    // Nothing resets the field, so the same LocationDao is returned for the life of this database
    // object.
    @Override
    public LocationDao getLocationDao() {
        if (_locationDao != null) {
            return _locationDao;
        }
        synchronized (this) {
            if (_locationDao == null) {
                _locationDao = new LocationDaoImpl(this);
            }
            return _locationDao;
        }
    }

    // The MessageDao is created on demand like the others, so callers that never ask for it never
    // construct MessageDaoImpl.
    @Override
    public MessageDao getMessageDao() {
        if (_messageDao != null) {
            return _messageDao;
        }
        synchronized (this) {
            if (_messageDao == null) {
                _messageDao = new MessageDaoImpl(this);
            }
            return _messageDao;
        }
    }

    // The null check inside the lock stops a second ParticipantDaoImpl from being built after a
    // thread that waited on the lock gets in.
    @Override
    public ParticipantDao getParticipantDao() {
        if (_participantDao != null) {
            return _participantDao;
        }
        synchronized (this) {
            if (_participantDao == null) {
                _participantDao = new ParticipantDaoImpl(this);
            }
            return _participantDao;
        }
    }

    // The field is written only inside the lock, and being volatile it is read safely outside it.
    @Override
    public SystemMessageDao getSystemMessageDao() {
        if (_systemMessageDao != null) {
            return _systemMessageDao;
        }
        synchronized (this) {
            if (_systemMessageDao == null) {
                _systemMessageDao = new SystemMessageDaoImpl(this);
            }
            return _systemMessageDao;
        }
    }

    // Same pattern as the other getters. Returning from inside the synchronized block hands back
    // the field's value after the check.
    @Override
    public UserDao getUserDao() {
        if (_userDao != null) {
            return _userDao;
        }
        synchronized (this) {
            if (_userDao == null) {
                _userDao = new UserDaoImpl(this);
            }
            return _userDao;
        }
    }

    // The last getter follows the same rule. Each instance of this class builds at most one
    // MultiUserConversationDaoImpl.
    @Override
    public MultiUserConversationDao getMultiUserConversationDao() {
        if (_multiUserConversationDao != null) {
            return _multiUserConversationDao;
        }
        synchronized (this) {
            if (_multiUserConversationDao == null) {
                _multiUserConversationDao = new MultiUserConversationDaoImpl(this);
            }
            return _multiUserConversationDao;
        }
    }
}
