/*
 * Downloads one message attachment on a worker thread and saves it to a local file whose folder
 * depends on the attachment kind. doInBackground builds the request URL, picks a free file name,
 * stores that name back on the attachment record, then streams the HTTP body to disk and publishes
 * percentages. onProgressUpdate throttles those percentages into "attachmentUpdate" local
 * broadcasts and records the latest value in the shared attachmentMsgIdsInProgress map, keyed by
 * message id. onPostExecute removes that entry and broadcasts "attachmentDownloadFinished".
 * downloadSucceeded is written on the worker thread and only read afterwards, in onPostExecute.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.network.MessagingRequest
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class AttachmentDownloadTask(var messageDetails: MessageDetails) :
    AsyncTask<Void, Int, Void>() {
    private val context: Context
    /**
     * Becomes true only after the whole response body has been copied; onPostExecute logs it.
     */
    private var downloadSucceeded: Boolean = false
    /**
     * Time in milliseconds of the last progress broadcast, used for the 500 ms throttle; starting
     * at 0 lets the first update through.
     */
    var lastProgressTime: Long = 0

    init {
        // The context comes from the Messaging singleton, so callers only need to supply the
        // message details.
        this.context = Messaging.getInstance().context
    }

    override fun doInBackground(vararg params: Void): Void? {
        val headers = HashMap<String, String>()
        // Without an attachment there is nothing to fetch; the task ends at once and onPostExecute
        // still runs.
        val attachmentCursor = messageDetails.attachment ?: return null
        val message = messageDetails.message
        val user = messageDetails.user

        // The file id goes into the headers map handed to getRequestUrl, not into the query
        // parameters.
        headers["fileid"] = attachmentCursor.id

        val parameters = HashMap<String, String>()
        parameters["filename"] = FileNames.encode(attachmentCursor.name)
        parameters["download"] = "1"
        parameters["attachmentType"] = "0"

        // A domain parameter is added only for incoming messages whose user's server DomainManager
        // reports as not local.
        if (message.isIncoming) {
            val domainManager = DomainManager.Companion
            if (!domainManager.isLocalServer(context, user.serverName)) {
                parameters["domain"] = domainManager.getServerDomain(context, user.serverName)
            }
        }

        val safeURL =
            MessagingRequest.getRequestUrl(context, MessagingRequest.MessagingAction.AttachmentDownload, parameters, headers)

        downloadSucceeded = false

        val finalDir: File
        // The first matching check wins: audio, image, video, then incoming versus outgoing for
        // any other file.
        if (attachmentCursor.isAudio) {
            finalDir = ImageFileDirectory.audioDirectory()
        } else if (attachmentCursor.isImage) {
            finalDir = ImageFileDirectory.imageDirectory()
        } else if (attachmentCursor.isVideo) {
            finalDir = ImageFileDirectory.videoDirectory()
        } else if (messageDetails.message.isIncoming) {
            finalDir = ImageFileDirectory.incomingDirectory()
        } else {
            finalDir = ImageFileDirectory.outgoingDirectory()
        }

        Logger.log("File Downloading : %s", attachmentCursor)
        Logger.log("File Directory: %s", finalDir)

        // Only the last path segment of the stored name is kept, so the file always lands directly
        // in finalDir.
        var fileName = File(attachmentCursor.name).name

        var inputFile = File(finalDir, fileName)

        // On a name clash the attachment id goes before the extension: "photo.jpg" with id "42"
        // becomes "photo_42.jpg"; with several dots only the first and last pieces survive, so
        // "a.b.c" becomes "a_42.c".
        if (inputFile.exists()) {
            val parametersArray = fileName.split("\\.".toRegex()).toTypedArray()
            fileName = File(parametersArray[0] + "_" + attachmentCursor.id + "." +
                    parametersArray[parametersArray.size - 1]).name
            Logger.log("temp fileName = $fileName")
            inputFile = File(finalDir, fileName)
        }

        Logger.log("final fileName = $fileName")

        // The empty target file is created first. Each IOException trims two characters from the
        // name, or one when two remain, and retries. With one or no character left, the task gives
        // up. A successful create writes the name back through MessageRepository, so the record
        // matches the file on disk.
        while (!inputFile.exists()) {
            try {
                inputFile.createNewFile()
                attachmentCursor.name = fileName
                MessageRepository.getInstance(context).updateAttachment(attachmentCursor)
            } catch (e: IOException) {
                Logger.log(e.toString() + ", fileName = " + fileName)
                if (fileName.length > 2) {
                    fileName = fileName.substring(0, fileName.length - 2)
                } else if (fileName.length == 2) {
                    fileName = fileName.substring(0, fileName.length - 1)
                } else {
                    return null
                }
                inputFile = File(finalDir, fileName)
            }

        }

        try {
            val url = URL(safeURL)
            val token = Messaging.getInstance().tokenManager.appToken

            val conn =
                FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", RequestManager.getUserAgent(context))
            conn.setRequestProperty("X-frSIP-App-Token", token)
            conn.useCaches = false
            // Both timeouts are 150000 ms, that is 150 seconds.
            conn.connectTimeout = 150000
            conn.readTimeout = 150000
            val responseCode = conn.responseCode

            Logger.log(responseCode.toString() + " - " + conn.responseMessage)

            // A 404 deletes the empty placeholder file and ends without success.
            if (responseCode == 404) {
                inputFile.delete()
                return null
            } else if (responseCode == 401) {
                // Toasts need a looper, which this worker thread does not have
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context, "Token is expired. Please sign in again.", Toast.LENGTH_LONG).show()
                }
                Messaging.getInstance().tokenManager.clearAppToken()
                LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"))
                inputFile.delete()
                return null
            } else {
                if (conn.inputStream == null) return null

                val contentLength = conn.contentLength
                Logger.log("contentLength: " + contentLength + ", filename: " + inputFile.name)

                // use closes both streams even when a read or write throws; the exception then
                // reaches the catch below, which deletes the partial file.
                conn.inputStream.use { input ->
                    // opens output stream
                    BufferedOutputStream(FileOutputStream(inputFile)).use { output ->
                        val data = ByteArray(8192)
                        var total: Long = 0
                        var count = input.read(data)
                        // read returns -1 at end of stream. Progress is computed in Long before
                        // toInt, so 4096 of 16384 bytes gives 25.
                        while (count >= 0) {
                            // writing data to file
                            output.write(data, 0, count)

                            total += count

                            count = input.read(data)
                            publishProgress((total * 100 / contentLength).toInt())
                        }
                    }
                }
                downloadSucceeded = true
                Logger.log("Finish success")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.error(e, "exception occurred")
            inputFile.delete()
        }
        Logger.log("Finish success")
        return null
    }

    /**
     * Runs on the main thread after doInBackground, including its early returns, so the message
     * leaves the in-progress map whatever the result; the finish broadcast carries no extras.
     */
    override fun onPostExecute(aVoid: Void?) {
        Logger.log("Finished downloading file. result = $downloadSucceeded")
        Messaging.getInstance().attachmentMsgIdsInProgress.remove(messageDetails.message.messageId)
        val intent = Intent("attachmentDownloadFinished")
        LocalBroadcastManager.getInstance(Messaging.getInstance().context).sendBroadcast(intent)

    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)
        Logger.debug("update progress")
        val message = messageDetails.message
        // Broadcasts if more than 500 ms have passed since the last one, or if this value reaches
        // 100 while the stored value is below 100, so the final 100% is not swallowed by the
        // throttle. && binds tighter than ||. The map entry for this message must already exist
        // when the second check runs.
        if (System.currentTimeMillis() - lastProgressTime > 500 || values[0]!! >= 100 && Messaging.getInstance().attachmentMsgIdsInProgress[message.messageId]!! < 100) {
            lastProgressTime = System.currentTimeMillis()
            val intent = Intent("attachmentUpdate")
            intent.putExtra("com.welsanor.hkbu.message.id", message.messageId)
            intent.putExtra("attachmentProgress", values[0])
            // The stored percentage feeds the 100% check above and any reader of the shared map.
            Messaging.getInstance().attachmentMsgIdsInProgress[message.messageId] = values[0]
            LocalBroadcastManager.getInstance(Messaging.getInstance().context).sendBroadcast(intent)
        }
    }

    override fun onPreExecute() {
        // Sends 0% before the download starts; with lastProgressTime at 0 it always passes the
        // throttle, which creates this message's map entry.
        onProgressUpdate(0)
    }
}
