/*
 * Reads and writes rows of the Message table through Room and turns each row into a Message. The
 * richer queries build a MessageDetails with its reply message, attachment, location, system
 * message and sender; the two search queries also build a ConversationDetails with the
 * conversation's group, target user and unread count. Writes use adapters and shared statements
 * created once in the constructor, and each write runs inside a database transaction. Suspend
 * methods hand their work to CoroutinesRoom.execute, while LiveData methods register a callable
 * with the invalidation tracker so it reruns when a listed table changes. Every details query
 * reads in two passes: the first collects the keys of related rows, batched fetch helpers fill
 * per-relation maps, and the second builds one result per row from those maps.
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
import androidx.room.util.RelationUtil;
import androidx.room.util.StringUtil;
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
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements MessageDao against the RoomDatabase given to the constructor. Each public query
 * method builds a RoomSQLiteQuery per call and releases it once its cursor is closed, except the
 * LiveData methods, which release it in finalize because the same bound statement is rerun on
 * every invalidation. Dates pass through the one DateConverter field in both directions, and
 * booleans are stored as 1 or 0 and read back as nonzero-means-true.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageDaoImpl implements MessageDao {
  // Database used by every adapter, shared statement and query in this class. Its
  // beginTransaction, setTransactionSuccessful and endTransaction calls bracket each write and
  // those detail reads that run in a transaction, so a read and its relation lookups see the same
  // state.
  public final RoomDatabase __db;

  // Insert adapter behind insertMessage and insertMessages. Because its SQL uses OR REPLACE, a new
  // row that conflicts with an existing one replaces that row instead of failing, so storing the
  // same message again overwrites it.
  public final EntityInsertionAdapter<Message> __insertionAdapterOfMessage;

  public final EntityInsertionAdapter<Message> __insertionAdapterOfMessage_1;

  // Delete adapter behind deleteMessage. It binds only the messageId of the passed Message, so the
  // other fields of that object play no part in which row is removed.
  public final EntityDeletionOrUpdateAdapter<Message> __deletionAdapterOfMessage;

  // Update adapter behind updateMessages. It rewrites all ten columns of the row whose messageId
  // equals the passed message's id, and it binds that id twice, once as a new value and once in
  // the WHERE clause.
  public final EntityDeletionOrUpdateAdapter<Message> __updateAdapterOfMessage;

  // Each SharedSQLiteStatement holds one compiled statement. A caller takes it with acquire, binds
  // and runs it, then gives it back with release, so repeated calls reuse the statement instead of
  // preparing the SQL again.
  public final SharedSQLiteStatement __preparedStmtOfMoveMessagesToConversation;

  public final SharedSQLiteStatement __preparedStmtOfDeleteMessageById;

  // Shared statement behind deleteMessagesInConversation; its one placeholder is the conversation
  // uid.
  public final SharedSQLiteStatement __preparedStmtOfDeleteMessagesInConversation;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAllMessages;

  // Shared statement behind deleteAllMessages_1; it has no placeholders, so nothing is bound
  // before it runs.
  public final SharedSQLiteStatement __preparedStmtOfDeleteAllMessages_1;

  // Shared by the write adapters, every row reader and the date parameters of countMessagesSince
  // and getUnreadMessagesBefore. A Date is stored through dateToTimestamp and read back through
  // fromTimestamp, so every comparison against dateTime uses the same encoding.
  public final DateConverter __dateConverter = new DateConverter();

  // Creates the adapters and shared statements that the write methods reuse. Each anonymous class
  // only supplies its SQL text and, for adapters, how a Message fills the placeholders. The query
  // methods build their own statements per call instead.
  public MessageDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMessage = new EntityInsertionAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        // Ten columns and ten placeholders in one fixed order. The bind method below must fill
        // positions 1 to 10 in exactly this order, so adding or moving a column means changing
        // this list and every bind index together.
        return "INSERT OR REPLACE INTO `Message` (`messageId`,`inConversationUid`,`dateTime`,`body`,`state`,`replyMessageId`,`isIncoming`,`isRead`,`senderUserUid`,`isSms`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        // Position 1 is the message id. The update adapter binds the same value again to find its
        // row, and the delete adapter binds only this value.
        stmt.bindString(1, value.getMessageId());
        stmt.bindLong(2, value.getInConversationUid());
        // A null Date becomes a null Long and is stored as SQL NULL rather than as a number. The
        // readers below detect NULL with isNull and pass null back to fromTimestamp.
        final Long _tmp = __dateConverter.dateToTimestamp(value.getDateTime());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        stmt.bindString(4, value.getBody());
        stmt.bindLong(5, value.getState());
        stmt.bindString(6, value.getReplyMessageId());
        // Booleans are stored as integers: true becomes 1 and false becomes 0. Every reader in
        // this class turns them back with != 0, so any nonzero value stored by other means also
        // reads as true.
        final int _tmp_1 = value.isIncoming() ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
        final int _tmp_2 = value.isRead() ? 1 : 0;
        stmt.bindLong(8, _tmp_2);
        // The sender's uid is stored as a plain long. The details queries use it as the key for
        // looking up the sender User.
        stmt.bindLong(9, value.getSenderUserUid());
        final int _tmp_3 = value.isSms() ? 1 : 0;
        stmt.bindLong(10, _tmp_3);
      }
    };
    this.__insertionAdapterOfMessage_1 = new EntityInsertionAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `Message` (`messageId`,`inConversationUid`,`dateTime`,`body`,`state`,`replyMessageId`,`isIncoming`,`isRead`,`senderUserUid`,`isSms`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        stmt.bindString(1, value.getMessageId());
        stmt.bindLong(2, value.getInConversationUid());
        final Long _tmp = __dateConverter.dateToTimestamp(value.getDateTime());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        stmt.bindString(4, value.getBody());
        stmt.bindLong(5, value.getState());
        stmt.bindString(6, value.getReplyMessageId());
        final int _tmp_1 = value.isIncoming() ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
        final int _tmp_2 = value.isRead() ? 1 : 0;
        stmt.bindLong(8, _tmp_2);
        stmt.bindLong(9, value.getSenderUserUid());
        final int _tmp_3 = value.isSms() ? 1 : 0;
        stmt.bindLong(10, _tmp_3);
      }
    };
    this.__deletionAdapterOfMessage = new EntityDeletionOrUpdateAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        // Matches on messageId alone. When no row has that id the statement removes nothing and
        // handle reports 0 rows, with no exception.
        return "DELETE FROM `Message` WHERE `messageId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        stmt.bindString(1, value.getMessageId());
      }
    };
    this.__updateAdapterOfMessage = new EntityDeletionOrUpdateAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT means a constraint violation makes the statement fail. The exception leaves the
        // caller's transaction before setTransactionSuccessful is reached, so endTransaction rolls
        // back every update in the same batch.
        return "UPDATE OR ABORT `Message` SET `messageId` = ?,`inConversationUid` = ?,`dateTime` = ?,`body` = ?,`state` = ?,`replyMessageId` = ?,`isIncoming` = ?,`isRead` = ?,`senderUserUid` = ?,`isSms` = ? WHERE `messageId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        stmt.bindString(1, value.getMessageId());
        stmt.bindLong(2, value.getInConversationUid());
        final Long _tmp = __dateConverter.dateToTimestamp(value.getDateTime());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        stmt.bindString(4, value.getBody());
        stmt.bindLong(5, value.getState());
        stmt.bindString(6, value.getReplyMessageId());
        final int _tmp_1 = value.isIncoming() ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
        final int _tmp_2 = value.isRead() ? 1 : 0;
        stmt.bindLong(8, _tmp_2);
        stmt.bindLong(9, value.getSenderUserUid());
        final int _tmp_3 = value.isSms() ? 1 : 0;
        stmt.bindLong(10, _tmp_3);
        // Parameter 11 fills the WHERE clause with the id already bound at position 1. An update
        // therefore never changes a row's key, and a Message whose id has no row simply updates
        // nothing.
        stmt.bindString(11, value.getMessageId());
      }
    };
    this.__preparedStmtOfMoveMessagesToConversation = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the new conversation uid (SET) and placeholder 2 the old one (WHERE).
        // moveMessagesToConversation binds them in that order.
        final String _query = "UPDATE Message SET inConversationUid = ? WHERE inConversationUid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteMessageById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes by message id without needing a full Message object; used by deleteMessageById.
        final String _query = "DELETE FROM Message where messageId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteMessagesInConversation = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every message of one conversation; executeUpdateDelete then reports how many
        // rows went.
        final String _query = "DELETE FROM Message WHERE inConversationUid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllMessages = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "Delete from Message";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllMessages_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so running it empties the Message table.
        final String _query = "DELETE FROM Message";
        return _query;
      }
    };
  }

  // Returns no converter classes, because DateConverter is created directly in the field above
  // rather than supplied from outside.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Suspends until the insert has run on Room's executor, then resumes with the row id SQLite
  // reports for the inserted row. With OR REPLACE, a conflicting old row is removed first, so the
  // id returned belongs to the replacement row.
  @Override
  public Object insertMessage(final Message message, final Continuation<? super Long> $completion) {
    // true runs the callable on Room's transaction dispatcher, which the explicit beginTransaction
    // and endTransaction inside rely on.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // If insertAndReturnId throws, setTransactionSuccessful is skipped, and endTransaction in
        // the finally block rolls the insert back instead of committing it.
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfMessage.insertAndReturnId(message);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts the whole list in one transaction and resumes with the list of row ids the adapter
  // returns, one for each message inserted. Conflicting rows are replaced, as in insertMessage.
  @Override
  public Object insertMessages(final List<Message> messages,
      final Continuation<? super List<Long>> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        __db.beginTransaction();
        try {
          // If any message in the list fails, the exception skips setTransactionSuccessful.
          // endTransaction then rolls back, so none of the list is kept, not even the messages
          // inserted before the failure.
          final List<Long> _result = __insertionAdapterOfMessage.insertAndReturnIdsList(messages);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes the row or rows whose messageId equals the given message's id. It resumes with the
  // number of rows deleted, which is 0 when no stored row had that id.
  @Override
  public Object deleteMessage(final Message message, final Continuation<? super Integer> $completion
      ) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the message's id and runs the delete once, returning the affected row
          // count.
          final int _total = __deletionAdapterOfMessage.handle(message);
          __db.setTransactionSuccessful();
          return _total;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Applies every update in one transaction and resumes with Unit. Callers therefore cannot tell
  // how many rows actually changed, including the case where none did.
  @Override
  public Object updateMessages(final List<Message> messages,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handleMultiple runs the update once per message in list order. One failing update
          // aborts the rest and rolls back those already applied.
          __updateAdapterOfMessage.handleMultiple(messages);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Reassigns every message of one conversation to another. For example, moving from 7 to 3 turns
  // each row with inConversationUid 7 into 3, while rows already in 3 stay as they were. If both
  // uids are equal the update rewrites the rows to the same value, so nothing visibly changes.
  @Override
  public Object moveMessagesToConversation(final long fromConversationUid,
      final long toConversationUid, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction opens. The outer finally
        // gives it back with release whether the update commits or throws, so the next caller can
        // reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMoveMessagesToConversation.acquire();
        int _argIndex = 1;
        // Index 1 gets the target uid because the SET placeholder comes before the WHERE
        // placeholder in the SQL.
        _stmt.bindLong(_argIndex, toConversationUid);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, fromConversationUid);
        try {
          __db.beginTransaction();
          try {
            // The number of moved rows is computed by executeUpdateDelete but discarded; the
            // method resumes with Unit.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMoveMessagesToConversation.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes by id without needing a full Message, unlike deleteMessage, and reports nothing back.
  // An id with no row is not an error.
  @Override
  public Object deleteMessageById(final String messageId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Acquire, bind, run in a transaction, then release in the outer finally, the same order
        // as the other shared-statement writes.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMessageById.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, messageId);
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
          __preparedStmtOfDeleteMessageById.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes one conversation's messages and resumes with how many rows were removed, which is 0
  // for an unknown or already empty conversation.
  @Override
  public Object deleteMessagesInConversation(final long conversationUid,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMessagesInConversation.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, conversationUid);
        try {
          __db.beginTransaction();
          try {
            // The count comes straight from executeUpdateDelete and is boxed into the Integer that
            // the coroutine resumes with.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteMessagesInConversation.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns one page of a conversation, newest first, as MessageDetails. With limit 20 and offset
  // 40, SQLite skips the 40 newest rows and returns the next 20, which is the third page. In
  // SQLite a negative limit means no upper bound, so -1 returns every row after the offset.
  @Override
  public Object getConversationMessagesPaged(final long conversationUid, final long limit,
      final long offset, final Continuation<? super List<MessageDetails>> $completion) {
    final String _sql = "SELECT * FROM Message where inConversationUid = ? order by dateTime DESC LIMIT ? OFFSET ?";
    // The statement is bound here, on the caller's thread, but runs only inside the callable. The
    // callable's finally releases it after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, conversationUid);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 3;
    _statement.bindLong(_argIndex, offset);
    // true runs the callable on Room's transaction dispatcher, as required by the beginTransaction
    // it opens.
    return CoroutinesRoom.execute(__db, true, DBUtil.createCancellationSignal(), new
        Callable<List<MessageDetails>>() {
      @Override
      public List<MessageDetails> call() throws Exception {
        // The page query and the five relation fetches run inside one transaction, so the related
        // rows are read from the same database state as the page itself.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            // Column positions are looked up by name once, before either loop. A missing column
            // throws here instead of producing wrong values later.
            final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
            final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
            final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
            final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
            final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
            final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
            final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
            final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
            // One map per relation, keyed by the column value that links the message to the
            // related row. Values start as null and are filled by the fetch helpers, so a key with
            // no related row stays mapped to null.
            final ArrayMap<String, Message> _collectionReplyMessage = new ArrayMap<String, Message>();
            final ArrayMap<String, Attachment> _collectionAttachemnts = new ArrayMap<String, Attachment>();
            final ArrayMap<String, Location> _collectionLocations = new ArrayMap<String, Location>();
            final ArrayMap<String, SystemMessage> _collectionSystemMessage = new ArrayMap<String, SystemMessage>();
            final LongSparseArray<User> _collectionSender = new LongSparseArray<User>();
            // First pass: only records keys. Duplicates collapse, so twenty messages from one
            // sender leave a single key in the sender array and cause one lookup for that user.
            while (_cursor.moveToNext()) {
              {
                // The reply relation is keyed by this row's replyMessageId, not by its own id, so
                // the map collects the ids of the messages being replied to.
                final String _tmpKey = _cursor.getString(_cursorIndexOfReplyMessageId);
                _collectionReplyMessage.put(_tmpKey, null);
              }
              {
                // Attachment, location and system message are each keyed by the message's own id,
                // which the helpers match against each table's inMessageId column.
                final String _tmpKey_1 = _cursor.getString(_cursorIndexOfMessageId);
                _collectionAttachemnts.put(_tmpKey_1, null);
              }
              {
                final String _tmpKey_2 = _cursor.getString(_cursorIndexOfMessageId);
                _collectionLocations.put(_tmpKey_2, null);
              }
              {
                final String _tmpKey_3 = _cursor.getString(_cursorIndexOfMessageId);
                _collectionSystemMessage.put(_tmpKey_3, null);
              }
              {
                // The sender relation uses a long key, so it goes into a LongSparseArray instead
                // of an ArrayMap.
                final long _tmpKey_4 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                _collectionSender.put(_tmpKey_4, null);
              }
            }
            // Rewinds to before the first row. The second while loop calls moveToNext first, so
            // without this it would find the cursor already past the end and build nothing.
            _cursor.moveToPosition(-1);
            // Each helper issues at most one IN query per batch and writes the rows it finds back
            // into its map. All five must finish before the second pass, which only reads the
            // maps.
            __fetchRelationshipmessageAsmessage(_collectionReplyMessage);
            __fetchRelationshipattachmentAsAttachment(_collectionAttachemnts);
            __fetchRelationshiplocationAsLocation(_collectionLocations);
            __fetchRelationshipsystemMessageAsSystemMessage(_collectionSystemMessage);
            __fetchRelationshipuserAsUser(_collectionSender);
            // Sized from the cursor's row count, which equals the number of MessageDetails the
            // second pass adds.
            final List<MessageDetails> _result = new ArrayList<MessageDetails>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final MessageDetails _item;
              final Message _tmpMessage;
              final String _tmpMessageId;
              _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
              final long _tmpInConversationUid;
              _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
              final Date _tmpDateTime;
              final Long _tmp;
              // dateTime may be NULL, as the binding in the adapters allows. The check keeps NULL
              // from being read as a number and gives fromTimestamp null instead.
              if (_cursor.isNull(_cursorIndexOfDateTime)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getLong(_cursorIndexOfDateTime);
              }
              _tmpDateTime = __dateConverter.fromTimestamp(_tmp);
              final String _tmpBody;
              _tmpBody = _cursor.getString(_cursorIndexOfBody);
              final int _tmpState;
              _tmpState = _cursor.getInt(_cursorIndexOfState);
              final String _tmpReplyMessageId;
              _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
              final boolean _tmpIsIncoming;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfIsIncoming);
              _tmpIsIncoming = _tmp_1 != 0;
              final boolean _tmpIsRead;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfIsRead);
              _tmpIsRead = _tmp_2 != 0;
              final long _tmpSenderUserUid;
              _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
              final boolean _tmpIsSms;
              final int _tmp_3;
              _tmp_3 = _cursor.getInt(_cursorIndexOfIsSms);
              _tmpIsSms = _tmp_3 != 0;
              // The ten values go to the Message constructor in the same order as the table's
              // columns.
              _tmpMessage = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
              final Message _tmpReplyMessage;
              final String _tmpKey;
              _tmpKey = _cursor.getString(_cursorIndexOfReplyMessageId);
              // A message that replies to nothing, or whose reply target is not in the table, gets
              // null here because its key was never filled.
              _tmpReplyMessage = _collectionReplyMessage.get(_tmpKey);
              final Attachment _tmpAttachemnts;
              final String _tmpKey_1;
              _tmpKey_1 = _cursor.getString(_cursorIndexOfMessageId);
              // At most one Attachment per message can come back, since the map holds a single
              // value per key.
              _tmpAttachemnts = _collectionAttachemnts.get(_tmpKey_1);
              final Location _tmpLocations;
              final String _tmpKey_2;
              _tmpKey_2 = _cursor.getString(_cursorIndexOfMessageId);
              _tmpLocations = _collectionLocations.get(_tmpKey_2);
              final SystemMessage _tmpSystemMessage;
              final String _tmpKey_3;
              _tmpKey_3 = _cursor.getString(_cursorIndexOfMessageId);
              _tmpSystemMessage = _collectionSystemMessage.get(_tmpKey_3);
              final User _tmpSender;
              final long _tmpKey_4;
              _tmpKey_4 = _cursor.getLong(_cursorIndexOfSenderUserUid);
              // The sender is looked up by the same uid collected in the first pass. A uid with no
              // User row yields null.
              _tmpSender = _collectionSender.get(_tmpKey_4);
              _item = new MessageDetails(_tmpMessage,_tmpReplyMessage,_tmpAttachemnts,_tmpLocations,_tmpSystemMessage,_tmpSender);
              _result.add(_item);
            }
            // Marks the read-only transaction successful so endTransaction commits rather than
            // rolls back; the result list is already complete.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            // The cursor is closed and the pooled query released even if building an item throws,
            // so the RoomSQLiteQuery is returned to the pool.
            _cursor.close();
            _statement.release();
          }
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Blocking variant that runs on the calling thread. It returns the MessageDetails for one
  // message id, or null when no row has it, using the same two-pass relation loading as the list
  // queries.
  @Override
  public MessageDetails getMessageDetails(final String messageId) {
    final String _sql = "SELECT * FROM Message where messageId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, messageId);
    // Throws if the current thread is inside a suspending Room transaction, where a blocking call
    // like this one is not allowed.
    __db.assertNotSuspendingTransaction();
    // The transaction spans the lookup and the five relation fetches, so the details match the
    // message row that was read.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
        final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
        final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
        final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
        final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
        final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
        final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
        final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
        final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
        final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
        final ArrayMap<String, Message> _collectionReplyMessage = new ArrayMap<String, Message>();
        final ArrayMap<String, Attachment> _collectionAttachemnts = new ArrayMap<String, Attachment>();
        final ArrayMap<String, Location> _collectionLocations = new ArrayMap<String, Location>();
        final ArrayMap<String, SystemMessage> _collectionSystemMessage = new ArrayMap<String, SystemMessage>();
        final LongSparseArray<User> _collectionSender = new LongSparseArray<User>();
        // Even for one expected row the keys are collected in a loop, so the same fetch helpers
        // serve both single and list reads.
        while (_cursor.moveToNext()) {
          {
            final String _tmpKey = _cursor.getString(_cursorIndexOfReplyMessageId);
            _collectionReplyMessage.put(_tmpKey, null);
          }
          {
            final String _tmpKey_1 = _cursor.getString(_cursorIndexOfMessageId);
            _collectionAttachemnts.put(_tmpKey_1, null);
          }
          {
            final String _tmpKey_2 = _cursor.getString(_cursorIndexOfMessageId);
            _collectionLocations.put(_tmpKey_2, null);
          }
          {
            final String _tmpKey_3 = _cursor.getString(_cursorIndexOfMessageId);
            _collectionSystemMessage.put(_tmpKey_3, null);
          }
          {
            final long _tmpKey_4 = _cursor.getLong(_cursorIndexOfSenderUserUid);
            _collectionSender.put(_tmpKey_4, null);
          }
        }
        // Rewinds to before the first row so moveToFirst below, and the maps the helpers fill,
        // refer to the same row.
        _cursor.moveToPosition(-1);
        __fetchRelationshipmessageAsmessage(_collectionReplyMessage);
        __fetchRelationshipattachmentAsAttachment(_collectionAttachemnts);
        __fetchRelationshiplocationAsLocation(_collectionLocations);
        __fetchRelationshipsystemMessageAsSystemMessage(_collectionSystemMessage);
        __fetchRelationshipuserAsUser(_collectionSender);
        final MessageDetails _result;
        // Only the first row is read. If the id matched several rows the rest are ignored; if none
        // matched, every map was empty, each helper returned at once, and the result is null.
        if (_cursor.moveToFirst()) {
          final Message _tmpMessage;
          final String _tmpMessageId;
          _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
          final long _tmpInConversationUid;
          _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
          final Date _tmpDateTime;
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfDateTime)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfDateTime);
          }
          _tmpDateTime = __dateConverter.fromTimestamp(_tmp);
          final String _tmpBody;
          _tmpBody = _cursor.getString(_cursorIndexOfBody);
          final int _tmpState;
          _tmpState = _cursor.getInt(_cursorIndexOfState);
          final String _tmpReplyMessageId;
          _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
          final boolean _tmpIsIncoming;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsIncoming);
          _tmpIsIncoming = _tmp_1 != 0;
          final boolean _tmpIsRead;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfIsRead);
          _tmpIsRead = _tmp_2 != 0;
          final long _tmpSenderUserUid;
          _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
          final boolean _tmpIsSms;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfIsSms);
          _tmpIsSms = _tmp_3 != 0;
          _tmpMessage = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
          final Message _tmpReplyMessage;
          final String _tmpKey;
          _tmpKey = _cursor.getString(_cursorIndexOfReplyMessageId);
          // A null result from the reply map means either no reply id or no stored message with
          // that id; the two cases are not told apart.
          _tmpReplyMessage = _collectionReplyMessage.get(_tmpKey);
          final Attachment _tmpAttachemnts;
          final String _tmpKey_1;
          _tmpKey_1 = _cursor.getString(_cursorIndexOfMessageId);
          _tmpAttachemnts = _collectionAttachemnts.get(_tmpKey_1);
          final Location _tmpLocations;
          final String _tmpKey_2;
          _tmpKey_2 = _cursor.getString(_cursorIndexOfMessageId);
          _tmpLocations = _collectionLocations.get(_tmpKey_2);
          final SystemMessage _tmpSystemMessage;
          final String _tmpKey_3;
          _tmpKey_3 = _cursor.getString(_cursorIndexOfMessageId);
          _tmpSystemMessage = _collectionSystemMessage.get(_tmpKey_3);
          final User _tmpSender;
          final long _tmpKey_4;
          _tmpKey_4 = _cursor.getLong(_cursorIndexOfSenderUserUid);
          _tmpSender = _collectionSender.get(_tmpKey_4);
          _result = new MessageDetails(_tmpMessage,_tmpReplyMessage,_tmpAttachemnts,_tmpLocations,_tmpSystemMessage,_tmpSender);
        } else {
          // No matching row: null is returned after the transaction is still marked successful and
          // ended.
          _result = null;
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        // Released here rather than reused, since this blocking method is done with its statement
        // once the cursor is closed.
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Returns every message that has at least one Attachment row, as MessageDetails. The subquery
  // counts attachments per inMessageId, and the LEFT JOIN gives a message without attachments an
  // A.count of NULL. NULL != 0 is not true in SQL, so the WHERE drops those messages, exactly as
  // an inner join would.
  @Override
  public Object getMessagesWithAttachments(
      final Continuation<? super List<MessageDetails>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM Message\n"
            + "        LEFT JOIN (SELECT inMessageId, COUNT(*) as count FROM Attachment GROUP BY inMessageId) A ON A.inMessageId = Message.messageId \n"
            + "        WHERE A.count != 0 \n"
            + "    ";
    // The query has no parameters, so the acquired statement is used with nothing bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false: unlike the other detail reads, this callable opens no transaction, so the main query
    // and the five relation fetches each run as separate reads.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new
        Callable<List<MessageDetails>>() {
      @Override
      public List<MessageDetails> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
        try {
          // SELECT * also returns the subquery's inMessageId and count columns. Only the Message
          // columns are looked up by name, so the extra columns are never read.
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
          final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
          final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
          final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
          final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
          final ArrayMap<String, Message> _collectionReplyMessage = new ArrayMap<String, Message>();
          final ArrayMap<String, Attachment> _collectionAttachemnts = new ArrayMap<String, Attachment>();
          final ArrayMap<String, Location> _collectionLocations = new ArrayMap<String, Location>();
          final ArrayMap<String, SystemMessage> _collectionSystemMessage = new ArrayMap<String, SystemMessage>();
          final LongSparseArray<User> _collectionSender = new LongSparseArray<User>();
          // The same first pass as the conversation queries: for every row with attachments, the
          // reply, attachment, location, system message and sender keys are collected.
          while (_cursor.moveToNext()) {
            {
              final String _tmpKey = _cursor.getString(_cursorIndexOfReplyMessageId);
              _collectionReplyMessage.put(_tmpKey, null);
            }
            {
              final String _tmpKey_1 = _cursor.getString(_cursorIndexOfMessageId);
              _collectionAttachemnts.put(_tmpKey_1, null);
            }
            {
              final String _tmpKey_2 = _cursor.getString(_cursorIndexOfMessageId);
              _collectionLocations.put(_tmpKey_2, null);
            }
            {
              final String _tmpKey_3 = _cursor.getString(_cursorIndexOfMessageId);
              _collectionSystemMessage.put(_tmpKey_3, null);
            }
            {
              final long _tmpKey_4 = _cursor.getLong(_cursorIndexOfSenderUserUid);
              _collectionSender.put(_tmpKey_4, null);
            }
          }
          // Rewinds before the second pass, as in the other detail readers.
          _cursor.moveToPosition(-1);
          __fetchRelationshipmessageAsmessage(_collectionReplyMessage);
          // Every message here has at least one attachment row, so each attachment key finds a
          // value. If a message has several, only one ends up in its MessageDetails.
          __fetchRelationshipattachmentAsAttachment(_collectionAttachemnts);
          __fetchRelationshiplocationAsLocation(_collectionLocations);
          __fetchRelationshipsystemMessageAsSystemMessage(_collectionSystemMessage);
          __fetchRelationshipuserAsUser(_collectionSender);
          // The list has one entry per row of the joined query, and the subquery yields one row
          // per message, so there is one entry per message with attachments.
          final List<MessageDetails> _result = new ArrayList<MessageDetails>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MessageDetails _item;
            final Message _tmpMessage;
            final String _tmpMessageId;
            _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            final long _tmpInConversationUid;
            _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
            final Date _tmpDateTime;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfDateTime)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfDateTime);
            }
            _tmpDateTime = __dateConverter.fromTimestamp(_tmp);
            final String _tmpBody;
            _tmpBody = _cursor.getString(_cursorIndexOfBody);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            final String _tmpReplyMessageId;
            _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
            final boolean _tmpIsIncoming;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsIncoming);
            _tmpIsIncoming = _tmp_1 != 0;
            final boolean _tmpIsRead;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp_2 != 0;
            final long _tmpSenderUserUid;
            _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
            final boolean _tmpIsSms;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsSms);
            _tmpIsSms = _tmp_3 != 0;
            _tmpMessage = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
            final Message _tmpReplyMessage;
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfReplyMessageId);
            _tmpReplyMessage = _collectionReplyMessage.get(_tmpKey);
            final Attachment _tmpAttachemnts;
            final String _tmpKey_1;
            _tmpKey_1 = _cursor.getString(_cursorIndexOfMessageId);
            _tmpAttachemnts = _collectionAttachemnts.get(_tmpKey_1);
            final Location _tmpLocations;
            final String _tmpKey_2;
            _tmpKey_2 = _cursor.getString(_cursorIndexOfMessageId);
            _tmpLocations = _collectionLocations.get(_tmpKey_2);
            final SystemMessage _tmpSystemMessage;
            final String _tmpKey_3;
            _tmpKey_3 = _cursor.getString(_cursorIndexOfMessageId);
            _tmpSystemMessage = _collectionSystemMessage.get(_tmpKey_3);
            final User _tmpSender;
            final long _tmpKey_4;
            _tmpKey_4 = _cursor.getLong(_cursorIndexOfSenderUserUid);
            _tmpSender = _collectionSender.get(_tmpKey_4);
            _item = new MessageDetails(_tmpMessage,_tmpReplyMessage,_tmpAttachemnts,_tmpLocations,_tmpSystemMessage,_tmpSender);
            _result.add(_item);
          }
          // Returned directly: with no transaction there is nothing to mark successful.
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Plain lookup without relations. Resumes with the first Message whose id matches, or null when
  // there is none.
  @Override
  public Object getMessageById(final String messageId,
      final Continuation<? super Message> $completion) {
    final String _sql = "SELECT * FROM Message where messageId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, messageId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false: a single query needs no transaction, so the callable runs on Room's normal query
    // dispatcher.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Message>() {
      @Override
      public Message call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
          final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
          final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
          final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
          final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
          final Message _result;
          // moveToFirst is false on an empty cursor, which sends control to the null branch below.
          if (_cursor.moveToFirst()) {
            final String _tmpMessageId;
            _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            final long _tmpInConversationUid;
            _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
            final Date _tmpDateTime;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfDateTime)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfDateTime);
            }
            _tmpDateTime = __dateConverter.fromTimestamp(_tmp);
            final String _tmpBody;
            _tmpBody = _cursor.getString(_cursorIndexOfBody);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            final String _tmpReplyMessageId;
            _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
            final boolean _tmpIsIncoming;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsIncoming);
            _tmpIsIncoming = _tmp_1 != 0;
            final boolean _tmpIsRead;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp_2 != 0;
            final long _tmpSenderUserUid;
            _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
            final boolean _tmpIsSms;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsSms);
            _tmpIsSms = _tmp_3 != 0;
            _result = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts unread messages whose senderUserUid equals the argument, across all conversations.
  @Override
  public Object getUnreadCountFromSender(final long senderUserUid,
      final Continuation<? super Integer> $completion) {
    final String _sql = "Select count(*) as count from Message where senderUserUid = ? AND isRead = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, senderUserUid);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // count(*) always yields one row, holding 0 when nothing matches. The else branch only
          // covers a cursor that has no rows at all.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // Column 0, because the query selects just the count.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Finds the newest incoming message in a conversation whose targetGroupUid is NULL or 0 and that
  // has no SystemMessage rows. A message whose conversation row is missing also passes the group
  // test, since the LEFT JOIN then gives NULL. S.count is NULL when no SystemMessage row exists,
  // and that is the case kept.
  @Override
  public Object getLatestIndividualIncomingMessage(
      final Continuation<? super Message> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM Message\n"
            + "        LEFT JOIN (SELECT inMessageId, COUNT(*) as count FROM SystemMessage GROUP BY inMessageId) S ON S.inMessageId = Message.messageId \n"
            + "        LEFT JOIN Conversation ON Conversation.uid = Message.inConversationUid\n"
            + "        WHERE (Conversation.targetGroupUid IS NULL OR Conversation.targetGroupUid = 0) AND  (S.count is NULL OR S.count = 0) AND isIncoming = 1\n"
            + "        ORDER BY dateTime DESC LIMIT 1\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Message>() {
      @Override
      public Message call() throws Exception {
        // With ORDER BY dateTime DESC LIMIT 1, at most one row comes back; moveToFirst below
        // either reads it or leads to null.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // SELECT * adds the joined Conversation and subquery columns to the Message ones. Only
          // the ten Message columns are looked up by name.
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
          final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
          final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
          final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
          final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
          final Message _result;
          if (_cursor.moveToFirst()) {
            final String _tmpMessageId;
            _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            final long _tmpInConversationUid;
            _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
            final Date _tmpDateTime;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfDateTime)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfDateTime);
            }
            _tmpDateTime = __dateConverter.fromTimestamp(_tmp);
            final String _tmpBody;
            _tmpBody = _cursor.getString(_cursorIndexOfBody);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            final String _tmpReplyMessageId;
            _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
            final boolean _tmpIsIncoming;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsIncoming);
            _tmpIsIncoming = _tmp_1 != 0;
            final boolean _tmpIsRead;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp_2 != 0;
            final long _tmpSenderUserUid;
            _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
            final boolean _tmpIsSms;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsSms);
            _tmpIsSms = _tmp_3 != 0;
            // Only the Message part of the joined row is turned into an object; the conversation
            // columns served only as filters.
            _result = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Mirrors the individual query with the group test inverted: targetGroupUid must be present and
  // nonzero. Here a message whose conversation row is missing is excluded, because its NULL
  // targetGroupUid fails IS NOT NULL. Resumes with the newest such incoming non-system message, or
  // null.
  @Override
  public Object getLatestGroupIncomingMessage(final Continuation<? super Message> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM Message\n"
            + "        LEFT JOIN (SELECT inMessageId, COUNT(*) as count FROM SystemMessage GROUP BY inMessageId) S ON S.inMessageId = Message.messageId \n"
            + "        LEFT JOIN Conversation ON Conversation.uid = Message.inConversationUid\n"
            + "        WHERE (Conversation.targetGroupUid IS NOT NULL AND Conversation.targetGroupUid != 0) AND (S.count is NULL OR S.count = 0) AND isIncoming = 1\n"
            + "        ORDER BY dateTime DESC LIMIT 1\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Message>() {
      @Override
      public Message call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
          final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
          final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
          final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
          final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
          final Message _result;
          // When several messages share the newest dateTime, which of them comes first is left to
          // SQLite, since the ORDER BY has no tie-breaker.
          if (_cursor.moveToFirst()) {
            final String _tmpMessageId;
            _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            final long _tmpInConversationUid;
            _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
            final Date _tmpDateTime;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfDateTime)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfDateTime);
            }
            _tmpDateTime = __dateConverter.fromTimestamp(_tmp);
            final String _tmpBody;
            _tmpBody = _cursor.getString(_cursorIndexOfBody);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            final String _tmpReplyMessageId;
            _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
            final boolean _tmpIsIncoming;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsIncoming);
            _tmpIsIncoming = _tmp_1 != 0;
            final boolean _tmpIsRead;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp_2 != 0;
            final long _tmpSenderUserUid;
            _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
            final boolean _tmpIsSms;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsSms);
            _tmpIsSms = _tmp_3 != 0;
            _result = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Same as the group query, but limited to groups whose serverName equals the argument. A
  // conversation that points to a missing Group row gets a NULL serverName from the join, which
  // never equals the bound value, so its messages are dropped. The backticks around Group are
  // needed because GROUP is an SQL keyword.
  @Override
  public Object getLatestGroupMessage(final String serverName,
      final Continuation<? super Message> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM Message\n"
            + "        LEFT JOIN (SELECT inMessageId, COUNT(*) as count FROM SystemMessage GROUP BY inMessageId) S ON S.inMessageId = Message.messageId \n"
            + "        LEFT JOIN Conversation ON Conversation.uid = Message.inConversationUid\n"
            + "        LEFT JOIN `Group` G ON G.uid = Conversation.targetGroupUid\n"
            + "        WHERE (Conversation.targetGroupUid IS NOT NULL AND Conversation.targetGroupUid != 0) AND G.serverName = ? AND (S.count is NULL OR S.count = 0) AND isIncoming = 1\n"
            + "        ORDER BY dateTime DESC LIMIT 1\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The serverName comparison uses =, so under SQLite's default BINARY collation the match is
    // exact and case-sensitive.
    _statement.bindString(_argIndex, serverName);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Message>() {
      @Override
      public Message call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
          final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
          final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
          final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
          final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
          final Message _result;
          if (_cursor.moveToFirst()) {
            final String _tmpMessageId;
            _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            final long _tmpInConversationUid;
            _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
            final Date _tmpDateTime;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfDateTime)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfDateTime);
            }
            _tmpDateTime = __dateConverter.fromTimestamp(_tmp);
            final String _tmpBody;
            _tmpBody = _cursor.getString(_cursorIndexOfBody);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            final String _tmpReplyMessageId;
            _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
            final boolean _tmpIsIncoming;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsIncoming);
            _tmpIsIncoming = _tmp_1 != 0;
            final boolean _tmpIsRead;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp_2 != 0;
            final long _tmpSenderUserUid;
            _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
            final boolean _tmpIsSms;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsSms);
            _tmpIsSms = _tmp_3 != 0;
            _result = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // LiveData of a whole conversation, oldest first by ascending dateTime. It is rebuilt whenever
  // any of the five tables its details read from changes, so a new attachment or a sender change
  // also refreshes the list.
  @Override
  public LiveData<List<MessageDetails>> observeConversationMessages(final long conversationUid) {
    final String _sql = "SELECT * FROM Message where inConversationUid = ? order by dateTime";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, conversationUid);
    // The table list must name every table the callable reads, because a table left out would not
    // trigger a refresh when it changes. true tells Room the callable runs inside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"Message","Attachment","Location","SystemMessage","User"}, true, new Callable<List<MessageDetails>>() {
      @Override
      public List<MessageDetails> call() throws Exception {
        // Each refresh repeats the full two-pass read inside its own transaction, so the messages
        // and their relations come from one state.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
            final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
            final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
            final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
            final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
            final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
            final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
            final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
            final ArrayMap<String, Message> _collectionReplyMessage = new ArrayMap<String, Message>();
            final ArrayMap<String, Attachment> _collectionAttachemnts = new ArrayMap<String, Attachment>();
            final ArrayMap<String, Location> _collectionLocations = new ArrayMap<String, Location>();
            final ArrayMap<String, SystemMessage> _collectionSystemMessage = new ArrayMap<String, SystemMessage>();
            final LongSparseArray<User> _collectionSender = new LongSparseArray<User>();
            // First pass over the freshly queried cursor. The maps are new on every run, so
            // nothing from an earlier refresh leaks into this one.
            while (_cursor.moveToNext()) {
              {
                final String _tmpKey = _cursor.getString(_cursorIndexOfReplyMessageId);
                _collectionReplyMessage.put(_tmpKey, null);
              }
              {
                final String _tmpKey_1 = _cursor.getString(_cursorIndexOfMessageId);
                _collectionAttachemnts.put(_tmpKey_1, null);
              }
              {
                final String _tmpKey_2 = _cursor.getString(_cursorIndexOfMessageId);
                _collectionLocations.put(_tmpKey_2, null);
              }
              {
                final String _tmpKey_3 = _cursor.getString(_cursorIndexOfMessageId);
                _collectionSystemMessage.put(_tmpKey_3, null);
              }
              {
                final long _tmpKey_4 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                _collectionSender.put(_tmpKey_4, null);
              }
            }
            // Rewinds so the building loop sees every row again.
            _cursor.moveToPosition(-1);
            __fetchRelationshipmessageAsmessage(_collectionReplyMessage);
            __fetchRelationshipattachmentAsAttachment(_collectionAttachemnts);
            __fetchRelationshiplocationAsLocation(_collectionLocations);
            __fetchRelationshipsystemMessageAsSystemMessage(_collectionSystemMessage);
            __fetchRelationshipuserAsUser(_collectionSender);
            final List<MessageDetails> _result = new ArrayList<MessageDetails>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final MessageDetails _item;
              final Message _tmpMessage;
              final String _tmpMessageId;
              _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
              final long _tmpInConversationUid;
              _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
              final Date _tmpDateTime;
              final Long _tmp;
              if (_cursor.isNull(_cursorIndexOfDateTime)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getLong(_cursorIndexOfDateTime);
              }
              _tmpDateTime = __dateConverter.fromTimestamp(_tmp);
              final String _tmpBody;
              _tmpBody = _cursor.getString(_cursorIndexOfBody);
              final int _tmpState;
              _tmpState = _cursor.getInt(_cursorIndexOfState);
              final String _tmpReplyMessageId;
              _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
              final boolean _tmpIsIncoming;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfIsIncoming);
              _tmpIsIncoming = _tmp_1 != 0;
              final boolean _tmpIsRead;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfIsRead);
              _tmpIsRead = _tmp_2 != 0;
              final long _tmpSenderUserUid;
              _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
              final boolean _tmpIsSms;
              final int _tmp_3;
              _tmp_3 = _cursor.getInt(_cursorIndexOfIsSms);
              _tmpIsSms = _tmp_3 != 0;
              _tmpMessage = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
              final Message _tmpReplyMessage;
              final String _tmpKey;
              _tmpKey = _cursor.getString(_cursorIndexOfReplyMessageId);
              _tmpReplyMessage = _collectionReplyMessage.get(_tmpKey);
              final Attachment _tmpAttachemnts;
              final String _tmpKey_1;
              _tmpKey_1 = _cursor.getString(_cursorIndexOfMessageId);
              _tmpAttachemnts = _collectionAttachemnts.get(_tmpKey_1);
              final Location _tmpLocations;
              final String _tmpKey_2;
              _tmpKey_2 = _cursor.getString(_cursorIndexOfMessageId);
              _tmpLocations = _collectionLocations.get(_tmpKey_2);
              final SystemMessage _tmpSystemMessage;
              final String _tmpKey_3;
              _tmpKey_3 = _cursor.getString(_cursorIndexOfMessageId);
              _tmpSystemMessage = _collectionSystemMessage.get(_tmpKey_3);
              final User _tmpSender;
              final long _tmpKey_4;
              _tmpKey_4 = _cursor.getLong(_cursorIndexOfSenderUserUid);
              _tmpSender = _collectionSender.get(_tmpKey_4);
              _item = new MessageDetails(_tmpMessage,_tmpReplyMessage,_tmpAttachemnts,_tmpLocations,_tmpSystemMessage,_tmpSender);
              _result.add(_item);
            }
            // Commits the read transaction for this refresh only; the next invalidation starts a
            // new one.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            // Only the cursor is closed after each run. The bound statement stays alive because
            // every invalidation runs it again.
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // Releases the bound statement once this callable object is finalized by the garbage
      // collector, after which the LiveData can no longer rerun it.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  // LiveData of the newest limit messages of a conversation, newest first. For example, limit 50
  // on a conversation of 120 messages yields the 50 most recent. It reruns on changes to the same
  // five tables as observeConversationMessages.
  @Override
  public LiveData<List<MessageDetails>> observeRecentMessages(final long conversationUid,
      final long limit) {
    final String _sql = "SELECT * FROM Message where inConversationUid = ? order by dateTime DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, conversationUid);
    _argIndex = 2;
    // The limit is bound as a long in the second placeholder. A negative value means no limit in
    // SQLite, so the whole conversation comes back newest first.
    _statement.bindLong(_argIndex, limit);
    return __db.getInvalidationTracker().createLiveData(new String[] {"Message","Attachment","Location","SystemMessage","User"}, true, new Callable<List<MessageDetails>>() {
      @Override
      public List<MessageDetails> call() throws Exception {
        // Each refresh runs the query and the five relation fetches in one transaction, like
        // observeConversationMessages.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
            final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
            final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
            final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
            final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
            final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
            final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
            final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
            final ArrayMap<String, Message> _collectionReplyMessage = new ArrayMap<String, Message>();
            final ArrayMap<String, Attachment> _collectionAttachemnts = new ArrayMap<String, Attachment>();
            final ArrayMap<String, Location> _collectionLocations = new ArrayMap<String, Location>();
            final ArrayMap<String, SystemMessage> _collectionSystemMessage = new ArrayMap<String, SystemMessage>();
            final LongSparseArray<User> _collectionSender = new LongSparseArray<User>();
            while (_cursor.moveToNext()) {
              {
                final String _tmpKey = _cursor.getString(_cursorIndexOfReplyMessageId);
                _collectionReplyMessage.put(_tmpKey, null);
              }
              {
                final String _tmpKey_1 = _cursor.getString(_cursorIndexOfMessageId);
                _collectionAttachemnts.put(_tmpKey_1, null);
              }
              {
                final String _tmpKey_2 = _cursor.getString(_cursorIndexOfMessageId);
                _collectionLocations.put(_tmpKey_2, null);
              }
              {
                final String _tmpKey_3 = _cursor.getString(_cursorIndexOfMessageId);
                _collectionSystemMessage.put(_tmpKey_3, null);
              }
              {
                final long _tmpKey_4 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                _collectionSender.put(_tmpKey_4, null);
              }
            }
            // Rewinds before the second pass; the relation maps are filled in between.
            _cursor.moveToPosition(-1);
            __fetchRelationshipmessageAsmessage(_collectionReplyMessage);
            __fetchRelationshipattachmentAsAttachment(_collectionAttachemnts);
            __fetchRelationshiplocationAsLocation(_collectionLocations);
            __fetchRelationshipsystemMessageAsSystemMessage(_collectionSystemMessage);
            __fetchRelationshipuserAsUser(_collectionSender);
            // The list follows the cursor order, so its first entry is the newest message.
            final List<MessageDetails> _result = new ArrayList<MessageDetails>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final MessageDetails _item;
              final Message _tmpMessage;
              final String _tmpMessageId;
              _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
              final long _tmpInConversationUid;
              _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
              final Date _tmpDateTime;
              final Long _tmp;
              if (_cursor.isNull(_cursorIndexOfDateTime)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getLong(_cursorIndexOfDateTime);
              }
              _tmpDateTime = __dateConverter.fromTimestamp(_tmp);
              final String _tmpBody;
              _tmpBody = _cursor.getString(_cursorIndexOfBody);
              final int _tmpState;
              _tmpState = _cursor.getInt(_cursorIndexOfState);
              final String _tmpReplyMessageId;
              _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
              final boolean _tmpIsIncoming;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfIsIncoming);
              _tmpIsIncoming = _tmp_1 != 0;
              final boolean _tmpIsRead;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfIsRead);
              _tmpIsRead = _tmp_2 != 0;
              final long _tmpSenderUserUid;
              _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
              final boolean _tmpIsSms;
              final int _tmp_3;
              _tmp_3 = _cursor.getInt(_cursorIndexOfIsSms);
              _tmpIsSms = _tmp_3 != 0;
              _tmpMessage = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
              final Message _tmpReplyMessage;
              final String _tmpKey;
              _tmpKey = _cursor.getString(_cursorIndexOfReplyMessageId);
              _tmpReplyMessage = _collectionReplyMessage.get(_tmpKey);
              final Attachment _tmpAttachemnts;
              final String _tmpKey_1;
              _tmpKey_1 = _cursor.getString(_cursorIndexOfMessageId);
              _tmpAttachemnts = _collectionAttachemnts.get(_tmpKey_1);
              final Location _tmpLocations;
              final String _tmpKey_2;
              _tmpKey_2 = _cursor.getString(_cursorIndexOfMessageId);
              _tmpLocations = _collectionLocations.get(_tmpKey_2);
              final SystemMessage _tmpSystemMessage;
              final String _tmpKey_3;
              _tmpKey_3 = _cursor.getString(_cursorIndexOfMessageId);
              _tmpSystemMessage = _collectionSystemMessage.get(_tmpKey_3);
              final User _tmpSender;
              final long _tmpKey_4;
              _tmpKey_4 = _cursor.getLong(_cursorIndexOfSenderUserUid);
              _tmpSender = _collectionSender.get(_tmpKey_4);
              _item = new MessageDetails(_tmpMessage,_tmpReplyMessage,_tmpAttachemnts,_tmpLocations,_tmpSystemMessage,_tmpSender);
              _result.add(_item);
            }
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            // As in the other LiveData readers, only the cursor is closed per run; the statement
            // is kept for the next rerun.
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // The statement bound with conversationUid and limit is released only when this callable is
      // finalized.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  // LiveData over messages whose body contains searchText, newest first. Each match is wrapped as
  // a ConversationDetails: the matched message becomes lastMessage, paired with its conversation,
  // that conversation's group and target user, and its unread count. A conversation with three
  // matching messages therefore yields three entries.
  @Override
  public LiveData<List<ConversationDetails>> searchConversations(final String searchText) {
    // The pattern ('%' || ? || '%') matches anywhere in the body: 'lo' becomes '%lo%', which
    // matches 'hello'. SQLite's LIKE ignores case for ASCII letters, and a % or _ inside
    // searchText also acts as a wildcard because the text is bound as is. The correlated subquery
    // counts rows where isRead is 0 in the same conversation; when no conversation joins, C.uid is
    // NULL and the count is 0.
    final String _sql = "\n"
            + "        SELECT * , (SELECT count(*) FROM Message WHERE NOT isRead AND inConversationUid = C.uid) \n"
            + "            AS unreadMessageCount  FROM Message AS M\n"
            + "        LEFT JOIN Conversation C ON C.uid = M.inConversationUid \n"
            + "        WHERE M.body LIKE ('%' || ? || '%') ORDER BY M.dateTime DESC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, searchText);
    // Seven tables: besides the five read for the message half, Group and Conversation feed the
    // conversation half, so changes to those also refresh the results.
    return __db.getInvalidationTracker().createLiveData(new String[] {"Group","User","Message","Attachment","Location","SystemMessage","Conversation"}, true, new Callable<List<ConversationDetails>>() {
      @Override
      public List<ConversationDetails> call() throws Exception {
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
            final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
            final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
            final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
            final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
            final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
            final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
            final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
            // uid through archiveDateTime come from the joined Conversation, and
            // unreadMessageCount is the alias given to the subquery.
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfTargetGroupUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetGroupUid");
            final int _cursorIndexOfTargetUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetUserUid");
            final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
            final int _cursorIndexOfIsDeletedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeletedByUser");
            final int _cursorIndexOfDeletionDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deletionDateTime");
            final int _cursorIndexOfIsArchivedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchivedByUser");
            final int _cursorIndexOfArchiveDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "archiveDateTime");
            final int _cursorIndexOfUnreadMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadMessageCount");
            // Group and target user are keyed by the conversation's targetGroupUid and
            // targetUserUid. The other five maps are the same message relations as in the list
            // queries, and the sender map is kept separate from the target-user map even though
            // both hold User.
            final LongSparseArray<Group> _collectionGroup = new LongSparseArray<Group>();
            final LongSparseArray<User> _collectionUser = new LongSparseArray<User>();
            final ArrayMap<String, Message> _collectionReplyMessage = new ArrayMap<String, Message>();
            final ArrayMap<String, Attachment> _collectionAttachment = new ArrayMap<String, Attachment>();
            final ArrayMap<String, Location> _collectionLocations = new ArrayMap<String, Location>();
            final ArrayMap<String, SystemMessage> _collectionSystemMessage = new ArrayMap<String, SystemMessage>();
            final LongSparseArray<User> _collectionSender = new LongSparseArray<User>();
            while (_cursor.moveToNext()) {
              {
                final Long _tmpKey;
                // Unlike the message-only queries, every key is read with a NULL check, and only
                // non-null keys enter a map. The LEFT JOIN leaves the conversation columns NULL
                // when no conversation matches.
                if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                  _tmpKey = null;
                } else {
                  _tmpKey = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                }
                if (_tmpKey != null) {
                  _collectionGroup.put(_tmpKey, null);
                }
              }
              {
                final Long _tmpKey_1;
                if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                  _tmpKey_1 = null;
                } else {
                  _tmpKey_1 = _cursor.getLong(_cursorIndexOfTargetUserUid);
                }
                if (_tmpKey_1 != null) {
                  _collectionUser.put(_tmpKey_1, null);
                }
              }
              {
                // replyMessageId is checked for NULL too, so a message that replies to nothing
                // never adds a key to the reply map.
                final String _tmpKey_2;
                if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                  _tmpKey_2 = null;
                } else {
                  _tmpKey_2 = _cursor.getString(_cursorIndexOfReplyMessageId);
                }
                if (_tmpKey_2 != null) {
                  _collectionReplyMessage.put(_tmpKey_2, null);
                }
              }
              {
                final String _tmpKey_3;
                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                  _tmpKey_3 = null;
                } else {
                  _tmpKey_3 = _cursor.getString(_cursorIndexOfMessageId);
                }
                if (_tmpKey_3 != null) {
                  _collectionAttachment.put(_tmpKey_3, null);
                }
              }
              {
                final String _tmpKey_4;
                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                  _tmpKey_4 = null;
                } else {
                  _tmpKey_4 = _cursor.getString(_cursorIndexOfMessageId);
                }
                if (_tmpKey_4 != null) {
                  _collectionLocations.put(_tmpKey_4, null);
                }
              }
              {
                final String _tmpKey_5;
                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                  _tmpKey_5 = null;
                } else {
                  _tmpKey_5 = _cursor.getString(_cursorIndexOfMessageId);
                }
                if (_tmpKey_5 != null) {
                  _collectionSystemMessage.put(_tmpKey_5, null);
                }
              }
              {
                final Long _tmpKey_6;
                if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                  _tmpKey_6 = null;
                } else {
                  _tmpKey_6 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                }
                if (_tmpKey_6 != null) {
                  _collectionSender.put(_tmpKey_6, null);
                }
              }
            }
            // Rewinds so the building loop starts again at the first matching row.
            _cursor.moveToPosition(-1);
            // Seven fetches fill seven maps. __fetchRelationshipuserAsUser_1 fills the target-user
            // map and __fetchRelationshipuserAsUser fills the sender map; both read the User table
            // the same way.
            __fetchRelationshipgroupAsGroup(_collectionGroup);
            __fetchRelationshipuserAsUser_1(_collectionUser);
            __fetchRelationshipmessageAsmessage(_collectionReplyMessage);
            __fetchRelationshipattachmentAsAttachment(_collectionAttachment);
            __fetchRelationshiplocationAsLocation(_collectionLocations);
            __fetchRelationshipsystemMessageAsSystemMessage(_collectionSystemMessage);
            __fetchRelationshipuserAsUser(_collectionSender);
            // One entry per matching message, in the newest-first order of the query.
            final List<ConversationDetails> _result = new ArrayList<ConversationDetails>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final ConversationDetails _item;
              final Conversation _tmpConversation;
              // The Conversation is null only when all eight of its columns are NULL, which is
              // what a LEFT JOIN with no match produces. If any one of them has a value, a
              // Conversation is built from whatever the cursor returns for the rest.
              if (_cursor.isNull(_cursorIndexOfUid) && _cursor.isNull(_cursorIndexOfTargetGroupUid) && _cursor.isNull(_cursorIndexOfTargetUserUid) && _cursor.isNull(_cursorIndexOfIsGroup) && _cursor.isNull(_cursorIndexOfIsDeletedByUser) && _cursor.isNull(_cursorIndexOfDeletionDateTime) && _cursor.isNull(_cursorIndexOfIsArchivedByUser) && _cursor.isNull(_cursorIndexOfArchiveDateTime)) {
                _tmpConversation = null;
              } else {
                final long _tmpUid;
                _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                final long _tmpTargetGroupUid;
                _tmpTargetGroupUid = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                final long _tmpTargetUserUid;
                _tmpTargetUserUid = _cursor.getLong(_cursorIndexOfTargetUserUid);
                final boolean _tmpIsGroup;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
                _tmpIsGroup = _tmp != 0;
                final boolean _tmpIsDeletedByUser;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeletedByUser);
                _tmpIsDeletedByUser = _tmp_1 != 0;
                final Date _tmpDeletionDateTime;
                final Long _tmp_2;
                if (_cursor.isNull(_cursorIndexOfDeletionDateTime)) {
                  _tmp_2 = null;
                } else {
                  _tmp_2 = _cursor.getLong(_cursorIndexOfDeletionDateTime);
                }
                // Deletion and archive times go through the same converter as message dates, and
                // NULL becomes a null Date.
                _tmpDeletionDateTime = __dateConverter.fromTimestamp(_tmp_2);
                final boolean _tmpIsArchivedByUser;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsArchivedByUser);
                _tmpIsArchivedByUser = _tmp_3 != 0;
                final Date _tmpArchiveDateTime;
                final Long _tmp_4;
                if (_cursor.isNull(_cursorIndexOfArchiveDateTime)) {
                  _tmp_4 = null;
                } else {
                  _tmp_4 = _cursor.getLong(_cursorIndexOfArchiveDateTime);
                }
                _tmpArchiveDateTime = __dateConverter.fromTimestamp(_tmp_4);
                _tmpConversation = new Conversation(_tmpUid,_tmpTargetGroupUid,_tmpTargetUserUid,_tmpIsGroup,_tmpIsDeletedByUser,_tmpDeletionDateTime,_tmpIsArchivedByUser,_tmpArchiveDateTime);
              }
              final Group _tmpGroup;
              final Long _tmpKey_7;
              if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                _tmpKey_7 = null;
              } else {
                _tmpKey_7 = _cursor.getLong(_cursorIndexOfTargetGroupUid);
              }
              // A NULL targetGroupUid gives a null group without touching the map. A present id
              // with no Group row also gives null, through the map lookup.
              if (_tmpKey_7 != null) {
                _tmpGroup = _collectionGroup.get(_tmpKey_7);
              } else {
                _tmpGroup = null;
              }
              final User _tmpUser;
              final Long _tmpKey_8;
              if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                _tmpKey_8 = null;
              } else {
                _tmpKey_8 = _cursor.getLong(_cursorIndexOfTargetUserUid);
              }
              // Same rule for the target user: no uid means no lookup, and an unknown uid means
              // null from the map.
              if (_tmpKey_8 != null) {
                _tmpUser = _collectionUser.get(_tmpKey_8);
              } else {
                _tmpUser = null;
              }
              final MessageDetails _tmpLastMessage;
              // Same all-columns-NULL test as for the Conversation, applied to the ten message
              // columns of the row.
              if (_cursor.isNull(_cursorIndexOfMessageId) && _cursor.isNull(_cursorIndexOfInConversationUid) && _cursor.isNull(_cursorIndexOfDateTime) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfState) && _cursor.isNull(_cursorIndexOfReplyMessageId) && _cursor.isNull(_cursorIndexOfIsIncoming) && _cursor.isNull(_cursorIndexOfIsRead) && _cursor.isNull(_cursorIndexOfSenderUserUid) && _cursor.isNull(_cursorIndexOfIsSms)) {
                _tmpLastMessage = null;
              } else {
                final Message _tmpMessage;
                final String _tmpMessageId;
                _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
                final long _tmpInConversationUid;
                _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
                final Date _tmpDateTime;
                final Long _tmp_5;
                if (_cursor.isNull(_cursorIndexOfDateTime)) {
                  _tmp_5 = null;
                } else {
                  _tmp_5 = _cursor.getLong(_cursorIndexOfDateTime);
                }
                _tmpDateTime = __dateConverter.fromTimestamp(_tmp_5);
                final String _tmpBody;
                _tmpBody = _cursor.getString(_cursorIndexOfBody);
                final int _tmpState;
                _tmpState = _cursor.getInt(_cursorIndexOfState);
                final String _tmpReplyMessageId;
                _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
                final boolean _tmpIsIncoming;
                final int _tmp_6;
                _tmp_6 = _cursor.getInt(_cursorIndexOfIsIncoming);
                _tmpIsIncoming = _tmp_6 != 0;
                final boolean _tmpIsRead;
                final int _tmp_7;
                _tmp_7 = _cursor.getInt(_cursorIndexOfIsRead);
                _tmpIsRead = _tmp_7 != 0;
                final long _tmpSenderUserUid;
                _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
                final boolean _tmpIsSms;
                final int _tmp_8;
                _tmp_8 = _cursor.getInt(_cursorIndexOfIsSms);
                _tmpIsSms = _tmp_8 != 0;
                _tmpMessage = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
                final Message _tmpReplyMessage;
                final String _tmpKey_9;
                if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                  _tmpKey_9 = null;
                } else {
                  _tmpKey_9 = _cursor.getString(_cursorIndexOfReplyMessageId);
                }
                // A NULL reply id skips the map, so lastMessage then carries no reply message.
                if (_tmpKey_9 != null) {
                  _tmpReplyMessage = _collectionReplyMessage.get(_tmpKey_9);
                } else {
                  _tmpReplyMessage = null;
                }
                final Attachment _tmpAttachemnts;
                final String _tmpKey_10;
                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                  _tmpKey_10 = null;
                } else {
                  _tmpKey_10 = _cursor.getString(_cursorIndexOfMessageId);
                }
                if (_tmpKey_10 != null) {
                  _tmpAttachemnts = _collectionAttachment.get(_tmpKey_10);
                } else {
                  _tmpAttachemnts = null;
                }
                final Location _tmpLocations;
                final String _tmpKey_11;
                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                  _tmpKey_11 = null;
                } else {
                  _tmpKey_11 = _cursor.getString(_cursorIndexOfMessageId);
                }
                if (_tmpKey_11 != null) {
                  _tmpLocations = _collectionLocations.get(_tmpKey_11);
                } else {
                  _tmpLocations = null;
                }
                final SystemMessage _tmpSystemMessage;
                final String _tmpKey_12;
                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                  _tmpKey_12 = null;
                } else {
                  _tmpKey_12 = _cursor.getString(_cursorIndexOfMessageId);
                }
                if (_tmpKey_12 != null) {
                  _tmpSystemMessage = _collectionSystemMessage.get(_tmpKey_12);
                } else {
                  _tmpSystemMessage = null;
                }
                final User _tmpSender;
                final Long _tmpKey_13;
                if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                  _tmpKey_13 = null;
                } else {
                  _tmpKey_13 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                }
                if (_tmpKey_13 != null) {
                  _tmpSender = _collectionSender.get(_tmpKey_13);
                } else {
                  _tmpSender = null;
                }
                // lastMessage is the matched message itself with its relations, not necessarily
                // the newest message of the conversation.
                _tmpLastMessage = new MessageDetails(_tmpMessage,_tmpReplyMessage,_tmpAttachemnts,_tmpLocations,_tmpSystemMessage,_tmpSender);
              }
              final int _tmpUnreadMessageCount;
              // The subquery count for this row's conversation; rows matched in the same
              // conversation carry the same count.
              _tmpUnreadMessageCount = _cursor.getInt(_cursorIndexOfUnreadMessageCount);
              _item = new ConversationDetails(_tmpConversation,_tmpGroup,_tmpUser,_tmpLastMessage,_tmpUnreadMessageCount);
              _result.add(_item);
            }
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  // Same search restricted to one conversation through M.inConversationUid. Every entry then
  // shares the same Conversation, group, user and unread count and differs only in the matched
  // message.
  @Override
  public LiveData<List<ConversationDetails>> searchConversationMessages(final String searchText,
      final long conversationUid) {
    final String _sql = "\n"
            + "        SELECT * , (SELECT count(*) FROM Message WHERE NOT isRead AND inConversationUid = C.uid) \n"
            + "            AS unreadMessageCount  FROM Message AS M\n"
            + "        LEFT JOIN Conversation C ON C.uid = M.inConversationUid \n"
            + "        WHERE M.body LIKE ('%' || ? || '%') AND M.inConversationUid = ? ORDER BY M.dateTime DESC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // searchText fills the LIKE placeholder first and conversationUid the second, following their
    // order in the SQL.
    _statement.bindString(_argIndex, searchText);
    _argIndex = 2;
    _statement.bindLong(_argIndex, conversationUid);
    // The same seven tables as searchConversations: any change to them reruns the search for this
    // conversation.
    return __db.getInvalidationTracker().createLiveData(new String[] {"Group","User","Message","Attachment","Location","SystemMessage","Conversation"}, true, new Callable<List<ConversationDetails>>() {
      @Override
      public List<ConversationDetails> call() throws Exception {
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
            final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
            final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
            final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
            final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
            final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
            final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
            final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfTargetGroupUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetGroupUid");
            final int _cursorIndexOfTargetUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetUserUid");
            final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
            final int _cursorIndexOfIsDeletedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeletedByUser");
            final int _cursorIndexOfDeletionDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deletionDateTime");
            final int _cursorIndexOfIsArchivedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchivedByUser");
            final int _cursorIndexOfArchiveDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "archiveDateTime");
            final int _cursorIndexOfUnreadMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadMessageCount");
            final LongSparseArray<Group> _collectionGroup = new LongSparseArray<Group>();
            final LongSparseArray<User> _collectionUser = new LongSparseArray<User>();
            final ArrayMap<String, Message> _collectionReplyMessage = new ArrayMap<String, Message>();
            final ArrayMap<String, Attachment> _collectionAttachment = new ArrayMap<String, Attachment>();
            final ArrayMap<String, Location> _collectionLocations = new ArrayMap<String, Location>();
            final ArrayMap<String, SystemMessage> _collectionSystemMessage = new ArrayMap<String, SystemMessage>();
            final LongSparseArray<User> _collectionSender = new LongSparseArray<User>();
            // Keys are collected with the same NULL checks as in searchConversations. Because
            // every row shares one conversation, the group and target-user maps hold at most one
            // key each.
            while (_cursor.moveToNext()) {
              {
                final Long _tmpKey;
                if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                  _tmpKey = null;
                } else {
                  _tmpKey = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                }
                if (_tmpKey != null) {
                  _collectionGroup.put(_tmpKey, null);
                }
              }
              {
                final Long _tmpKey_1;
                if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                  _tmpKey_1 = null;
                } else {
                  _tmpKey_1 = _cursor.getLong(_cursorIndexOfTargetUserUid);
                }
                if (_tmpKey_1 != null) {
                  _collectionUser.put(_tmpKey_1, null);
                }
              }
              {
                final String _tmpKey_2;
                if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                  _tmpKey_2 = null;
                } else {
                  _tmpKey_2 = _cursor.getString(_cursorIndexOfReplyMessageId);
                }
                if (_tmpKey_2 != null) {
                  _collectionReplyMessage.put(_tmpKey_2, null);
                }
              }
              {
                final String _tmpKey_3;
                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                  _tmpKey_3 = null;
                } else {
                  _tmpKey_3 = _cursor.getString(_cursorIndexOfMessageId);
                }
                if (_tmpKey_3 != null) {
                  _collectionAttachment.put(_tmpKey_3, null);
                }
              }
              {
                final String _tmpKey_4;
                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                  _tmpKey_4 = null;
                } else {
                  _tmpKey_4 = _cursor.getString(_cursorIndexOfMessageId);
                }
                if (_tmpKey_4 != null) {
                  _collectionLocations.put(_tmpKey_4, null);
                }
              }
              {
                final String _tmpKey_5;
                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                  _tmpKey_5 = null;
                } else {
                  _tmpKey_5 = _cursor.getString(_cursorIndexOfMessageId);
                }
                if (_tmpKey_5 != null) {
                  _collectionSystemMessage.put(_tmpKey_5, null);
                }
              }
              {
                final Long _tmpKey_6;
                if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                  _tmpKey_6 = null;
                } else {
                  _tmpKey_6 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                }
                if (_tmpKey_6 != null) {
                  _collectionSender.put(_tmpKey_6, null);
                }
              }
            }
            // Rewinds, then the seven fetches fill the maps before any ConversationDetails is
            // built.
            _cursor.moveToPosition(-1);
            __fetchRelationshipgroupAsGroup(_collectionGroup);
            __fetchRelationshipuserAsUser_1(_collectionUser);
            __fetchRelationshipmessageAsmessage(_collectionReplyMessage);
            __fetchRelationshipattachmentAsAttachment(_collectionAttachment);
            __fetchRelationshiplocationAsLocation(_collectionLocations);
            __fetchRelationshipsystemMessageAsSystemMessage(_collectionSystemMessage);
            __fetchRelationshipuserAsUser(_collectionSender);
            final List<ConversationDetails> _result = new ArrayList<ConversationDetails>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final ConversationDetails _item;
              final Conversation _tmpConversation;
              // Builds the Conversation from the joined columns unless all eight are NULL, which
              // happens when the conversation row is missing.
              if (_cursor.isNull(_cursorIndexOfUid) && _cursor.isNull(_cursorIndexOfTargetGroupUid) && _cursor.isNull(_cursorIndexOfTargetUserUid) && _cursor.isNull(_cursorIndexOfIsGroup) && _cursor.isNull(_cursorIndexOfIsDeletedByUser) && _cursor.isNull(_cursorIndexOfDeletionDateTime) && _cursor.isNull(_cursorIndexOfIsArchivedByUser) && _cursor.isNull(_cursorIndexOfArchiveDateTime)) {
                _tmpConversation = null;
              } else {
                final long _tmpUid;
                _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                final long _tmpTargetGroupUid;
                _tmpTargetGroupUid = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                final long _tmpTargetUserUid;
                _tmpTargetUserUid = _cursor.getLong(_cursorIndexOfTargetUserUid);
                final boolean _tmpIsGroup;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
                _tmpIsGroup = _tmp != 0;
                final boolean _tmpIsDeletedByUser;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeletedByUser);
                _tmpIsDeletedByUser = _tmp_1 != 0;
                final Date _tmpDeletionDateTime;
                final Long _tmp_2;
                if (_cursor.isNull(_cursorIndexOfDeletionDateTime)) {
                  _tmp_2 = null;
                } else {
                  _tmp_2 = _cursor.getLong(_cursorIndexOfDeletionDateTime);
                }
                _tmpDeletionDateTime = __dateConverter.fromTimestamp(_tmp_2);
                final boolean _tmpIsArchivedByUser;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsArchivedByUser);
                _tmpIsArchivedByUser = _tmp_3 != 0;
                final Date _tmpArchiveDateTime;
                final Long _tmp_4;
                if (_cursor.isNull(_cursorIndexOfArchiveDateTime)) {
                  _tmp_4 = null;
                } else {
                  _tmp_4 = _cursor.getLong(_cursorIndexOfArchiveDateTime);
                }
                _tmpArchiveDateTime = __dateConverter.fromTimestamp(_tmp_4);
                _tmpConversation = new Conversation(_tmpUid,_tmpTargetGroupUid,_tmpTargetUserUid,_tmpIsGroup,_tmpIsDeletedByUser,_tmpDeletionDateTime,_tmpIsArchivedByUser,_tmpArchiveDateTime);
              }
              final Group _tmpGroup;
              final Long _tmpKey_7;
              if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                _tmpKey_7 = null;
              } else {
                _tmpKey_7 = _cursor.getLong(_cursorIndexOfTargetGroupUid);
              }
              if (_tmpKey_7 != null) {
                _tmpGroup = _collectionGroup.get(_tmpKey_7);
              } else {
                _tmpGroup = null;
              }
              final User _tmpUser;
              final Long _tmpKey_8;
              if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                _tmpKey_8 = null;
              } else {
                _tmpKey_8 = _cursor.getLong(_cursorIndexOfTargetUserUid);
              }
              if (_tmpKey_8 != null) {
                _tmpUser = _collectionUser.get(_tmpKey_8);
              } else {
                _tmpUser = null;
              }
              final MessageDetails _tmpLastMessage;
              // The message half of the row is turned into a MessageDetails unless all ten of its
              // columns are NULL.
              if (_cursor.isNull(_cursorIndexOfMessageId) && _cursor.isNull(_cursorIndexOfInConversationUid) && _cursor.isNull(_cursorIndexOfDateTime) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfState) && _cursor.isNull(_cursorIndexOfReplyMessageId) && _cursor.isNull(_cursorIndexOfIsIncoming) && _cursor.isNull(_cursorIndexOfIsRead) && _cursor.isNull(_cursorIndexOfSenderUserUid) && _cursor.isNull(_cursorIndexOfIsSms)) {
                _tmpLastMessage = null;
              } else {
                final Message _tmpMessage;
                final String _tmpMessageId;
                _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
                final long _tmpInConversationUid;
                _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
                final Date _tmpDateTime;
                final Long _tmp_5;
                if (_cursor.isNull(_cursorIndexOfDateTime)) {
                  _tmp_5 = null;
                } else {
                  _tmp_5 = _cursor.getLong(_cursorIndexOfDateTime);
                }
                _tmpDateTime = __dateConverter.fromTimestamp(_tmp_5);
                final String _tmpBody;
                _tmpBody = _cursor.getString(_cursorIndexOfBody);
                final int _tmpState;
                _tmpState = _cursor.getInt(_cursorIndexOfState);
                final String _tmpReplyMessageId;
                _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
                final boolean _tmpIsIncoming;
                final int _tmp_6;
                _tmp_6 = _cursor.getInt(_cursorIndexOfIsIncoming);
                _tmpIsIncoming = _tmp_6 != 0;
                final boolean _tmpIsRead;
                final int _tmp_7;
                _tmp_7 = _cursor.getInt(_cursorIndexOfIsRead);
                _tmpIsRead = _tmp_7 != 0;
                final long _tmpSenderUserUid;
                _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
                final boolean _tmpIsSms;
                final int _tmp_8;
                _tmp_8 = _cursor.getInt(_cursorIndexOfIsSms);
                _tmpIsSms = _tmp_8 != 0;
                _tmpMessage = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
                final Message _tmpReplyMessage;
                final String _tmpKey_9;
                if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                  _tmpKey_9 = null;
                } else {
                  _tmpKey_9 = _cursor.getString(_cursorIndexOfReplyMessageId);
                }
                if (_tmpKey_9 != null) {
                  _tmpReplyMessage = _collectionReplyMessage.get(_tmpKey_9);
                } else {
                  _tmpReplyMessage = null;
                }
                final Attachment _tmpAttachemnts;
                final String _tmpKey_10;
                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                  _tmpKey_10 = null;
                } else {
                  _tmpKey_10 = _cursor.getString(_cursorIndexOfMessageId);
                }
                if (_tmpKey_10 != null) {
                  _tmpAttachemnts = _collectionAttachment.get(_tmpKey_10);
                } else {
                  _tmpAttachemnts = null;
                }
                final Location _tmpLocations;
                final String _tmpKey_11;
                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                  _tmpKey_11 = null;
                } else {
                  _tmpKey_11 = _cursor.getString(_cursorIndexOfMessageId);
                }
                if (_tmpKey_11 != null) {
                  _tmpLocations = _collectionLocations.get(_tmpKey_11);
                } else {
                  _tmpLocations = null;
                }
                final SystemMessage _tmpSystemMessage;
                final String _tmpKey_12;
                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                  _tmpKey_12 = null;
                } else {
                  _tmpKey_12 = _cursor.getString(_cursorIndexOfMessageId);
                }
                if (_tmpKey_12 != null) {
                  _tmpSystemMessage = _collectionSystemMessage.get(_tmpKey_12);
                } else {
                  _tmpSystemMessage = null;
                }
                final User _tmpSender;
                final Long _tmpKey_13;
                if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                  _tmpKey_13 = null;
                } else {
                  _tmpKey_13 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                }
                if (_tmpKey_13 != null) {
                  _tmpSender = _collectionSender.get(_tmpKey_13);
                } else {
                  _tmpSender = null;
                }
                _tmpLastMessage = new MessageDetails(_tmpMessage,_tmpReplyMessage,_tmpAttachemnts,_tmpLocations,_tmpSystemMessage,_tmpSender);
              }
              final int _tmpUnreadMessageCount;
              // Identical for every entry, since all rows belong to the same conversation.
              _tmpUnreadMessageCount = _cursor.getInt(_cursorIndexOfUnreadMessageCount);
              _item = new ConversationDetails(_tmpConversation,_tmpGroup,_tmpUser,_tmpLastMessage,_tmpUnreadMessageCount);
              _result.add(_item);
            }
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // Releases the statement bound with searchText and conversationUid once the callable is
      // finalized.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  // Number of rows in Message across every conversation; 0 for an empty table.
  @Override
  public Object getMessageCount(final Continuation<? super Integer> $completion) {
    final String _sql = "select count(*) from Message";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // count(*) returns one row even for an empty table, so the 0 in the else branch is only
          // a fallback.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // EXISTS yields 1 or 0 in a single row, which becomes true or false. This avoids reading the
  // message itself when only its presence matters.
  @Override
  public Object existsMessage(final String messageId, final Continuation<? super Boolean> $completion
      ) {
    final String _sql = "SELECT EXISTS(SELECT * FROM Message where messageId = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, messageId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            // Nonzero means found; an empty cursor, handled below, is treated as not found.
            _result = _tmp != 0;
          } else {
            _result = false;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Empties the Message table in one transaction, through the shared statement prepared in the
  // constructor.
  @Override
  public Object deleteAllMessages_1(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllMessages_1.acquire();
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
          // Released in the outer finally, so the shared statement returns to its holder even when
          // the delete throws.
          __preparedStmtOfDeleteAllMessages_1.release(_stmt);
        }
      }
    }, $completion);
  }

  // Counts a conversation's messages dated at or after since; the >= makes the bound inclusive.
  // since goes through the same DateConverter used when storing dateTime, so both sides of the
  // comparison share one encoding. If the converter yields null, NULL is bound, the comparison is
  // never true, and the count is 0.
  @Override
  public Object countMessagesSince(final long conversationUid, final Date since,
      final Continuation<? super Long> $completion) {
    final String _sql = "SELECT COUNT(*) FROM Message WHERE inConversationUid = ? AND dateTime >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, conversationUid);
    _argIndex = 2;
    // Converted on the caller's thread, before the callable runs, so the bound value is fixed when
    // the call is made.
    final Long _tmp = __dateConverter.dateToTimestamp(since);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, true, _cancellationSignal, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // The single count query runs inside a transaction started on the transaction dispatcher
        // selected by true above.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
          try {
            final Long _result;
            if (_cursor.moveToFirst()) {
              final long _tmp_1;
              // Read with getLong because the method resumes with a Long count.
              _tmp_1 = _cursor.getLong(0);
              _result = _tmp_1;
            } else {
              _result = 0L;
            }
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
            _statement.release();
          }
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns outgoing messages (isIncoming 0) of one conversation whose state is 1 or 2 and whose
  // dateTime is at or before maxDateTime; other state values, such as 3, are left out. maxDateTime
  // is bound as a raw long, so the caller must pass it in the units DateConverter stores. Rows
  // with a NULL dateTime never pass the <= test.
  @Override
  public Object getPendingOutgoingMessages(final long conversationUid, final long maxDateTime,
      final Continuation<? super List<Message>> $completion) {
    final String _sql = "SELECT * FROM Message where inConversationUid = ? and dateTime <= ? and (state == 1 or state == 2) and isIncoming = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, conversationUid);
    _argIndex = 2;
    _statement.bindLong(_argIndex, maxDateTime);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Message>>() {
      @Override
      public List<Message> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
          final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
          final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
          final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
          final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
          // No relations are loaded, so each row maps straight to a Message in a single pass.
          final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Message _item;
            final String _tmpMessageId;
            _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            final long _tmpInConversationUid;
            _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
            final Date _tmpDateTime;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfDateTime)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfDateTime);
            }
            _tmpDateTime = __dateConverter.fromTimestamp(_tmp);
            final String _tmpBody;
            _tmpBody = _cursor.getString(_cursorIndexOfBody);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            final String _tmpReplyMessageId;
            _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
            final boolean _tmpIsIncoming;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsIncoming);
            _tmpIsIncoming = _tmp_1 != 0;
            final boolean _tmpIsRead;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp_2 != 0;
            final long _tmpSenderUserUid;
            _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
            final boolean _tmpIsSms;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsSms);
            _tmpIsSms = _tmp_3 != 0;
            _item = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
            _result.add(_item);
          }
          // The list keeps SQLite's row order, since the query has no ORDER BY.
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns unread messages (isRead 0) of one conversation dated at or before the given Date; the
  // bound is inclusive, so a message dated exactly at before is included. As in
  // countMessagesSince, a null conversion binds NULL and the list comes back empty.
  @Override
  public Object getUnreadMessagesBefore(final long conversationUid, final Date before,
      final Continuation<? super List<Message>> $completion) {
    final String _sql = "SELECT * FROM Message where inConversationUid = ? and isRead = 0 and dateTime <= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, conversationUid);
    _argIndex = 2;
    // before is converted with the same converter that wrote dateTime, so both sides of the
    // comparison share one encoding.
    final Long _tmp = __dateConverter.dateToTimestamp(before);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Message>>() {
      @Override
      public List<Message> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
          final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
          final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
          final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
          final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
          // Sized from the row count; one Message is added per row, with no relations.
          final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Message _item;
            final String _tmpMessageId;
            _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            final long _tmpInConversationUid;
            _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
            final Date _tmpDateTime;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfDateTime)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfDateTime);
            }
            _tmpDateTime = __dateConverter.fromTimestamp(_tmp_1);
            final String _tmpBody;
            _tmpBody = _cursor.getString(_cursorIndexOfBody);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            final String _tmpReplyMessageId;
            _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
            final boolean _tmpIsIncoming;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsIncoming);
            _tmpIsIncoming = _tmp_2 != 0;
            final boolean _tmpIsRead;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp_3 != 0;
            final long _tmpSenderUserUid;
            _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
            final boolean _tmpIsSms;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsSms);
            _tmpIsSms = _tmp_4 != 0;
            _item = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // LiveData of the unread total across all conversations, recomputed whenever Message changes.
  // Only Message is listed because no other table is read.
  @Override
  public LiveData<Integer> observeUnreadCount() {
    final String _sql = "Select count(*) as count from Message where isRead = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false: this callable opens no transaction of its own.
    return __db.getInvalidationTracker().createLiveData(new String[] {"Message"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // The value is a nullable Integer. It is null only for a cursor without rows or a NULL
          // count, neither of which count(*) produces.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The parameterless statement is kept for reruns and released once the callable is
      // finalized.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  // Fills a map from message id to Message for the reply relation. The keys are the replyMessageId
  // values gathered in a first pass, matched here against Message.messageId; keys without a row
  // keep their null value.
  public final void __fetchRelationshipmessageAsmessage(final ArrayMap<String, Message> _map) {
    // Nothing to look up. Returning early also avoids building an IN list with no placeholders.
    if (_map.isEmpty()) {
      return;
    }
    // Large key sets are fetched recursively in smaller batches
    if (_map.size() > 999) {
      // SQLite's default limit on bound parameters per statement is 999, so larger key sets are
      // split, and this same method is called on each smaller map.
      RelationUtil.recursiveFetchArrayMap(_map, false, (map) -> {
        __fetchRelationshipmessageAsmessage(map);
        return Unit.INSTANCE;
      });
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `messageId`,`inConversationUid`,`dateTime`,`body`,`state`,`replyMessageId`,`isIncoming`,`isRead`,`senderUserUid`,`isSms` FROM `Message` WHERE `messageId` IN (");
    final int _inputSize = _map.size();
    // appendPlaceholders writes one ? per key, separated by commas; three keys give IN (?,?,?).
    // The argument count below therefore equals the number of placeholders.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound from index 1 in the map's iteration order. Order does not matter for IN, only
    // that every placeholder is filled.
    for (String _item : _map.keySet()) {
      _stmt.bindString(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // The key column is found by name. If it is absent the method returns, leaving every value
      // null.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "messageId");
      if (_itemKeyIndex == -1) {
        return;
      }
      // The fixed positions follow the SELECT list above: column 0 is messageId and so on through
      // 9 for isSms.
      final int _cursorIndexOfMessageId = 0;
      final int _cursorIndexOfInConversationUid = 1;
      final int _cursorIndexOfDateTime = 2;
      final int _cursorIndexOfBody = 3;
      final int _cursorIndexOfState = 4;
      final int _cursorIndexOfReplyMessageId = 5;
      final int _cursorIndexOfIsIncoming = 6;
      final int _cursorIndexOfIsRead = 7;
      final int _cursorIndexOfSenderUserUid = 8;
      final int _cursorIndexOfIsSms = 9;
      while (_cursor.moveToNext()) {
        final String _tmpKey;
        _tmpKey = _cursor.getString(_itemKeyIndex);
        // Only keys that were asked for are written. put replaces the null placeholder with the
        // Message built from the row.
        if (_map.containsKey(_tmpKey)) {
          final Message _item_1;
          final String _tmpMessageId;
          _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
          final long _tmpInConversationUid;
          _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
          final Date _tmpDateTime;
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfDateTime)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfDateTime);
          }
          _tmpDateTime = __dateConverter.fromTimestamp(_tmp);
          final String _tmpBody;
          _tmpBody = _cursor.getString(_cursorIndexOfBody);
          final int _tmpState;
          _tmpState = _cursor.getInt(_cursorIndexOfState);
          final String _tmpReplyMessageId;
          _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
          final boolean _tmpIsIncoming;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsIncoming);
          _tmpIsIncoming = _tmp_1 != 0;
          final boolean _tmpIsRead;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfIsRead);
          _tmpIsRead = _tmp_2 != 0;
          final long _tmpSenderUserUid;
          _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
          final boolean _tmpIsSms;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfIsSms);
          _tmpIsSms = _tmp_3 != 0;
          _item_1 = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
          _map.put(_tmpKey, _item_1);
        }
      }
    } finally {
      // Only the cursor is closed here.
      _cursor.close();
    }
  }

  // Fills a map from message id to Attachment by selecting Attachment rows whose inMessageId is
  // among the keys. When a message has several attachments, each put overwrites the previous one,
  // so only the last row the cursor returns for that id remains; messages without attachments keep
  // null.
  public final void __fetchRelationshipattachmentAsAttachment(
      final ArrayMap<String, Attachment> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Large key sets are fetched recursively in smaller batches
    if (_map.size() > 999) {
      // Oversized key sets go through recursiveFetchArrayMap, which calls this method again on
      // smaller maps.
      RelationUtil.recursiveFetchArrayMap(_map, false, (map) -> {
        __fetchRelationshipattachmentAsAttachment(map);
        return Unit.INSTANCE;
      });
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `inMessageId`,`id`,`size`,`name`,`fileType`,`attachmentType` FROM `Attachment` WHERE `inMessageId` IN (");
    final int _inputSize = _map.size();
    // One placeholder per message id, matching the argument count used when acquiring the query.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : _map.keySet()) {
      _stmt.bindString(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "inMessageId");
      if (_itemKeyIndex == -1) {
        return;
      }
      // Column order follows the SELECT: 0 inMessageId, 1 id, 2 size, 3 name, 4 fileType, 5
      // attachmentType.
      final int _cursorIndexOfInMessageId = 0;
      final int _cursorIndexOfId = 1;
      final int _cursorIndexOfSize = 2;
      final int _cursorIndexOfName = 3;
      final int _cursorIndexOfFileType = 4;
      final int _cursorIndexOfAttachmentType = 5;
      while (_cursor.moveToNext()) {
        final String _tmpKey;
        _tmpKey = _cursor.getString(_itemKeyIndex);
        // Rows for ids that were not requested are skipped; for requested ids, later rows
        // overwrite earlier ones.
        if (_map.containsKey(_tmpKey)) {
          final Attachment _item_1;
          final String _tmpInMessageId;
          _tmpInMessageId = _cursor.getString(_cursorIndexOfInMessageId);
          final String _tmpId;
          _tmpId = _cursor.getString(_cursorIndexOfId);
          final long _tmpSize;
          _tmpSize = _cursor.getLong(_cursorIndexOfSize);
          final String _tmpName;
          _tmpName = _cursor.getString(_cursorIndexOfName);
          final String _tmpFileType;
          _tmpFileType = _cursor.getString(_cursorIndexOfFileType);
          final int _tmpAttachmentType;
          _tmpAttachmentType = _cursor.getInt(_cursorIndexOfAttachmentType);
          _item_1 = new Attachment(_tmpInMessageId,_tmpId,_tmpSize,_tmpName,_tmpFileType,_tmpAttachmentType);
          _map.put(_tmpKey, _item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Fills a map from message id to Location, read from Location rows by inMessageId. There is one
  // Location per message id, and if several rows share an id the last one read wins.
  public final void __fetchRelationshiplocationAsLocation(
      final ArrayMap<String, Location> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Large key sets are fetched recursively in smaller batches
    if (_map.size() > 999) {
      RelationUtil.recursiveFetchArrayMap(_map, false, (map) -> {
        __fetchRelationshiplocationAsLocation(map);
        return Unit.INSTANCE;
      });
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Four columns are selected, and the fixed indexes below assume exactly this order.
    _stringBuilder.append("SELECT `inMessageId`,`isLive`,`latitude`,`longitude` FROM `Location` WHERE `inMessageId` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : _map.keySet()) {
      _stmt.bindString(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "inMessageId");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfInMessageId = 0;
      final int _cursorIndexOfIsLive = 1;
      final int _cursorIndexOfLatitude = 2;
      final int _cursorIndexOfLongitude = 3;
      while (_cursor.moveToNext()) {
        final String _tmpKey;
        _tmpKey = _cursor.getString(_itemKeyIndex);
        if (_map.containsKey(_tmpKey)) {
          final Location _item_1;
          final String _tmpInMessageId;
          _tmpInMessageId = _cursor.getString(_cursorIndexOfInMessageId);
          final String _tmpIsLive;
          // isLive, latitude and longitude are all read as text and passed to Location unchanged;
          // no numeric parsing happens here.
          _tmpIsLive = _cursor.getString(_cursorIndexOfIsLive);
          final String _tmpLatitude;
          _tmpLatitude = _cursor.getString(_cursorIndexOfLatitude);
          final String _tmpLongitude;
          _tmpLongitude = _cursor.getString(_cursorIndexOfLongitude);
          _item_1 = new Location(_tmpInMessageId,_tmpIsLive,_tmpLatitude,_tmpLongitude);
          _map.put(_tmpKey, _item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Fills a map from message id to SystemMessage, selecting SystemMessage rows by inMessageId.
  // Messages with no such row keep null.
  public final void __fetchRelationshipsystemMessageAsSystemMessage(
      final ArrayMap<String, SystemMessage> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Large key sets are fetched recursively in smaller batches
    if (_map.size() > 999) {
      RelationUtil.recursiveFetchArrayMap(_map, false, (map) -> {
        __fetchRelationshipsystemMessageAsSystemMessage(map);
        return Unit.INSTANCE;
      });
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Six columns in a fixed order, matching the indexes 0 to 5 used below.
    _stringBuilder.append("SELECT `inMessageId`,`userInvolvedUid`,`type`,`usersInvolvedUid`,`oldDisplay`,`details` FROM `SystemMessage` WHERE `inMessageId` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : _map.keySet()) {
      _stmt.bindString(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "inMessageId");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfInMessageId = 0;
      final int _cursorIndexOfUserInvolvedUid = 1;
      final int _cursorIndexOfType = 2;
      final int _cursorIndexOfUsersInvolvedUid = 3;
      final int _cursorIndexOfOldDisplay = 4;
      final int _cursorIndexOfDetails = 5;
      while (_cursor.moveToNext()) {
        final String _tmpKey;
        _tmpKey = _cursor.getString(_itemKeyIndex);
        if (_map.containsKey(_tmpKey)) {
          final SystemMessage _item_1;
          final String _tmpInMessageId;
          _tmpInMessageId = _cursor.getString(_cursorIndexOfInMessageId);
          final long _tmpUserInvolvedUid;
          // userInvolvedUid is read as a single long while usersInvolvedUid is read as text; both
          // are copied to the SystemMessage as read.
          _tmpUserInvolvedUid = _cursor.getLong(_cursorIndexOfUserInvolvedUid);
          final int _tmpType;
          _tmpType = _cursor.getInt(_cursorIndexOfType);
          final String _tmpUsersInvolvedUid;
          _tmpUsersInvolvedUid = _cursor.getString(_cursorIndexOfUsersInvolvedUid);
          final String _tmpOldDisplay;
          _tmpOldDisplay = _cursor.getString(_cursorIndexOfOldDisplay);
          final String _tmpDetails;
          _tmpDetails = _cursor.getString(_cursorIndexOfDetails);
          _item_1 = new SystemMessage(_tmpInMessageId,_tmpUserInvolvedUid,_tmpType,_tmpUsersInvolvedUid,_tmpOldDisplay,_tmpDetails);
          _map.put(_tmpKey, _item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Fills a LongSparseArray from user uid to User for message senders. Keys are longs, so they are
  // bound with bindLong.
  public final void __fetchRelationshipuserAsUser(
      final LongSparseArray<User> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Large key sets are fetched recursively in smaller batches
    if (_map.size() > 999) {
      // Splits oversized uid sets with recursiveFetchLongSparseArray, which calls this method on
      // each smaller array.
      RelationUtil.recursiveFetchLongSparseArray(_map, false, (map) -> {
        __fetchRelationshipuserAsUser(map);
        return Unit.INSTANCE;
      });
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `uid`,`id`,`serverName`,`firstName`,`lastName`,`externalIdentifier` FROM `User` WHERE `uid` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // keyAt walks the sparse array's keys by index, in ascending key order, binding each to the
    // next placeholder.
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // A missing uid column leaves every sender null instead of throwing.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "uid");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfUid = 0;
      final int _cursorIndexOfId = 1;
      final int _cursorIndexOfServerName = 2;
      final int _cursorIndexOfFirstName = 3;
      final int _cursorIndexOfLastName = 4;
      final int _cursorIndexOfExternalIdentifier = 5;
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        // Rows for uids outside the requested set are skipped; a requested uid gets its User.
        if (_map.containsKey(_tmpKey)) {
          final User _item_1;
          final long _tmpUid;
          _tmpUid = _cursor.getLong(_cursorIndexOfUid);
          final String _tmpId;
          _tmpId = _cursor.getString(_cursorIndexOfId);
          final String _tmpServerName;
          _tmpServerName = _cursor.getString(_cursorIndexOfServerName);
          final String _tmpFirstName;
          _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
          final String _tmpLastName;
          _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
          final String _tmpExternalIdentifier;
          _tmpExternalIdentifier = _cursor.getString(_cursorIndexOfExternalIdentifier);
          _item_1 = new User(_tmpUid,_tmpId,_tmpServerName,_tmpFirstName,_tmpLastName,_tmpExternalIdentifier);
          _map.put(_tmpKey, _item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Same query and mapping as __fetchRelationshipuserAsUser, used by the search queries to fill
  // the conversation's target-user map. That map is filled independently of the sender map.
  public final void __fetchRelationshipuserAsUser_1(
      final LongSparseArray<User> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Large key sets are fetched recursively in smaller batches
    if (_map.size() > 999) {
      // Oversized uid sets are split and passed back to this same method, not to the sender
      // variant.
      RelationUtil.recursiveFetchLongSparseArray(_map, false, (map) -> {
        __fetchRelationshipuserAsUser_1(map);
        return Unit.INSTANCE;
      });
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `uid`,`id`,`serverName`,`firstName`,`lastName`,`externalIdentifier` FROM `User` WHERE `uid` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // As in the sender helper, an absent uid column ends the fetch with every target user left
      // null.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "uid");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfUid = 0;
      final int _cursorIndexOfId = 1;
      final int _cursorIndexOfServerName = 2;
      final int _cursorIndexOfFirstName = 3;
      final int _cursorIndexOfLastName = 4;
      final int _cursorIndexOfExternalIdentifier = 5;
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        if (_map.containsKey(_tmpKey)) {
          final User _item_1;
          final long _tmpUid;
          _tmpUid = _cursor.getLong(_cursorIndexOfUid);
          final String _tmpId;
          _tmpId = _cursor.getString(_cursorIndexOfId);
          final String _tmpServerName;
          _tmpServerName = _cursor.getString(_cursorIndexOfServerName);
          final String _tmpFirstName;
          _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
          final String _tmpLastName;
          _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
          final String _tmpExternalIdentifier;
          _tmpExternalIdentifier = _cursor.getString(_cursorIndexOfExternalIdentifier);
          _item_1 = new User(_tmpUid,_tmpId,_tmpServerName,_tmpFirstName,_tmpLastName,_tmpExternalIdentifier);
          _map.put(_tmpKey, _item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Fills a LongSparseArray from group uid to Group for the search queries, reading the Group
  // table by uid.
  public final void __fetchRelationshipgroupAsGroup(
      final LongSparseArray<Group> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Large key sets are fetched recursively in smaller batches
    if (_map.size() > 999) {
      // Oversized group uid sets are split and each part is fetched by this method again.
      RelationUtil.recursiveFetchLongSparseArray(_map, false, (map) -> {
        __fetchRelationshipgroupAsGroup(map);
        return Unit.INSTANCE;
      });
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The table name is in backticks because GROUP is an SQL keyword.
    _stringBuilder.append("SELECT `uid`,`id`,`name`,`serverName`,`isExternalPartyGroupChat`,`type` FROM `Group` WHERE `uid` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "uid");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfUid = 0;
      final int _cursorIndexOfId = 1;
      final int _cursorIndexOfName = 2;
      final int _cursorIndexOfServerName = 3;
      final int _cursorIndexOfIsExternalPartyGroupChat = 4;
      final int _cursorIndexOfType = 5;
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        if (_map.containsKey(_tmpKey)) {
          final Group _item_1;
          final long _tmpUid;
          _tmpUid = _cursor.getLong(_cursorIndexOfUid);
          final String _tmpId;
          _tmpId = _cursor.getString(_cursorIndexOfId);
          final String _tmpName;
          _tmpName = _cursor.getString(_cursorIndexOfName);
          final String _tmpServerName;
          _tmpServerName = _cursor.getString(_cursorIndexOfServerName);
          final boolean _tmpIsExternalPartyGroupChat;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfIsExternalPartyGroupChat);
          // isExternalPartyGroupChat is stored as an integer and reads as true for any nonzero
          // value.
          _tmpIsExternalPartyGroupChat = _tmp != 0;
          final int _tmpType;
          _tmpType = _cursor.getInt(_cursorIndexOfType);
          _item_1 = new Group(_tmpUid,_tmpId,_tmpName,_tmpServerName,_tmpIsExternalPartyGroupChat,_tmpType);
          // put replaces the null placeholder for this uid. Uids with no Group row stay null, and
          // the search readers pass that on as a null group.
          _map.put(_tmpKey, _item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
