/*
 * Wraps the server calls for voicemails and greetings and reports results through
 * ResponseListener. Listing, deleting and marking as read are Volley requests queued on
 * RequestManager, and each has a handler pair that turns the JSON "success" flag into onSuccess or
 * onError. Uploads go through a Retrofit GreetingsApi that is built lazily. Downloads run as
 * coroutines on a scope owned by this instance, stream the body into a local file and report
 * {"path": ...}. The download coroutines are children of one shared Job, so cancelling a returned
 * Job stops only that download.
 */
package com.welsanor.call.voicemail

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.VolleyError
import com.welsanor.call.network.GreetingsApi
import com.welsanor.call.network.VoiceMailRequest
import com.welsanor.call.voicemail.data.GreetingType
import com.welsanor.frsiplibrary.profile.Profile
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException
import unnamed.AppSettings
import unnamed.FilePaths
import unnamed.Logger
import unnamed.RequestManager
import unnamed.RetrofitClient
import unnamed.VoiceMail
import android.widget.Toast

/**
 * Keeps the Context for profile lookups, request setup, toasts and broadcasts, so callers must
 * pass one that outlives the running downloads.
 */
class VoiceMailRepository(val context: Context) {
    /**
     * Parent of every coroutine that downloadGreeting and downloadVoiceMail launch. Cancelling it
     * would stop all of them at once, and nothing in this class does that.
     */
    private val coroutineJob = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.IO + coroutineJob)

    /**
     * Builds the Retrofit client on the first getGreetingsApi call, using the address
     * RequestManager returns at that moment; later address changes do not reach this instance.
     */
    private val greetingsApiLazy = lazy { createGreetingsApi() }

    private fun createGreetingsApi(): GreetingsApi {
        return RetrofitClient.getClient(context, RequestManager.getAddress(context)).create(GreetingsApi::class.java)
    }

    /**
     * Callback pair used by every request here. Download results are wrapped as {"path":
     * file.path}, while the other calls pass the server JSON through unchanged.
     */
    interface ResponseListener {
        fun onSuccess(response: JSONObject)
        fun onError(error: String?)
    }

    fun getGreetingsApi(): GreetingsApi = greetingsApiLazy.value

    /**
     * A null response calls neither listener method. A missing or non-boolean "success" makes
     * getBoolean throw, and onError then gets the parse message.
     */
    private fun handleReadVoiceMailResponse(listener: ResponseListener, response: JSONObject?) {
        response?.let {
            try {
                if (it.getBoolean("success")) {
                    listener.onSuccess(it)
                } else if (response.optString("msg") == "Cannot move to the same folder.") {
                    // This exact server message is treated as success, so marking an already-read
                    // voicemail read again reaches onSuccess instead of onError.
                    Logger.log("Already Read")
                    listener.onSuccess(it)
                } else {
                    Logger.log("Response Not Success")
                    listener.onError(it.optString("msg", ""))
                }
            } catch (e: JSONException) {
                // Also reached when "success" is absent, because getBoolean throws instead of
                // defaulting to false.
                Logger.log("Error in Parsing API Response: $e")
                listener.onError(e.message)
            }
        }
    }

    /**
     * Volley transport failures such as timeouts, no connection or HTTP error codes end up here,
     * and onError receives the VolleyError message, which may be null.
     */
    private fun handleReadVoiceMailError(listener: ResponseListener, error: VolleyError) {
        listener.onError(error.message)
        Logger.log("Error in API Response: $error")
    }

    /**
     * Same success/error split as the other handlers, but it logs the whole response body at debug
     * level first.
     */
    private fun handleGetVoiceMailsResponse(listener: ResponseListener, response: JSONObject?) {
        response?.let {
            try {
                Logger.debug("GetVoiceMails Response : %s", it)

                // For example, {"success":false,"msg":"x"} gives onError("x"), and a false flag
                // without "msg" gives onError("").
                if (it.getBoolean("success")) {
                    listener.onSuccess(it)
                } else {
                    Logger.log("Response Not Success")
                    listener.onError(it.optString("msg", ""))
                }
            } catch (e: JSONException) {
                Logger.log("Error in Parsing GetVoiceMails API Response: $e")
                listener.onError(e.message)
            }
        }
    }

    private fun handleGetVoiceMailsError(listener: ResponseListener, error: VolleyError) {
        listener.onError(error.message)
        Logger.log("Error in GetVoiceMails API Response: $error")
    }

    private fun handleDeleteGreetingsError(listener: ResponseListener, error: VolleyError) {
        listener.onError(error.message)
        Logger.log("Error in API Response: $error")
    }

    /**
     * On a false flag the server's "msg" goes to onError, falling back to an empty string.
     */
    private fun handleDeleteGreetingsResponse(listener: ResponseListener, response: JSONObject?) {
        response?.let {
            try {
                if (it.getBoolean("success")) {
                    listener.onSuccess(it)
                } else {
                    Logger.log("Response Not Success")
                    listener.onError(it.optString("msg", ""))
                }
            } catch (e: JSONException) {
                Logger.log("Error in Parsing API Response: $e")
                listener.onError(e.message)
            }
        }
    }

    /**
     * Same handling as the greeting delete: the raw JSON goes to onSuccess only when "success" is
     * true.
     */
    private fun handleDeleteVoiceMailResponse(listener: ResponseListener, response: JSONObject?) {
        response?.let {
            try {
                if (it.getBoolean("success")) {
                    listener.onSuccess(it)
                } else {
                    Logger.log("Response Not Success")
                    listener.onError(it.optString("msg", ""))
                }
            } catch (e: JSONException) {
                Logger.log("Error in Parsing API Response: $e")
                listener.onError(e.message)
            }
        }
    }

    private fun handleDeleteVoiceMailError(listener: ResponseListener, error: VolleyError) {
        listener.onError(error.message)
        Logger.log("Error in API Response: $error")
    }

    /**
     * Logs the full greetings payload at debug level before checking the success flag.
     */
    private fun handleGetGreetingsResponse(listener: ResponseListener, response: JSONObject?) {
        response?.let {
            try {
                Logger.debug("GetGreetings Response : %s", it)

                if (it.getBoolean("success")) {
                    listener.onSuccess(it)
                } else {
                    Logger.log("Response Not Success")
                    listener.onError(it.optString("msg", ""))
                }
            } catch (e: JSONException) {
                Logger.log("Error in Parsing GetGreetings API Response: $e")
                listener.onError(e.message)
            }
        }
    }

    private fun handleGetGreetingsError(listener: ResponseListener, error: VolleyError) {
        listener.onError(error.message)
        Logger.log("Error in GetGreetings API Response: $error")
    }

    /**
     * Runs in the caller's coroutine context, so the caller picks the dispatcher; the Retrofit
     * call suspends without blocking. The file part is named after the greeting type's fileName,
     * and the username comes from Profile. Only IOException and HttpException are caught, so any
     * other exception reaches the caller.
     */
    suspend fun uploadFile(file: File, uploadGreetingType: GreetingType, listener: ResponseListener) {
        Logger.log("name : " + uploadGreetingType.fileName)
        Logger.log("file.name : " + file.name)
        try {
            // The whole file is the body of the part, sent with the multipart/form-data media
            // type.
            val requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
            val fileName = MultipartBody.Part.createFormData(uploadGreetingType.fileName, file.name, requestBody)
            // These four text parts all carry the same literal value.
            val username = RequestBody.create(MediaType.parse("multipart/form-data"), "upload")
            val sendUnikId = RequestBody.create(MediaType.parse("multipart/form-data"), "upload")
            val sendUnikPwd = RequestBody.create(MediaType.parse("multipart/form-data"), "upload")
            val directory = RequestBody.create(MediaType.parse("multipart/form-data"), "upload")

            val response = getGreetingsApi()
                .uploadFile(Profile.getUsername(context), fileName, username, sendUnikId, sendUnikPwd, directory)
            Logger.log("uploadFile response : $response")
            if (response.isSuccessful) {
                // A successful response with no body returns without calling either listener
                // method.
                listener.onSuccess(response.body() ?: return)
            } else {
                // Without an error body no callback is made. With one, the listener gets the
                // ResponseBody object's toString, not its content.
                response.errorBody()?.let {
                    listener.onError(it.toString())
                }

            }
        } catch (e: IOException) {
            // Network failures while sending or reading the upload land here and go to onError
            // with the exception message.
            e.printStackTrace()
            listener.onError(e.message)
        } catch (e: HttpException) {
            e.printStackTrace()
            listener.onError(e.message)
        }
    }

    /**
     * Queues an asynchronous request and returns at once; the outcome arrives later through
     * handleGetVoiceMailsResponse or handleGetVoiceMailsError. The listener parameter is named
     * response.
     */
    fun getVoiceMails(response: ResponseListener) {
        val requestManager = RequestManager.getInstance(context)
        val params = mutableMapOf<String, String>()
        params["username"] = Profile.getUsername(context)
        requestManager.addToRequestQueue(VoiceMailRequest(
            requestManager,
            VoiceMailRequest.VoiceMailAction.GetVoiceMails,
            null,
            params,
            { result -> handleGetVoiceMailsResponse(response, result) },
            { error -> handleGetVoiceMailsError(response, error) }))
    }

    /**
     * Sends the username together with the greeting type's fileName, the same value used for the
     * upload part name and the downloaded file name.
     */
    fun deleteGreetings(greetingType: GreetingType, responseListener: ResponseListener) {
        val requestManager = RequestManager.getInstance(context)
        val params = mutableMapOf<String, String>()
        params["username"] = Profile.getUsername(context)
        params["greetingType"] = greetingType.fileName
        requestManager.addToRequestQueue(VoiceMailRequest(
            requestManager,
            VoiceMailRequest.VoiceMailAction.DeleteGreetings,
            null,
            params,
            { response -> handleDeleteGreetingsResponse(responseListener, response) },
            { error -> handleDeleteGreetingsError(responseListener, error) }))
    }

    /**
     * Sends only voicemailId and no username, unlike the other Volley calls in this class.
     */
    fun deleteVoiceMail(voicemailId: String, responseListener: ResponseListener) {
        val requestManager = RequestManager.getInstance(context)
        val params = mutableMapOf<String, String>()
        params["voicemailId"] = voicemailId
        requestManager.addToRequestQueue(VoiceMailRequest(
            requestManager,
            VoiceMailRequest.VoiceMailAction.DeleteVoiceMail,
            null,
            params,
            { response -> handleDeleteVoiceMailResponse(responseListener, response) },
            { error -> handleDeleteVoiceMailError(responseListener, error) }))
    }

    /**
     * Returns the launched Job so the caller can cancel this one download. Listener calls made
     * inside withContext(Dispatchers.Main) run on the main thread; onError for a failed delete is
     * called from the IO dispatcher.
     */
    fun downloadGreeting(greetingType: GreetingType, responseListener: ResponseListener): Job {
        return coroutineScope.launch {

            // Get URL and parameters
            val body = mutableMapOf<String, String>()
            body["username"] = Profile.getUsername(context)
            body["greetingType"] = greetingType.fileName
            val params = hashMapOf<String, String>()
            params["username"] = Profile.getUsername(context)
            params["greetingType"] = greetingType.fileName
            // body and params hold the same two entries, and VoiceMailRequest.getUrl turns them
            // into the GET URL.
            val url = VoiceMailRequest.getUrl(context, VoiceMailRequest.VoiceMailAction.DownloadGreetings, body, params)

            // Create file
            val path = FilePaths.getGreetingDirectory()
            // Greetings are always saved as <greeting fileName>.m4a, so each download replaces the
            // previous copy for that type.
            var fileName = "${greetingType.fileName}.m4a"
            var file = File(path, fileName)

            if (file.exists()) {
                withContext(Dispatchers.IO) {
                    // If the delete fails, onError is reported and execution still goes on. The
                    // file still exists, so the creation loop below ends at once and the copy
                    // later overwrites the old content.
                    if (!file.delete()) {
                        Logger.log("Unable to delete output file")
                        responseListener.onError("Unable to delete existing file")
                    }
                }
            }

            // createFile turns false only when createNewFile throws. That exception is kept for
            // logging and for the final onError.
            var createFile = true
            var exception: IOException? = null
            // Repeats until the file exists. A false return from createNewFile, for example
            // because another writer created it first, is tested again by exists().
            while (!file.exists()) {
                try {
                    withContext(Dispatchers.IO) {
                        file.createNewFile()
                    }
                } catch (ex: IOException) {
                    // Get a different name for the file
                    createFile = false
                    exception = ex
                    break

                }
            }

            // Fallback naming after createNewFile threw: each round drops the last two characters
            // and tries again. For example "abc.m4a" (7) becomes "abc.m", then "abc", then "a".
            // Once the name is one character or empty and still fails, onError is called and the
            // download ends.
            while (!createFile) {
                Logger.debug("$exception, fileName = $fileName")
                fileName = if (fileName.length > 2)
                    fileName.substring(0, fileName.length - 2)
                else if (fileName.length == 2)
                    fileName.substring(0, fileName.length - 1)
                else {
                    withContext(Dispatchers.Main) {
                        responseListener.onError(exception?.message)
                    }
                    return@launch
                }

                createFile = true
                file = File(path, fileName)
                while (!file.exists()) {
                    try {
                        withContext(Dispatchers.IO) {
                            file.createNewFile()
                        }
                    } catch (ex: IOException) {
                        createFile = false
                        exception = ex
                        break
                    }
                }
            }

            // Every failure from opening the connection to copying the bytes lands in the catch
            // below, which deletes the partial file.
            try {
                // Open connection
                val urlConnection =
                    URL(url).openConnection() as HttpURLConnection
                // The app token is read once for each download and sent as a request header next
                // to the User-Agent from RequestManager.
                val t = RequestManager.getInstance(context).getAppToken()
                urlConnection.requestMethod = "GET"
                urlConnection.setRequestProperty("User-Agent", RequestManager.getUserAgent(context))
                urlConnection.setRequestProperty("X-frSIP-App-Token", t)
                urlConnection.useCaches = false
                // 150000 ms is 150 seconds, or 2.5 minutes, for both connect and read.
                urlConnection.connectTimeout = 150000
                urlConnection.readTimeout = 150000

                // Reading responseCode is what sends the request; it blocks this IO thread until
                // the headers arrive.
                val responseCode = urlConnection.responseCode
                Logger.debug("%s - %s", responseCode.toString(), urlConnection.responseMessage)
                // The empty placeholder file is removed, so a missing greeting leaves no zero-byte
                // file behind.
                if (responseCode == 404) {
                    file.delete()
                    withContext(Dispatchers.Main) {
                        responseListener.onError("Response Code : 404")
                    }
                    return@launch
                } else if (responseCode == 401) {
                    // The toast must be shown on the main thread, so this branch switches to Main
                    // before the broadcast and the error callback.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "Token is expired. Please sign in again.", Toast.LENGTH_SHORT).show()
                    }
                    // Sends a local broadcast with the sign-out action; only receivers registered
                    // with LocalBroadcastManager inside this process get it.
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"))
                    file.delete()
                    withContext(Dispatchers.Main) {
                        responseListener.onError("Response Code : 401 Token is expired")
                    }
                    return@launch
                } else if (urlConnection.inputStream == null) {
                    // Status codes other than 404 and 401 that are 400 or above make
                    // HttpURLConnection.inputStream throw IOException, so those cases go to the
                    // catch rather than here.
                    withContext(Dispatchers.Main) {
                        responseListener.onError("")
                    }
                    return@launch
                } else {

                    Logger.debug("contentLength: ${urlConnection.contentLength}, filename: ${file.name}")

                    val inputStream = urlConnection.inputStream

                    // use closes both streams even if a read or write throws. FileOutputStream
                    // truncates the file, so any older content is replaced.
                    inputStream.use { stream ->
                        BufferedOutputStream(FileOutputStream(file)).use { output ->
                            var bytesCopied: Long = 0
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            var bytes = stream.read(buffer)
                            // read returns -1 at end of stream and ends the loop; a 0-byte read
                            // writes nothing and loops again.
                            while (bytes >= 0) {
                                output.write(buffer, 0, bytes)
                                bytesCopied += bytes
                                bytes = stream.read(buffer)
                            }
                            bytesCopied
                        }
                    }
                }

                // Reached only through the streaming branch, because the other branches return
                // first. The caller receives the absolute or relative path exactly as the File
                // holds it.
                withContext(Dispatchers.Main) {

                    val result = JSONObject().put("path", file.path)
                    responseListener.onSuccess(result)
                }

                Logger.debug("Finish success")
            } catch (e: Exception) {
                // Alert user of failure
                e.printStackTrace()
                // Logs the exception and reports its message, which may be null; e.printStackTrace
                // only writes to standard error.
                Logger.error(e, "exception occurred")
                file.delete()
                withContext(Dispatchers.Main) {
                    responseListener.onError(e.message)
                }
            }
        }
    }

    /**
     * Same download flow as downloadGreeting, but it keeps existing files and picks a new numbered
     * name instead of deleting the old one. The extension depends on voiceMail.isVideo.
     */
    fun downloadVoiceMail(voiceMail: VoiceMail, responseListener: ResponseListener): Job {
        return coroutineScope.launch {
            // Get URL and parameters
            val body = mutableMapOf<String, String>()
            body["username"] = Profile.getUsername(context)
            body["voicemailId"] = voiceMail.voicemailId
            val params = hashMapOf<String, String>()
            params["username"] = Profile.getUsername(context)
            params["voicemailId"] = voiceMail.voicemailId
            val url = VoiceMailRequest.getUrl(context, VoiceMailRequest.VoiceMailAction.DownloadVoiceMail, body, params)

            // Create file
            val path = FilePaths.getVoiceMailDirectory()
            // For example, id "42" gives "42.mp3" for audio or "42.mp4" for video.
            val originalFileName = "${voiceMail.voicemailId}${if (voiceMail.isVideo) ".mp4" else ".mp3"}"
            var fileName = originalFileName
            var file = File(path, fileName)
            var i = 0
            // Adds an increasing counter until an unused name is found. If "42.mp3" exists, the
            // next try is "42_" followed by padTwoDigits(1) and ".mp3", then padTwoDigits(2), and
            // so on.
            while (file.exists()) {
                // Splitting on every dot keeps only the first and last pieces, so an id that
                // contains dots loses its middle segments in the numbered name.
                var split = Regex("\\.").split(originalFileName).toTypedArray()
                fileName = "${split[0]}_${AppSettings.padTwoDigits(++i)}.${split[split.size - 1]}"
                file = File(path, fileName)
            }

            var createFile = true
            var exception: IOException? = null
            // The name chosen above did not exist a moment ago, so this loop normally runs
            // createNewFile once. It breaks out only on IOException.
            while (!file.exists()) {
                try {
                    withContext(Dispatchers.IO) {
                        file.createNewFile()
                    }
                } catch (ex: IOException) {
                    // Get a different name for the file
                    createFile = false
                    exception = ex
                    break

                }
            }

            // Entered only after createNewFile threw. Each round removes two characters, or one
            // when exactly two remain, and tries again. For example, "42_01.mp3" becomes
            // "42_01.m", then "42_01", then "42_". When a one-character name also fails, onError
            // gets the last exception's message and the coroutine ends.
            while (!createFile) {
                Logger.debug("$exception, fileName = $fileName")
                fileName = if (fileName.length > 2)
                    fileName.substring(0, fileName.length - 2)
                else if (fileName.length == 2)
                    fileName.substring(0, fileName.length - 1)
                else {
                    withContext(Dispatchers.Main) {
                        responseListener.onError(exception?.message)
                    }
                    return@launch
                }

                createFile = true
                file = File(path, fileName)
                // Tries the shortened name. Another IOException sets createFile back to false, and
                // the outer loop shortens the name again.
                while (!file.exists()) {
                    try {
                        withContext(Dispatchers.IO) {
                            file.createNewFile()
                        }
                    } catch (ex: IOException) {
                        createFile = false
                        exception = ex
                        break
                    }
                }
            }

            try {
                // Open connection
                val urlConnection =
                    URL(url).openConnection() as HttpURLConnection
                val t = RequestManager.getInstance(context).getAppToken()
                urlConnection.requestMethod = "GET"
                urlConnection.setRequestProperty("User-Agent", RequestManager.getUserAgent(context))
                urlConnection.setRequestProperty("X-frSIP-App-Token", t)
                urlConnection.useCaches = false
                urlConnection.connectTimeout = 150000
                urlConnection.readTimeout = 150000

                // This blocks until the server answers, at most 150 seconds each for connect and
                // read.
                val responseCode = urlConnection.responseCode
                Logger.debug("%s - %s", responseCode.toString(), urlConnection.responseMessage)
                // A 404 deletes the placeholder so the voicemail folder does not collect empty
                // files.
                if (responseCode == 404) {
                    file.delete()
                    withContext(Dispatchers.Main) {
                        responseListener.onError("Response Code : 404")
                    }
                    return@launch
                } else if (responseCode == 401) {
                    // Shows the expiry toast on the main thread, then sends the sign-out
                    // broadcast, deletes the placeholder and reports the 401 to the listener.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "Token is expired. Please sign in again.", Toast.LENGTH_SHORT).show()
                    }
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"))
                    file.delete()
                    withContext(Dispatchers.Main) {
                        responseListener.onError("Response Code : 401 Token is expired")
                    }
                    return@launch
                } else if (urlConnection.inputStream == null) {
                    // The listener receives an empty string here, with no status code in it.
                    withContext(Dispatchers.Main) {
                        responseListener.onError("")
                    }
                    return@launch
                } else {

                    Logger.debug("contentLength: ${urlConnection.contentLength}, filename: ${file.name}")

                    val inputStream = urlConnection.inputStream

                    // Same buffered copy as in downloadGreeting; the file is written from the
                    // start.
                    inputStream.use { stream ->
                        BufferedOutputStream(FileOutputStream(file)).use { output ->
                            var bytesCopied: Long = 0
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            var bytes = stream.read(buffer)
                            while (bytes >= 0) {
                                output.write(buffer, 0, bytes)
                                bytesCopied += bytes
                                bytes = stream.read(buffer)
                            }
                            bytesCopied
                        }
                    }
                }

                // Success reports the file name actually used, which may carry a counter suffix or
                // be shortened, so callers must use "path" rather than rebuild the name.
                withContext(Dispatchers.Main) {

                    val result = JSONObject().put("path", file.path)
                    responseListener.onSuccess(result)
                }

                Logger.debug("Finish success")
            } catch (e: Exception) {
                // Alert user of failure
                e.printStackTrace()
                Logger.error(e, "exception occurred")
                // Removes the partial or empty file before reporting, so a failed download leaves
                // no file behind.
                file.delete()
                withContext(Dispatchers.Main) {
                    responseListener.onError(e.message)
                }
            }
        }
    }

    /**
     * Same request shape as getVoiceMails, but with the GetGreetings action and handlers.
     */
    fun getGreetings(response: ResponseListener) {
        val requestManager = RequestManager.getInstance(context)
        val params = mutableMapOf<String, String>()
        params["username"] = Profile.getUsername(context)
        requestManager.addToRequestQueue(VoiceMailRequest(
            requestManager,
            VoiceMailRequest.VoiceMailAction.GetGreetings,
            null,
            params,
            { result -> handleGetGreetingsResponse(response, result) },
            { error -> handleGetGreetingsError(response, error) }))
    }

    /**
     * Marks a voicemail as read. It is the only request here that sends a body map as well as the
     * query parameters.
     */
    fun readVoiceMail(voicemailId: String, responseListener: ResponseListener) {
        val requestManager = RequestManager.getInstance(context)
        val params = mutableMapOf<String, String>()
        params["username"] = Profile.getUsername(context)
        params["voicemailId"] = voicemailId
        val body = mutableMapOf<String, String>()
        // The value is the string "true", because the body map holds only strings.
        body["read"] = "true"
        requestManager.addToRequestQueue(VoiceMailRequest(
            requestManager,
            VoiceMailRequest.VoiceMailAction.ReadVoiceMail,
            body,
            params,
            { response -> handleReadVoiceMailResponse(responseListener, response) },
            { error -> handleReadVoiceMailError(responseListener, error) }))
    }
}
