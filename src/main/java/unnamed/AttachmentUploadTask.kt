/*
 * An AsyncTask that splits the work by phase. onPreExecute registers the task on the main thread;
 * doInBackground streams the file as a single multipart part and returns the server's file id or
 * null; onPostExecute or onCancelled records the outcome. The running map and Messaging's
 * attachmentMsgIdsInProgress are shared by every upload and keyed by message id, and finish clears
 * both before an outcome is handled. Progress reaches listeners only through publish, which limits
 * how often it broadcasts.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.model.MessageState
import com.welsanor.messaging.network.MessagingRequest
import com.welsanor.messaging.v2.data.Attachment
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.v2.xmpp.XmppMessageUtils
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.DataOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Uploads the file of the message [messageId] to the chat server and, once the server has given
 * it an id, sends the message (with [caption] as its text) to [targetId] (a group when [isGroup])
 * on [serverName]. The progress goes out like a download's ("attachmentUpdate"); the end as
 * "attachmentDownloadFinished" with the message id and the file's new id. A failed or cancelled
 * upload leaves the message failed, to be sent again.
 *
 * The server takes the file as the "file" part of a multipart POST to post/im/attachment and
 * answers {"success": true, "fileid": "…"}.
 */
class AttachmentUploadTask(
    private val file: File,
    private val messageId: String,
    private val targetId: String,
    context: Context,
    private val isGroup: Boolean,
    private val attachmentType: Int,
    private val isImage: Boolean,
    private val serverName: String,
    private val replyMessageId: String,
    private val caption: String
) : AsyncTask<Void, Int, String?>() {

    /**
     * The application context, so a task still running after its screen closes does not hold on to
     * that screen.
     */
    private val context: Context = context.applicationContext
    private var lastProgressTime = 0L

    override fun onPreExecute() {
        running[messageId] = this
        Messaging.getInstance().attachmentMsgIdsInProgress[messageId] = 0
        // lastProgressTime is still 0, so this first publish always passes the rate limit, and the
        // row shows 0% before any byte is sent.
        publish(0)
    }

    override fun doInBackground(vararg params: Void): String? {
        val query = LinkedHashMap<String, String>()
        query["filename"] = FileNames.encode(file.name)
        query["attachmentType"] = attachmentType.toString()
        val url = MessagingRequest.getRequestUrl(context, MessagingRequest.MessagingAction.AttachmentUpload, query, null)
        val boundary = "----frSIP" + System.currentTimeMillis()
        try {
            val connection = FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.useCaches = false
            // 150 000 ms, that is 150 s. It applies to connecting and again to each read; it does
            // not limit the whole upload.
            connection.connectTimeout = TIMEOUT
            connection.readTimeout = TIMEOUT
            connection.setRequestProperty("User-Agent", RequestManager.getUserAgent(context))
            connection.setRequestProperty("X-frSIP-App-Token", Messaging.getInstance().tokenManager.appToken)
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // Unknown types are sent as generic binary; onPostExecute stores an empty string for
            // them instead.
            val type = ImageFileDirectory.getMimeType(file.path) ?: "application/octet-stream"
            // Closing the stream here ends the request body, and responseCode below is read only
            // after that.
            DataOutputStream(connection.outputStream).use { out ->
                out.writeBytes("--$boundary\r\n")
                out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"${FileNames.encode(file.name)}\"\r\n")
                out.writeBytes("Content-Type: $type\r\n\r\n")
                // At least 1, so the percentage never divides by zero. An empty file reads -1 at
                // once, so no progress above 0 is published.
                val length = file.length().coerceAtLeast(1)
                var sent = 0L
                file.inputStream().use { input ->
                    val buffer = ByteArray(8192)
                    var count = input.read(buffer)
                    while (count >= 0) {
                        // Checked between chunks. Once the task is cancelled, AsyncTask calls
                        // onCancelled whatever this returns, so null only ends the loop.
                        if (isCancelled) return null
                        out.write(buffer, 0, count)
                        sent += count
                        // Percent of the bytes written so far: 16384 of 65536 gives 25.
                        publishProgress((sent * 100 / length).toInt())
                        count = input.read(buffer)
                    }
                }
                out.writeBytes("\r\n--$boundary--\r\n")
            }
            // Only 200 counts as success; any other status, even another 2xx, fails the upload.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Logger.warn("Upload of %s refused: %s", messageId, connection.responseCode)
                return null
            }
            val response = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            // optString gives an empty string when fileid is missing, and ifEmpty turns that into
            // null, so a success without an id still fails.
            return if (response.optBoolean("success", false)) response.optString("fileid").ifEmpty { null } else null
        } catch (e: Exception) {
            Logger.error(e, "Upload of %s failed", messageId)
            return null
        }
    }

    override fun onProgressUpdate(vararg values: Int?) {
        publish(values[0] ?: 0)
    }

    override fun onPostExecute(fileId: String?) {
        // Cleared first, so listeners reacting to the broadcast below no longer find the message
        // in progress.
        finish()
        val repository = MessageRepository.getInstance(context)
        if (fileId == null) {
            repository.updateMessageState(messageId, MessageState.Failed.value)
            return
        }
        // The record now carries the server's file id; size, name and type come from the local
        // file.
        val attachment = Attachment(messageId, fileId, file.length(), file.name,
            ImageFileDirectory.getMimeType(file.path) ?: "", attachmentType)
        repository.updateAttachment(attachment)
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("attachmentDownloadFinished")
            .putExtra("com.welsanor.hkbu.message.id", messageId)
            .putExtra("com.welsanor.hkbu.file.id", fileId))
        Logger.debug("Uploaded %s (image: %s)", file.name, isImage)
        // onPostExecute runs on the main thread, so the XMPP send is moved to its own thread.
        Thread {
            XmppMessageUtils.getInstance(context).sendMessage(targetId, messageId, serverName, caption, isGroup,
                replyMessageId, AttachmentPacketExtension(attachment))
        }.start()
    }

    override fun onCancelled(result: String?) {
        finish()
        MessageRepository.getInstance(context).updateMessageState(messageId, MessageState.Failed.value)
    }

    private fun finish() {
        running.remove(messageId)
        Messaging.getInstance().attachmentMsgIdsInProgress.remove(messageId)
    }

    private fun publish(progress: Int) {
        val now = System.currentTimeMillis()
        // At most one broadcast per 500 ms, but 100 always passes. For example, 40 at t=1200 after
        // a send at t=1000 is dropped, while 100 at t=1200 is sent.
        if (now - lastProgressTime < 500 && progress < 100) return
        lastProgressTime = now
        Messaging.getInstance().attachmentMsgIdsInProgress[messageId] = progress
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("attachmentUpdate")
            .putExtra("com.welsanor.hkbu.message.id", messageId)
            .putExtra("attachmentProgress", progress))
    }

    companion object {
        private const val TIMEOUT = 150000
        /**
         * Filled in onPreExecute and emptied in finish; cancel can reach only a task listed here.
         */
        private val running = ConcurrentHashMap<String, AttachmentUploadTask>()

        /** Stops the upload of the message's file, if it is running. */
        @JvmStatic
        fun cancel(messageId: String) {
            running[messageId]?.cancel(true)
        }
    }
}
