/*
 * Suspending access to the Attachment table: inserts of one or many rows that return row ids, an
 * update that returns the changed row count, and removal of every row.
 */
package unnamed

import com.welsanor.messaging.v2.data.Attachment

/**
 * Room DAO of the Attachment table: one attachment per message. Implemented by AttachmentDaoImpl.
 */
interface AttachmentDao {

    /** An attachment of a message that already has one replaces it. */
    suspend fun insertAttachment(attachment: Attachment): Long

    suspend fun insertAttachments(attachments: List<Attachment>): List<Long>

    suspend fun updateAttachment(attachment: Attachment): Int

    suspend fun deleteAll()
}
