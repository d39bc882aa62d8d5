/*
 * Turns the voicemail server's greetings API, through VoiceMailRepository, into LiveData for the
 * screen. Uploads run in viewModelScope, and their outcome is read once the IO block returns.
 * Success reloads through refresh; failure puts a reason in message. Playback and recording hand
 * file paths back through Callback, and downloads are tracked as Jobs so they can be cancelled
 * when the model is cleared. A row's local copy is the file that localFile names for its type.
 */
package com.welsanor.call.voicemail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.welsanor.call.R
import com.welsanor.call.voicemail.data.GreetingType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import unnamed.FilePaths
import unnamed.Greeting
import unnamed.Logger
import java.io.File

/**
 * State of the greetings list: one row per greeting type, uploaded or not. Greetings are uploaded
 * from a picked audio file (pickAudioRequest asks the screen to open the picker) or from a
 * recording, played from a downloaded copy, and deleted. The list is loaded when the model is
 * made and again after every change.
 */
class GreetingsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Result of loadGreetingAudio and prepareRecordingFile: onSuccess gets a file path, and
     * onFailure gets a reason that may be "".
     */
    interface Callback {
        fun onFailure(eMessage: String)
        fun onSuccess(audioPath: String)
    }

    private val repository = VoiceMailRepository(application)
    /**
     * Jobs of greeting downloads still running; finished ones are dropped on each new download,
     * and the rest are cancelled in onCleared.
     */
    private val downloads = mutableListOf<Job>()
    /**
     * Remembered between the picker request and the picked file's upload; UNAVAILABLE until
     * uploadGreeting(type) first sets it.
     */
    private var uploadGreetingType = GreetingType.UNAVAILABLE

    val greetings = MutableLiveData<List<Greeting>>(emptyList())
    val refreshing = MutableLiveData(false)

    /**
     * Set to true and straight back to false: the screen's observer sees the request once, and a
     * screen made again later does not open the picker a second time.
     */
    val pickAudioRequest = MutableLiveData(false)

    /**
     * A failure to show the user; "" when there is none to show.
     */
    val message = MutableLiveData("")

    init {
        refresh()
    }

    fun refresh() {
        refreshing.value = true
        repository.getGreetings(object : VoiceMailRepository.ResponseListener {
            override fun onSuccess(response: JSONObject) {
                // greetingsFrom always gives one row per type, so the list never shrinks to only
                // the uploaded ones.
                greetings.value = greetingsFrom(response)
                refreshing.value = false
            }

            override fun onError(error: String?) {
                Logger.error("Unable to load greetings: %s", error)
                refreshing.value = false
                // A null error still clears the spinner but leaves message at "", so nothing is
                // shown.
                message.value = error ?: ""
            }
        })
    }

    /**
     * The type the picked file will be uploaded as.
     */
    fun greetingType(): GreetingType = uploadGreetingType

    /**
     * Starts an upload from a file: remembers the type and asks the screen for an audio file.
     */
    fun uploadGreeting(type: GreetingType) {
        uploadGreetingType = type
        pickAudioRequest.value = true
        pickAudioRequest.value = false
    }

    /**
     * Uploads file as the greeting of type, then reloads the list. With deleteAfterUpload the file
     * (a temporary copy) is removed once sent, whatever the outcome.
     */
    fun uploadGreeting(file: File, type: GreetingType, deleteAfterUpload: Boolean) {
        refreshing.value = true
        viewModelScope.launch {
            // The listener fills these, and they are read only after withContext returns, so only
            // a listener call made before uploadFile returns decides the outcome.
            var result: JSONObject? = null
            var failure: String? = null
            withContext(Dispatchers.IO) {
                repository.uploadFile(file, type, object : VoiceMailRepository.ResponseListener {
                    override fun onSuccess(response: JSONObject) {
                        result = response
                    }

                    override fun onError(error: String?) {
                        failure = error ?: ""
                    }
                })
                // Runs on the IO thread after the upload call, whether it succeeded or not.
                if (deleteAfterUpload) file.delete()
            }
            // Only an explicit "success": true counts; a response without it is handled as a
            // failure.
            if (result?.optBoolean("success") == true) {
                refresh()
            } else {
                refreshing.value = false
                // The reason shown is the listener's error if non-empty, else the server's "msg",
                // else the generic string. With failure "" and msg "Too long", the user sees "Too
                // long".
                message.value = failure?.takeIf { it.isNotEmpty() } ?: result?.optString("msg")?.takeIf { it.isNotEmpty() }
                    ?: getApplication<Application>().getString(R.string.greeting_upload_failed)
            }
        }
    }

    /**
     * Uploads a recorded greeting. The recording is kept by default: it is the greeting's local
     * copy.
     */
    @JvmOverloads
    fun uploadRecording(file: File, type: GreetingType, deleteAfterUpload: Boolean = false) {
        // JvmOverloads gives Java callers a three-argument and a two-argument form.
        uploadGreeting(file, type, deleteAfterUpload)
    }

    fun deleteGreeting(type: GreetingType) {
        repository.deleteGreetings(type, object : VoiceMailRepository.ResponseListener {
            override fun onSuccess(response: JSONObject) {
                // The local copy is removed only once the server has deleted the greeting. On
                // error the file and list stay as they were.
                localFile(type).delete()
                refresh()
            }

            override fun onError(error: String?) {
                Logger.error("Unable to delete greeting %s: %s", type.fileName, error)
                message.value = error ?: ""
            }
        })
    }

    /**
     * Downloads the greeting of the row (replacing an older copy) and gives the file's path.
     */
    fun loadGreetingAudio(position: Int, callback: Callback) {
        // An out-of-range position, or no list at all, fails at once without starting a download.
        val greeting = greetings.value?.getOrNull(position)
        if (greeting == null) {
            callback.onFailure("No greeting at $position")
            return
        }
        downloads.removeAll { it.isCompleted }
        downloads += repository.downloadGreeting(greeting.type, object : VoiceMailRepository.ResponseListener {
            override fun onSuccess(response: JSONObject) {
                callback.onSuccess(response.getString("path"))
            }

            override fun onError(error: String?) {
                callback.onFailure(error ?: "")
            }
        })
    }

    /**
     * Gives the path a recording of the row's greeting is made at: the greeting's local copy.
     */
    fun prepareRecordingFile(position: Int, callback: Callback) {
        val greeting = greetings.value?.getOrNull(position)
        val file = greeting?.let { localFile(it.type) }
        // Fails when no row is at position or the greeting directory does not already exist; no
        // directory is created here.
        if (file == null || file.parentFile?.isDirectory != true) {
            callback.onFailure("No place to record greeting $position")
        } else {
            callback.onSuccess(file.path)
        }
    }

    /**
     * One fixed file per type, for example fileName plus ".m4a", so a new recording of a type
     * overwrites the previous one.
     */
    private fun localFile(type: GreetingType) = File(FilePaths.getGreetingDirectory(), "${type.fileName}.m4a")

    override fun onCleared() {
        // Stops downloads still running, so their callbacks do not reach a screen that is gone.
        downloads.forEach { it.cancel() }
        super.onCleared()
    }

    companion object {
        /**
         * The rows for a greetings response: one per greeting type, in the types' order. A type
         * listed in "greetings" ({"type", "fileName", "duration"}) is uploaded, with its file name
         * and whole seconds; the others are offered for upload.
         */
        @JvmStatic
        fun greetingsFrom(response: JSONObject): List<Greeting> {
            val array = response.optJSONArray("greetings")
            val uploaded = mutableMapOf<GreetingType, JSONObject>()
            // A missing "greetings" array runs the loop zero times, and every row comes back as
            // missing.
            for (i in 0 until (array?.length() ?: 0)) {
                val item = array?.optJSONObject(i) ?: continue
                // Entries that are not objects or whose type is unknown are dropped. If a type
                // appears twice, the later entry wins.
                GreetingType.fromFileName(item.optString("type"))?.let { uploaded[it] = item }
            }
            // Rows follow the declaration order of GreetingType, whatever order the server listed
            // them in.
            return GreetingType.values().map { type ->
                uploaded[type]?.let {
                    // The duration is cut to a whole number of seconds and kept as text: 42 gives
                    // "42", and a missing duration gives "0".
                    Greeting(type, it.optString("fileName"), it.optLong("duration", 0).toString(), true)
                } ?: Greeting.missing(type)
            }
        }
    }
}
