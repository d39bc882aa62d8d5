/*
 * Implements each UserDao call on Room: every suspend method hands a Callable to
 * CoroutinesRoom.execute, writes run inside an explicit transaction, and every acquired statement
 * or pooled query is released in a finally block. readUser reads User rows by column name for both
 * the single and list helpers. observeRawQuery returns LiveData that reruns a caller's query
 * whenever any of seven tables changes, and readConversationDetails builds ConversationDetails in
 * two passes: one gathers keys of related groups, users, messages and message parts, the
 * ConversationDaoImpl helpers load them in bulk, and a second pass assembles each row.
 */
package unnamed;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;
import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.welsanor.messaging.v2.data.Attachment;
import com.welsanor.messaging.v2.data.Conversation;
import com.welsanor.messaging.v2.data.ConversationDetails;
import com.welsanor.messaging.v2.data.Group;
import com.welsanor.messaging.v2.data.Location;
import com.welsanor.messaging.v2.data.Message;
import com.welsanor.messaging.v2.data.MessageDetails;
import com.welsanor.messaging.v2.data.SystemMessage;
import com.welsanor.messaging.v2.data.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * UserDao over Room, in the form Room's code generator gives its DAOs (the generator is not run in
 * this build).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class UserDaoImpl implements UserDao {
    // The database every statement, transaction and relation helper here runs against.
    private final RoomDatabase __db;
    // Built once and shared by insertUser and insertBatchUsers.
    private final EntityInsertionAdapter<User> __insertionAdapterOfUser;
    // Updates the row matching the user's uid.
    private final EntityDeletionOrUpdateAdapter<User> __updateAdapterOfUser;
    // Shared statements are taken with acquire and handed back with release in a finally block, so
    // one compiled statement serves repeated calls.
    private final SharedSQLiteStatement __preparedStmtOfUpdateNames;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
    /**
     * The relation helpers of the conversation DAO load the group, users and message parts of the
     * raw conversation query.
     */
    private final ConversationDaoImpl __relations;
    // Turns the nullable epoch-millisecond columns of conversations and messages into date values.
    private final DateConverter __dateConverter = new DateConverter();

    public UserDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__relations = new ConversationDaoImpl(__db);
        this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
            // nullif(?, 0) turns a uid of 0 into NULL, so a new User with uid 0 gets a uid from
            // the database, which insertUser returns; any other uid is stored as given.
            @Override
            public String createQuery() {
                // A user already stored under the same id and server name (unique) is skipped.
                return "INSERT OR IGNORE INTO `User` (`uid`,`id`,`serverName`,`firstName`,`lastName`,`externalIdentifier`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, User value) {
                // Positions follow the insert's column list; bindString takes no null, so every
                // string field of the User must be set.
                stmt.bindLong(1, value.getUid());
                stmt.bindString(2, value.getId());
                stmt.bindString(3, value.getServerName());
                stmt.bindString(4, value.getFirstName());
                stmt.bindString(5, value.getLastName());
                stmt.bindString(6, value.getExternalIdentifier());
            }
        };
        this.__updateAdapterOfUser = new EntityDeletionOrUpdateAdapter<User>(__db) {
            @Override
            public String createQuery() {
                // Every column is rewritten, uid included; if the new id and serverName already
                // belong to another row, OR ABORT makes the statement throw and the transaction
                // rolls back.
                return "UPDATE OR ABORT `User` SET `uid` = ?,`id` = ?,`serverName` = ?,`firstName` = ?,`lastName` = ?,`externalIdentifier` = ? WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, User value) {
                stmt.bindLong(1, value.getUid());
                stmt.bindString(2, value.getId());
                stmt.bindString(3, value.getServerName());
                stmt.bindString(4, value.getFirstName());
                stmt.bindString(5, value.getLastName());
                stmt.bindString(6, value.getExternalIdentifier());
                // The seventh parameter is the WHERE uid, the same value as the first, so the row
                // keeps its uid.
                stmt.bindLong(7, value.getUid());
            }
        };
        this.__preparedStmtOfUpdateNames = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // No serverName in the WHERE clause: rows sharing the id under different servers
                // all get the new names.
                return "UPDATE User SET firstName = ?, lastName = ?, externalIdentifier = ? WHERE id = ?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM User";
            }
        };
    }

    // The database needs to supply no converter class, as DateConverter is created here directly.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public Object insertUser(final User user, final Continuation<? super Long> $completion) {
        // true runs the block on Room's transaction dispatcher; the result reaches the caller
        // through the continuation.
        return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                __db.beginTransaction();
                try {
                    // With OR IGNORE, a user whose id and serverName already exist yields -1
                    // instead of a uid.
                    final Long _result = __insertionAdapterOfUser.insertAndReturnId(user);
                    // Marking success before endTransaction commits; an exception skips this line
                    // and endTransaction rolls the write back.
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object insertBatchUsers(final List<User> users, final Continuation<? super List<Long>> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<List<Long>>() {
            @Override
            public List<Long> call() throws Exception {
                __db.beginTransaction();
                try {
                    // One id per user in list order, all in one transaction; ignored duplicates
                    // give -1 and an empty list gives an empty result.
                    final List<Long> _result = __insertionAdapterOfUser.insertAndReturnIdsList(users);
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object updateUser(final User user, final Continuation<? super Integer> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                __db.beginTransaction();
                try {
                    // 0 when no row has the uid, which is not an error.
                    final int _total = __updateAdapterOfUser.handle(user);
                    __db.setTransactionSuccessful();
                    return _total;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object updateNames(final String id, final String firstName, final String lastName,
            final String externalIdentifier, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The shared statement is bound afresh on each call, as it may hold the previous
                // call's values.
                final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNames.acquire();
                _stmt.bindString(1, firstName);
                _stmt.bindString(2, lastName);
                _stmt.bindString(3, externalIdentifier);
                _stmt.bindString(4, id);
                try {
                    __db.beginTransaction();
                    try {
                        // The changed-row count is discarded, so an id with no rows goes
                        // unreported.
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    // Released even when the update throws, so the next call can reuse the
                    // statement.
                    __preparedStmtOfUpdateNames.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object deleteAll(final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Same acquire, transaction and release pattern as updateNames, with nothing to
                // bind.
                final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
                try {
                    __db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfDeleteAll.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object getUser(final String id, final String serverName, final Continuation<? super User> $completion) {
        // Pooled queries from RoomSQLiteQuery.acquire are released by the query helper once read,
        // so they must not be used afterwards.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM User WHERE id = ? AND serverName = ?", 2);
        _statement.bindString(1, id);
        _statement.bindString(2, serverName);
        // Null when no row matches; the id and serverName pair is unique, so at most one row
        // exists.
        return queryFirstUser(_statement, $completion);
    }

    @Override
    public Object getUserByUid(final long uid, final Continuation<? super User> $completion) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM User WHERE uid = ?", 1);
        _statement.bindLong(1, uid);
        return queryFirstUser(_statement, $completion);
    }

    @Override
    public Object getUsersWithoutNames(final Continuation<? super List<User>> $completion) {
        // Matches empty strings, not NULL: a name stored as NULL does not count as missing here.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM User WHERE firstName = '' AND lastName = ''", 0);
        return queryUsers(_statement, $completion);
    }

    @Override
    public Object getUsersByExternalId(final String externalId, final Continuation<? super List<User>> $completion) {
        // Ascending uid keeps the order stable between calls.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM User WHERE externalIdentifier = ? ORDER BY uid", 1);
        _statement.bindString(1, externalId);
        return queryUsers(_statement, $completion);
    }

    @Override
    public Object getExternalIdsOfUsersWithoutNames(final Continuation<? super List<String>> $completion) {
        // DISTINCT lists each external id once even when several nameless users share it.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT DISTINCT externalIdentifier FROM User WHERE firstName = '' AND lastName = ''", 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // false: a plain read, not run on the transaction dispatcher.
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // getCount sizes the list up front.
                    final List<String> _result = new ArrayList<String>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        // Column 0 is the only one selected, externalIdentifier.
                        _result.add(_cursor.getString(0));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    // The pooled query goes back to Room's pool only after the cursor closes.
                    _statement.release();
                }
            }
        }, $completion);
    }

    // Takes ownership of the statement and releases it below whatever happens, so callers must not
    // release it themselves.
    private Object queryFirstUser(final RoomSQLiteQuery _statement, final Continuation<? super User> $completion) {
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<User>() {
            @Override
            public User call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // An empty cursor gives null; rows after the first are ignored.
                    return _cursor.moveToFirst() ? readUser(_cursor) : null;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    // List form of queryFirstUser with the same ownership rule; no rows give an empty list.
    private Object queryUsers(final RoomSQLiteQuery _statement, final Continuation<? super List<User>> $completion) {
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<User>>() {
            @Override
            public List<User> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final List<User> _result = new ArrayList<User>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        _result.add(readUser(_cursor));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    // getColumnIndexOrThrow throws for a missing column, so this needs cursors selecting every
    // User column; the lookup repeats for each row.
    private static User readUser(Cursor _cursor) {
        return new User(_cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "uid")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "id")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "serverName")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "firstName")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "lastName")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "externalIdentifier")));
    }

    @Override
    public LiveData<List<ConversationDetails>> observeRawQuery(final SupportSQLiteQuery rawQuery) {
        // The LiveData reruns the query when any listed table changes; related tables are listed
        // too, so a new attachment refreshes conversations. true runs each refresh on the
        // transaction dispatcher.
        return __db.getInvalidationTracker().createLiveData(new String[]{"Group", "User", "Message", "Attachment", "Location", "SystemMessage", "Conversation"}, true, new Callable<List<ConversationDetails>>() {
            @Override
            public List<ConversationDetails> call() throws Exception {
                // One transaction spans the main query and the relation fetches, so all read the
                // same database state.
                __db.beginTransaction();
                try {
                    // true lets Room copy a large cursor into memory, which suits the two passes
                    // readConversationDetails makes over it.
                    final Cursor _cursor = DBUtil.query(__db, rawQuery, true, null);
                    try {
                        final List<ConversationDetails> _result = readConversationDetails(_cursor);
                        __db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        // Closed before endTransaction runs.
                        _cursor.close();
                    }
                } finally {
                    __db.endTransaction();
                }
            }
        });
    }

    /**
     * Reads the rows by column name, so a query may leave columns out (a missing column reads as
     * NULL). The related rows are loaded once for all rows.
     */
    private List<ConversationDetails> readConversationDetails(Cursor _cursor) {
        // Indexes are looked up once per cursor; a column left out of the query gives -1.
        final int _uid = CursorUtil.getColumnIndex(_cursor, "uid");
        final int _targetGroupUid = CursorUtil.getColumnIndex(_cursor, "targetGroupUid");
        final int _targetUserUid = CursorUtil.getColumnIndex(_cursor, "targetUserUid");
        final int _isGroup = CursorUtil.getColumnIndex(_cursor, "isGroup");
        final int _isDeletedByUser = CursorUtil.getColumnIndex(_cursor, "isDeletedByUser");
        final int _deletionDateTime = CursorUtil.getColumnIndex(_cursor, "deletionDateTime");
        final int _isArchivedByUser = CursorUtil.getColumnIndex(_cursor, "isArchivedByUser");
        final int _archiveDateTime = CursorUtil.getColumnIndex(_cursor, "archiveDateTime");
        final int _unreadMessageCount = CursorUtil.getColumnIndex(_cursor, "unreadMessageCount");
        final int _messageId = CursorUtil.getColumnIndex(_cursor, "messageId");
        final int _inConversationUid = CursorUtil.getColumnIndex(_cursor, "inConversationUid");
        final int _dateTime = CursorUtil.getColumnIndex(_cursor, "dateTime");
        final int _body = CursorUtil.getColumnIndex(_cursor, "body");
        final int _state = CursorUtil.getColumnIndex(_cursor, "state");
        final int _replyMessageId = CursorUtil.getColumnIndex(_cursor, "replyMessageId");
        final int _isIncoming = CursorUtil.getColumnIndex(_cursor, "isIncoming");
        final int _isRead = CursorUtil.getColumnIndex(_cursor, "isRead");
        final int _senderUserUid = CursorUtil.getColumnIndex(_cursor, "senderUserUid");
        final int _isSms = CursorUtil.getColumnIndex(_cursor, "isSms");

        // Keys go in with null values, so ten rows of one group leave one key.
        final LongSparseArray<Group> _collectionGroup = new LongSparseArray<Group>();
        final LongSparseArray<User> _collectionUser = new LongSparseArray<User>();
        // Keyed by replyMessageId, so it gathers the messages being replied to.
        final ArrayMap<String, Message> _collectionMessage = new ArrayMap<String, Message>();
        final ArrayMap<String, Attachment> _collectionAttachment = new ArrayMap<String, Attachment>();
        final ArrayMap<String, Location> _collectionLocation = new ArrayMap<String, Location>();
        final ArrayMap<String, SystemMessage> _collectionSystemMessage = new ArrayMap<String, SystemMessage>();
        // Senders have their own map, apart from target users, loaded through fetchUsersList.
        final LongSparseArray<User> _collectionSender = new LongSparseArray<User>();
        while (_cursor.moveToNext()) {
            if (!isNull(_cursor, _targetGroupUid)) {
                _collectionGroup.put(_cursor.getLong(_targetGroupUid), null);
            }
            if (!isNull(_cursor, _targetUserUid)) {
                _collectionUser.put(_cursor.getLong(_targetUserUid), null);
            }
            if (!isNull(_cursor, _replyMessageId)) {
                _collectionMessage.put(_cursor.getString(_replyMessageId), null);
            }
            // One message id keys three maps, as attachments, locations and system messages all
            // belong to the message.
            if (!isNull(_cursor, _messageId)) {
                final String _key = _cursor.getString(_messageId);
                _collectionAttachment.put(_key, null);
                _collectionLocation.put(_key, null);
                _collectionSystemMessage.put(_key, null);
            }
            if (!isNull(_cursor, _senderUserUid)) {
                _collectionSender.put(_cursor.getLong(_senderUserUid), null);
            }
        }
        // Back before the first row, so the second pass starts at row 0.
        _cursor.moveToPosition(-1);
        // Each map goes whole to its fetch call, and its values are read back below by key.
        __relations.fetchGroups(_collectionGroup);
        __relations.fetchUsers(_collectionUser);
        __relations.fetchMessages(_collectionMessage);
        __relations.fetchAttachments(_collectionAttachment);
        __relations.fetchLocations(_collectionLocation);
        __relations.fetchSystemMessages(_collectionSystemMessage);
        __relations.fetchUsersList(_collectionSender);

        // One ConversationDetails per cursor row, in cursor order.
        final List<ConversationDetails> _result = new ArrayList<ConversationDetails>(_cursor.getCount());
        while (_cursor.moveToNext()) {
            Conversation _tmpConversation = null;
            // A row with no uid, or a query without that column, gives a null Conversation.
            if (!isNull(_cursor, _uid)) {
                // Flags are integers read as true when nonzero; a NULL or missing target or flag
                // reads as 0, so false.
                _tmpConversation = new Conversation(_cursor.getLong(_uid), getLong(_cursor, _targetGroupUid),
                        getLong(_cursor, _targetUserUid), getLong(_cursor, _isGroup) != 0,
                        getLong(_cursor, _isDeletedByUser) != 0,
                        __dateConverter.fromTimestamp(isNull(_cursor, _deletionDateTime) ? null : _cursor.getLong(_deletionDateTime)),
                        getLong(_cursor, _isArchivedByUser) != 0,
                        __dateConverter.fromTimestamp(isNull(_cursor, _archiveDateTime) ? null : _cursor.getLong(_archiveDateTime)));
            }
            MessageDetails _tmpDisplayMessage = null;
            if (!isNull(_cursor, _messageId)) {
                final String _tmpMessageId = _cursor.getString(_messageId);
                // A NULL reply id is passed on as an empty string.
                final String _tmpReplyMessageId = isNull(_cursor, _replyMessageId) ? "" : _cursor.getString(_replyMessageId);
                // A NULL body becomes an empty string and a NULL state 0.
                final Message _tmpMessage = new Message(_tmpMessageId, getLong(_cursor, _inConversationUid),
                        __dateConverter.fromTimestamp(isNull(_cursor, _dateTime) ? null : _cursor.getLong(_dateTime)),
                        isNull(_cursor, _body) ? "" : _cursor.getString(_body), (int) getLong(_cursor, _state),
                        _tmpReplyMessageId, getLong(_cursor, _isIncoming) != 0, getLong(_cursor, _isRead) != 0,
                        getLong(_cursor, _senderUserUid), getLong(_cursor, _isSms) != 0);
                User _tmpSender = _collectionSender.get(_tmpMessage.getSenderUserUid());
                if (_tmpSender == null) {
                    // An unknown sender becomes a new User, so MessageDetails always gets a
                    // non-null sender.
                    _tmpSender = new User();
                }
                // ArrayMap.get gives null for an absent key, so a message without a reply or parts
                // passes null for them.
                _tmpDisplayMessage = new MessageDetails(_tmpMessage, _collectionMessage.get(_tmpReplyMessageId),
                        _collectionAttachment.get(_tmpMessageId), _collectionLocation.get(_tmpMessageId),
                        _collectionSystemMessage.get(_tmpMessageId), _tmpSender);
            }
            // Target group and user are null when their uid column is NULL or missing.
            final Group _tmpGroup = isNull(_cursor, _targetGroupUid) ? null : _collectionGroup.get(_cursor.getLong(_targetGroupUid));
            final User _tmpUser = isNull(_cursor, _targetUserUid) ? null : _collectionUser.get(_cursor.getLong(_targetUserUid));
            // The unread count comes from the query's own column and is 0 when absent.
            _result.add(new ConversationDetails(_tmpConversation, _tmpGroup, _tmpUser, _tmpDisplayMessage,
                    (int) getLong(_cursor, _unreadMessageCount)));
        }
        return _result;
    }

    private static boolean isNull(Cursor cursor, int index) {
        // An index of -1 is answered here, so the cursor is never asked about it.
        return index == -1 || cursor.isNull(index);
    }

    private static long getLong(Cursor cursor, int index) {
        // NULL or missing reads as 0.
        return isNull(cursor, index) ? 0 : cursor.getLong(index);
    }
}
