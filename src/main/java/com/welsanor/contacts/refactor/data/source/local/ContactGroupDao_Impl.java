/*
 * Runs the group queries against a RoomDatabase. Each write runs in its own transaction, and every
 * read goes through readList, which turns cursor rows into ContactGroup objects. insertAll opens
 * an outer transaction around the inherited delete, insert and read. The inner transactions of
 * deleteAll and insertGroups nest inside it and commit only when the outer one succeeds. The
 * insertion adapter and the shared delete statement are built once in the constructor and reused
 * on every call.
 */
package com.welsanor.contacts.refactor.data.source.local;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.ContactGroup;

/**
 * ContactGroupDao over Room, in the form Room's code generator gives its DAOs (the generator is
 * not run in this build).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ContactGroupDao_Impl extends ContactGroupDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<ContactGroup> __insertionAdapterOfContactGroup;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public ContactGroupDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfContactGroup = new EntityInsertionAdapter<ContactGroup>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `contact_groups` (`id`,`name`,`code`,`parentId`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ContactGroup value) {
                stmt.bindLong(1, value.getId());
                // A null name or code is stored as an empty string, so reading that group back
                // gives "" and not null.
                stmt.bindString(2, value.getName() == null ? "" : value.getName());
                stmt.bindString(3, value.getCode() == null ? "" : value.getCode());
                stmt.bindLong(4, value.getParentId());
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM contact_groups";
            }
        };
    }

    @Override
    public void insertGroups(final List<ContactGroup> groups) {
        // The whole batch goes into one transaction, so a failure partway leaves none of the list
        // written.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfContactGroup.insert(groups);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // The compiled delete is borrowed from the shared statement and handed back in the finally
        // block, after the transaction ends, so the next call can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public List<ContactGroup> insertAll(final List<ContactGroup> groups) {
        // If any step throws, endTransaction runs without setTransactionSuccessful and the delete
        // is rolled back with everything else, so the previous groups stay in place.
        __db.beginTransaction();
        try {
            List<ContactGroup> _result = super.insertAll(groups);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<ContactGroup> getAll() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM contact_groups ORDER BY name", 0);
        return readList(_statement);
    }

    @Override
    public ContactGroup getById(final int id) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM contact_groups WHERE id = ? LIMIT 1", 1);
        _statement.bindLong(1, id);
        List<ContactGroup> _list = readList(_statement);
        // The query's LIMIT 1 leaves at most one row, and an unknown id gives an empty list and so
        // null.
        return _list.isEmpty() ? null : _list.get(0);
    }

    @Override
    public List<ContactGroup> getChildren(final int parentId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM contact_groups WHERE parentId = ? ORDER BY name", 1);
        _statement.bindLong(1, parentId);
        return readList(_statement);
    }

    private List<ContactGroup> readList(RoomSQLiteQuery _statement) {
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Columns are found by name, so the order in which SELECT * returns them does not
            // matter, and a missing column throws before any row is read.
            final int _id = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _name = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _code = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
            final int _parentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
            final List<ContactGroup> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(new ContactGroup(_cursor.getInt(_id), _cursor.getString(_name),
                        _cursor.getString(_code), _cursor.getInt(_parentId)));
            }
            return _result;
        } finally {
            // The cursor is closed and the query object released even when building a row throws.
            _cursor.close();
            _statement.release();
        }
    }

    // Empty, since every group column is bound and read directly as an int or a string.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
