/*
 * Helpers that close cursors and connections without failing on ones already closed, and that run
 * work on a caller's connection or on a temporary one.
 */
package unnamed

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/** Closes the cursor; a failure to close is logged, not thrown. */
fun Cursor.closeSafely() {
    try {
        if (!isClosed) {
            close()
        }
    } catch (e: Exception) {
        Logger.e(e)
    }
}

/** Closes the connection when it is still open. */
fun SQLiteDatabase.closeDatabase() {
    if (isOpen) {
        close()
    }
}

/**
 * Runs [block] on [database], or on a connection opened by [open] when none is given. A connection
 * opened here is closed afterwards; the block is told whether it was (isNew).
 */
fun <T> useOrCreateAndClose(
    database: SQLiteDatabase?,
    open: () -> SQLiteDatabase,
    block: SQLiteDatabase.(isNew: Boolean) -> T
): T {
    // Example: a null database opens one, runs the block with isNew true and closes it even if the
    // block throws; a given database runs with isNew false and stays open for its owner.
    val isNew = database == null
    val db = database ?: open()
    try {
        return db.block(isNew)
    } finally {
        if (isNew) {
            db.closeDatabase()
        }
    }
}
