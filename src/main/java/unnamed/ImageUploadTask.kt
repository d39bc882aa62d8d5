/*
 * Uploads one avatar picture on a background thread, then reports the result on the main thread.
 * doInBackground streams the file as a single multipart part. The upload counts as done only for
 * HTTP 200 with a JSON success flag, and any exception counts as failure. onPostExecute shows a
 * toast on failure. On success it refreshes the cached avatar and notifies the user's screens by
 * local broadcast, or the group's room by an XMPP notice. The group constructor turns a missing
 * group into an empty id, which stops the upload before any request.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welsanor.messaging.R
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.network.MessagingRequest
import com.welsanor.messaging.util.XmppConnectionUtils
import com.welsanor.messaging.v2.data.Group
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.DataOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.jivesoftware.smack.packet.Message
import org.json.JSONObject

/**
 * Sends a picture as the avatar of the user [id] or, [isGroup], of the group [id] (on
 * [groupServer]): the "file" part
 * of a multipart POST to post/user/avatar?username=[id] (answered {"success": true}). Then the
 * avatar is loaded again, and a group's members, or the user's own screens, hear of the change.
 */
class ImageUploadTask(
    private val activity: Activity,
    private val image: ChosenImage?,
    private val mimeType: String,
    private val isGroup: Boolean,
    private val id: String,
    private val groupServer: String = ""
) : AsyncTask<Void, Void, Boolean>() {

    /** The avatar of [group] (nothing is sent without one). */
    constructor(activity: Activity, image: ChosenImage?, mimeType: String, group: Group?) :
        this(activity, image, mimeType, true, group?.id ?: "", group?.serverName ?: "")

    /** Stops the upload. */
    fun stop() {
        cancel(true)
    }

    override fun doInBackground(vararg params: Void): Boolean {
        // No image or no path gives false, and so the failure toast.
        val path = image?.getFilePath() ?: return false
        if (id.isEmpty()) return false
        val file = File(path)
        val query = LinkedHashMap<String, String>()
        query["username"] = id
        val url = MessagingRequest.getRequestUrl(activity, MessagingRequest.MessagingAction.AvatarUpload, query, null)
        // The boundary separates the parts; the Content-Type header and the markers written below
        // must use this same value.
        val boundary = "----frSIP" + System.currentTimeMillis()
        return try {
            // The Firebase wrapper instruments the connection, which is then used as an
            // HttpURLConnection.
            val connection = FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("User-Agent", RequestManager.getUserAgent(activity))
            connection.setRequestProperty("X-frSIP-App-Token", Messaging.getInstance().tokenManager.appToken)
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // The body is the opening boundary, the part headers, a blank line, the raw bytes,
            // then the closing boundary with two trailing dashes; the stream is closed before the
            // response is read.
            DataOutputStream(connection.outputStream).use { out ->
                out.writeBytes("--$boundary\r\n")
                out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"${FileNames.encode(file.name)}\"\r\n")
                out.writeBytes("Content-Type: $mimeType\r\n\r\n")
                file.inputStream().use { it.copyTo(out) }
                out.writeBytes("\r\n--$boundary--\r\n")
            }
            // Both must hold: a 200 whose success flag is false or missing fails, and a body that
            // is not JSON throws and fails.
            connection.responseCode == HttpURLConnection.HTTP_OK &&
                JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).optBoolean("success", false)
        } catch (e: Exception) {
            Logger.error(e, "Avatar of %s not sent", id)
            false
        }
    }

    override fun onPostExecute(success: Boolean) {
        if (!success) {
            Toast.makeText(activity, R.string.avatar_upload_failed, Toast.LENGTH_SHORT).show()
            return
        }
        // Runs for users and groups alike, since id names either one.
        AvatarLoader.refreshAvatar(activity, id, null)
        if (!isGroup) {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("com.welsanor.messaging.broadcast.user.avatar.changed"))
        } else {
            // The XMPP send runs on a new thread, off the main thread.
            Thread {
                val room = DomainManager.buildConferenceAddress(activity, id, groupServer)
                val notice = Message(JidUtils.toJid(room), Message.Type.groupchat)
                notice.stanzaId = Messaging.getInstance().generateStanzaId(activity)
                // The notice carries only the avatar extension, which tells members the group
                // avatar changed.
                notice.addExtension(AvatarPacketExtension())
                XmppConnectionUtils.getInstance(activity).sendStanza(notice)
            }.start()
        }
    }
}
