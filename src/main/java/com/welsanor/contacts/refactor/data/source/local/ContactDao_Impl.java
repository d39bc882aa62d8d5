/*
 * Carries out ContactDao on a RoomDatabase by hand. Writes go through three statement adapters and
 * one shared DELETE statement, all made once in the constructor, and each write runs in its own
 * transaction. Reads acquire a pooled RoomSQLiteQuery, bind the arguments and turn each cursor row
 * into a Contact with one converter. Null text fields are written as empty text, except lookupKey,
 * which keeps its null. The column list, the placeholder count and the bind indexes must stay in
 * step across insert, update and the converter.
 */
package com.welsanor.contacts.refactor.data.source.local;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.Contact;

/**
 * ContactDao over Room, in the form Room's code generator gives its DAOs (the generator is not
 * run in this build).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ContactDao_Impl extends ContactDao {
    // Every call goes through this database, which provides its transactions, pooled statements
    // and cursors.
    private final RoomDatabase __db;
    // Writes all 52 columns with INSERT OR REPLACE; used by both insert and insertAll.
    private final EntityInsertionAdapter<Contact> __insertionAdapterOfContact;
    // Deletes by contactId alone; no other field of the contact is read.
    private final EntityDeletionOrUpdateAdapter<Contact> __deletionAdapterOfContact;
    // Rewrites every column of the row whose contactId matches, contactId included.
    private final EntityDeletionOrUpdateAdapter<Contact> __updateAdapterOfContact;
    // Compiled once and reused by every deleteAll call; acquire and release hand it out and take
    // it back.
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public ContactDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // For insertAll, the same compiled statement is bound and run once for each contact in the
        // list.
        this.__insertionAdapterOfContact = new EntityInsertionAdapter<Contact>(__db) {
            @Override
            public String createQuery() {
                // 52 columns and 52 placeholders: bind below must set indexes 1 to 52 in this
                // column order, and the converter reads the same names.
                return "INSERT OR REPLACE INTO `contacts` (`contactId`,`imUser`,`firstName`,`lastName`,`middleName`,`nickname`,`firstNamePronunciation`,`lastNamePronunciation`,`otherName`,`nameTitle`,`phoneNumber`,`mobileNumber`,`otherNumber`,`smsNumber`,`fax`,`extension`,`email`,`company`,`jobTitle`,`department`,`location`,`address`,`city`,`country`,`postalCode`,`note`,`website`,`birthday`,`anniversary`,`social`,`addressHistory`,`studentId`,`role`,`photoUrl`,`groupId`,`recordType`,`recordOwner`,`recordOwnerId`,`isFavorite`,`profileId`,`source`,`lookupKey`,`uChatName`,`uChatFirstName`,`uChatLastName`,`employeeType`,`faculty`,`styPgm`,`styYear`,`styLevel`,`sortKey`,`sortName`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Contact value) {
                // bindString refuses null, so every text field passes through text() and a missing
                // value becomes empty text.
                stmt.bindString(1, text(value.getContactId()));
                stmt.bindString(2, text(value.getImUser()));
                stmt.bindString(3, text(value.getFirstName()));
                stmt.bindString(4, text(value.getLastName()));
                stmt.bindString(5, text(value.getMiddleName()));
                stmt.bindString(6, text(value.getNickname()));
                stmt.bindString(7, text(value.getFirstNamePronunciation()));
                stmt.bindString(8, text(value.getLastNamePronunciation()));
                stmt.bindString(9, text(value.getOtherName()));
                stmt.bindString(10, text(value.getNameTitle()));
                stmt.bindString(11, text(value.getPhoneNumber()));
                stmt.bindString(12, text(value.getMobileNumber()));
                stmt.bindString(13, text(value.getOtherNumber()));
                stmt.bindString(14, text(value.getSmsNumber()));
                stmt.bindString(15, text(value.getFax()));
                stmt.bindString(16, text(value.getExtension()));
                stmt.bindString(17, text(value.getEmail()));
                stmt.bindString(18, text(value.getCompany()));
                stmt.bindString(19, text(value.getJobTitle()));
                stmt.bindString(20, text(value.getDepartment()));
                stmt.bindString(21, text(value.getLocation()));
                stmt.bindString(22, text(value.getAddress()));
                stmt.bindString(23, text(value.getCity()));
                stmt.bindString(24, text(value.getCountry()));
                stmt.bindString(25, text(value.getPostalCode()));
                stmt.bindString(26, text(value.getNote()));
                stmt.bindString(27, text(value.getWebsite()));
                stmt.bindString(28, text(value.getBirthday()));
                stmt.bindString(29, text(value.getAnniversary()));
                stmt.bindString(30, text(value.getSocial()));
                stmt.bindString(31, text(value.getAddressHistory()));
                stmt.bindString(32, text(value.getStudentId()));
                stmt.bindString(33, text(value.getRole()));
                stmt.bindString(34, text(value.getPhotoUrl()));
                // groupId and recordOwnerId are numbers and are bound as integers.
                stmt.bindLong(35, value.getGroupId());
                stmt.bindString(36, text(value.getRecordType()));
                stmt.bindString(37, text(value.getRecordOwner()));
                stmt.bindLong(38, value.getRecordOwnerId());
                // isFavorite is stored as 1 or 0; the converter reads any non-zero value as true.
                stmt.bindLong(39, value.isFavorite() ? 1 : 0);
                stmt.bindString(40, text(value.getProfileId()));
                stmt.bindString(41, text(value.getSource()));
                // lookupKey is the one column written as SQL NULL when missing, so a read can tell
                // a missing key from an empty one.
                if (value.getLookupKey() == null) {
                    stmt.bindNull(42);
                } else {
                    stmt.bindString(42, value.getLookupKey());
                }
                stmt.bindString(43, text(value.getUChatName()));
                stmt.bindString(44, text(value.getUChatFirstName()));
                stmt.bindString(45, text(value.getUChatLastName()));
                stmt.bindString(46, text(value.getEmployeeType()));
                stmt.bindString(47, text(value.getFaculty()));
                stmt.bindString(48, text(value.getStyPgm()));
                stmt.bindString(49, text(value.getStyYear()));
                stmt.bindString(50, text(value.getStyLevel()));
                stmt.bindString(51, text(value.getSortKey()));
                stmt.bindString(52, text(value.getSortName()));
            }
        };
        // Needs only the key, so a contact whose other fields are stale still deletes the right
        // row.
        this.__deletionAdapterOfContact = new EntityDeletionOrUpdateAdapter<Contact>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `contacts` WHERE `contactId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Contact value) {
                stmt.bindString(1, text(value.getContactId()));
            }
        };
        this.__updateAdapterOfContact = new EntityDeletionOrUpdateAdapter<Contact>(__db) {
            @Override
            public String createQuery() {
                // UPDATE OR ABORT stops the statement on a constraint conflict, such as new values
                // that clash with another row on a unique column.
                return "UPDATE OR ABORT `contacts` SET `contactId` = ?,`imUser` = ?,`firstName` = ?,`lastName` = ?,`middleName` = ?,`nickname` = ?,`firstNamePronunciation` = ?,`lastNamePronunciation` = ?,`otherName` = ?,`nameTitle` = ?,`phoneNumber` = ?,`mobileNumber` = ?,`otherNumber` = ?,`smsNumber` = ?,`fax` = ?,`extension` = ?,`email` = ?,`company` = ?,`jobTitle` = ?,`department` = ?,`location` = ?,`address` = ?,`city` = ?,`country` = ?,`postalCode` = ?,`note` = ?,`website` = ?,`birthday` = ?,`anniversary` = ?,`social` = ?,`addressHistory` = ?,`studentId` = ?,`role` = ?,`photoUrl` = ?,`groupId` = ?,`recordType` = ?,`recordOwner` = ?,`recordOwnerId` = ?,`isFavorite` = ?,`profileId` = ?,`source` = ?,`lookupKey` = ?,`uChatName` = ?,`uChatFirstName` = ?,`uChatLastName` = ?,`employeeType` = ?,`faculty` = ?,`styPgm` = ?,`styYear` = ?,`styLevel` = ?,`sortKey` = ?,`sortName` = ? WHERE `contactId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Contact value) {
                // Indexes 1 to 52 set the new values in the same order as the insert; index 53 is
                // the key in the WHERE clause.
                stmt.bindString(1, text(value.getContactId()));
                stmt.bindString(2, text(value.getImUser()));
                stmt.bindString(3, text(value.getFirstName()));
                stmt.bindString(4, text(value.getLastName()));
                stmt.bindString(5, text(value.getMiddleName()));
                stmt.bindString(6, text(value.getNickname()));
                stmt.bindString(7, text(value.getFirstNamePronunciation()));
                stmt.bindString(8, text(value.getLastNamePronunciation()));
                stmt.bindString(9, text(value.getOtherName()));
                stmt.bindString(10, text(value.getNameTitle()));
                stmt.bindString(11, text(value.getPhoneNumber()));
                stmt.bindString(12, text(value.getMobileNumber()));
                stmt.bindString(13, text(value.getOtherNumber()));
                stmt.bindString(14, text(value.getSmsNumber()));
                stmt.bindString(15, text(value.getFax()));
                stmt.bindString(16, text(value.getExtension()));
                stmt.bindString(17, text(value.getEmail()));
                stmt.bindString(18, text(value.getCompany()));
                stmt.bindString(19, text(value.getJobTitle()));
                stmt.bindString(20, text(value.getDepartment()));
                stmt.bindString(21, text(value.getLocation()));
                stmt.bindString(22, text(value.getAddress()));
                stmt.bindString(23, text(value.getCity()));
                stmt.bindString(24, text(value.getCountry()));
                stmt.bindString(25, text(value.getPostalCode()));
                stmt.bindString(26, text(value.getNote()));
                stmt.bindString(27, text(value.getWebsite()));
                stmt.bindString(28, text(value.getBirthday()));
                stmt.bindString(29, text(value.getAnniversary()));
                stmt.bindString(30, text(value.getSocial()));
                stmt.bindString(31, text(value.getAddressHistory()));
                stmt.bindString(32, text(value.getStudentId()));
                stmt.bindString(33, text(value.getRole()));
                stmt.bindString(34, text(value.getPhotoUrl()));
                stmt.bindLong(35, value.getGroupId());
                stmt.bindString(36, text(value.getRecordType()));
                stmt.bindString(37, text(value.getRecordOwner()));
                stmt.bindLong(38, value.getRecordOwnerId());
                stmt.bindLong(39, value.isFavorite() ? 1 : 0);
                stmt.bindString(40, text(value.getProfileId()));
                stmt.bindString(41, text(value.getSource()));
                if (value.getLookupKey() == null) {
                    stmt.bindNull(42);
                } else {
                    stmt.bindString(42, value.getLookupKey());
                }
                stmt.bindString(43, text(value.getUChatName()));
                stmt.bindString(44, text(value.getUChatFirstName()));
                stmt.bindString(45, text(value.getUChatLastName()));
                stmt.bindString(46, text(value.getEmployeeType()));
                stmt.bindString(47, text(value.getFaculty()));
                stmt.bindString(48, text(value.getStyPgm()));
                stmt.bindString(49, text(value.getStyYear()));
                stmt.bindString(50, text(value.getStyLevel()));
                stmt.bindString(51, text(value.getSortKey()));
                stmt.bindString(52, text(value.getSortName()));
                // Index 1 and index 53 hold the same contactId, so update cannot move a row to a
                // new id; a contact whose id is not in the table changes no row.
                stmt.bindString(53, text(value.getContactId()));
            }
        };
        // Statement for deleteAll; it takes no arguments, so one compiled copy can be shared.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM contacts";
            }
        };
    }

    @Override
    public void insert(final Contact contact) {
        // Room throws here if this blocking call is made from inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        // One transaction for each write: if the adapter throws, success is never marked and
        // endTransaction rolls the change back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfContact.insert(contact);
            __db.setTransactionSuccessful();
        } finally {
            // endTransaction runs on every path, so a failed insert never leaves a transaction
            // open on this thread.
            __db.endTransaction();
        }
    }

    @Override
    public void insertAll(final List<Contact> contacts) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // All contacts go in one transaction, so a failure part way writes none of them; when
            // two contacts in the list clash, the later one is the row that stays.
            __insertionAdapterOfContact.insert(contacts);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final Contact contact) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle runs the UPDATE for this contact and returns the number of rows changed,
            // which is not used here.
            __updateAdapterOfContact.handle(contact);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final Contact contact) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Deletes the row whose contactId equals the contact's; an unknown id deletes nothing
            // and is not an error.
            __deletionAdapterOfContact.handle(contact);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // The shared statement is acquired before the transaction and released in finally, after
        // endTransaction, so a later deleteAll can reuse it even after a failure.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            // Removes every row in one statement; the count of deleted rows is not used.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public List<Contact> getAll() {
        // The query takes no arguments, so the pooled query is acquired with 0 bindings; readList
        // releases it.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM contacts ORDER BY sortKey, sortName", 0);
        return readList(_statement);
    }

    @Override
    public int count() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM contacts", 0);
        __db.assertNotSuspendingTransaction();
        // The cursor is read in place, with no copy made first and no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // COUNT(*) always yields one row; moveToFirst still guards the read and gives 0 if
            // there is none.
            return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Contact getById(final String id) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM contacts WHERE contactId = ? LIMIT 1", 1);
        // bindString refuses null, so id must not be null.
        _statement.bindString(1, id);
        return readOne(_statement);
    }

    @Override
    public Contact getByNumber(final String number) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM contacts WHERE phoneNumber = ? OR mobileNumber = ? OR otherNumber = ? OR extension = ? OR smsNumber = ? LIMIT 1", 5);
        // The SQL has five placeholders, one for each number column, so the same number is bound
        // at 1 to 5; for example, "101" finds a contact whose extension is "101", whatever its
        // other numbers are.
        for (int i = 1; i <= 5; i++) {
            _statement.bindString(i, number);
        }
        return readOne(_statement);
    }

    @Override
    public Contact getByImUser(final String imUser) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM contacts WHERE imUser = ? LIMIT 1", 1);
        _statement.bindString(1, imUser);
        return readOne(_statement);
    }

    @Override
    public Contact getBySmsNumber(final String number, final String numberWithCode) {
        // Four placeholders: 1 and 2 test the cleaned smsNumber and 3 and 4 the cleaned
        // mobileNumber, each against both forms. Only the stored numbers lose brackets and spaces,
        // so an argument written with a space matches nothing.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM contacts WHERE REPLACE(REPLACE(REPLACE(smsNumber, '(', ''), ')', ''), ' ', '') IN (?, ?) OR REPLACE(REPLACE(REPLACE(mobileNumber, '(', ''), ')', ''), ' ', '') IN (?, ?) LIMIT 1", 4);
        _statement.bindString(1, number);
        _statement.bindString(2, numberWithCode);
        _statement.bindString(3, number);
        _statement.bindString(4, numberWithCode);
        return readOne(_statement);
    }

    @Override
    public List<Contact> query(final SupportSQLiteQuery query) {
        // query and getContactsByFilter run the raw query as given; its arguments are already
        // inside it.
        return readRawList(query);
    }

    @Override
    public List<Contact> getContactsByFilter(final SupportSQLiteQuery filter) {
        return readRawList(filter);
    }

    // Shared reader for the fixed list queries. It owns the statement and returns it to the pool
    // when done.
    private List<Contact> readList(RoomSQLiteQuery _statement) {
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // The list is sized from the cursor's row count, so it does not grow while the rows
            // are added.
            final List<Contact> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(__entityCursorConverter_unnamedContact(_cursor));
            }
            return _result;
        } finally {
            _cursor.close();
            // release returns the statement to the pool, after which it must not be used; this is
            // why each call acquires its own.
            _statement.release();
        }
    }

    // Single-row reader: it gives null when the query finds no row, else the first row.
    private Contact readOne(RoomSQLiteQuery _statement) {
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            return _cursor.moveToFirst() ? __entityCursorConverter_unnamedContact(_cursor) : null;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    private List<Contact> readRawList(SupportSQLiteQuery query) {
        __db.assertNotSuspendingTransaction();
        // Only the cursor is closed here; the raw query object stays with the caller that made it.
        final Cursor _cursor = DBUtil.query(__db, query, false, null);
        try {
            final List<Contact> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(__entityCursorConverter_unnamedContact(_cursor));
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }

    // Builds a Contact from the cursor's current row by column name, so the order of columns in a
    // result does not matter. A missing column makes getColumnIndexOrThrow throw, so a raw query
    // must select every contacts column, as SELECT * does.
    private Contact __entityCursorConverter_unnamedContact(Cursor cursor) {
        final Contact contact = new Contact();
        // getString gives null for an SQL NULL; rows written through the adapters hold empty text
        // instead, so null appears only in lookupKey or in rows written some other way.
        contact.setContactId(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "contactId")));
        contact.setImUser(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "imUser")));
        contact.setFirstName(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "firstName")));
        contact.setLastName(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "lastName")));
        contact.setMiddleName(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "middleName")));
        contact.setNickname(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "nickname")));
        contact.setFirstNamePronunciation(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "firstNamePronunciation")));
        contact.setLastNamePronunciation(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "lastNamePronunciation")));
        contact.setOtherName(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "otherName")));
        contact.setNameTitle(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "nameTitle")));
        contact.setPhoneNumber(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "phoneNumber")));
        contact.setMobileNumber(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "mobileNumber")));
        contact.setOtherNumber(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "otherNumber")));
        contact.setSmsNumber(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "smsNumber")));
        contact.setFax(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "fax")));
        contact.setExtension(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "extension")));
        contact.setEmail(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "email")));
        contact.setCompany(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "company")));
        contact.setJobTitle(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "jobTitle")));
        contact.setDepartment(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "department")));
        contact.setLocation(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "location")));
        contact.setAddress(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "address")));
        contact.setCity(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "city")));
        contact.setCountry(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "country")));
        contact.setPostalCode(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "postalCode")));
        contact.setNote(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "note")));
        contact.setWebsite(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "website")));
        contact.setBirthday(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "birthday")));
        contact.setAnniversary(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "anniversary")));
        contact.setSocial(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "social")));
        contact.setAddressHistory(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "addressHistory")));
        contact.setStudentId(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "studentId")));
        contact.setRole(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "role")));
        contact.setPhotoUrl(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "photoUrl")));
        contact.setGroupId(cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "groupId")));
        contact.setRecordType(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "recordType")));
        contact.setRecordOwner(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "recordOwner")));
        contact.setRecordOwnerId(cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "recordOwnerId")));
        contact.setFavorite(cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "isFavorite")) != 0);
        contact.setProfileId(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "profileId")));
        contact.setSource(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "source")));
        // isNull is checked first, so an SQL NULL stays null and is not read as text.
        final int _lookupKey = CursorUtil.getColumnIndexOrThrow(cursor, "lookupKey");
        contact.setLookupKey(cursor.isNull(_lookupKey) ? null : cursor.getString(_lookupKey));
        contact.setUChatName(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "uChatName")));
        contact.setUChatFirstName(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "uChatFirstName")));
        contact.setUChatLastName(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "uChatLastName")));
        contact.setEmployeeType(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "employeeType")));
        contact.setFaculty(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "faculty")));
        contact.setStyPgm(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "styPgm")));
        contact.setStyYear(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "styYear")));
        contact.setStyLevel(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "styLevel")));
        contact.setSortKey(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "sortKey")));
        contact.setSortName(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "sortName")));
        return contact;
    }

    /**
     * The server may send null for a field; it is stored as empty text.
     */
    private static String text(String value) {
        // Example: a contact with a null email is stored with an empty email and reads back as
        // empty text, not null.
        return value == null ? "" : value;
    }

    // No type converters are required, since every field is bound as text or as an integer.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
