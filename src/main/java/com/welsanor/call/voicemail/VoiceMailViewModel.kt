/*
 * Exposes the mailbox from VoiceMailRepository as LiveData through accessor functions. Selection
 * lives in each VoiceMail's isSelected flag, and publishSelection derives selectedVoiceMails from
 * those flags after every change. Deletes and read marks change the list only after the server
 * agrees. Message files are fetched once into the path that localFile names, and later plays reuse
 * that file.
 */
package com.welsanor.call.voicemail

import android.app.Application
import android.widget.ImageView
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.Job
import org.json.JSONArray
import org.json.JSONObject
import unnamed.AvatarLoader
import unnamed.FilePaths
import unnamed.Logger
import unnamed.VoiceMail
import java.io.File

/**
 * State of the voicemail list: the messages, the selection and edit mode, a pending call back and
 * the video to open. The list is loaded when the model is made and on refresh().
 */
class VoiceMailViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Result of loadMediaPath: onSuccess gets the file's path, and onFailure gets a reason that
     * may be "".
     */
    interface MediaPathCallback {
        fun onFailure(errorMsg: String)
        fun onSuccess(data: String)
    }

    private val repository = VoiceMailRepository(application)
    /**
     * Jobs of voicemail downloads still running; finished ones are pruned on each new download,
     * and the rest are cancelled in onCleared.
     */
    private val downloads = mutableListOf<Job>()

    private val voiceMails = MutableLiveData<List<VoiceMail>>(emptyList())
    private val selectedVoiceMails = MutableLiveData<List<VoiceMail>>(emptyList())
    private val refreshing = MutableLiveData(false)
    private val callRequest = MutableLiveData(false)
    private val videoPath = MutableLiveData("")
    /**
     * startAudioCall sets these before raising callRequest, so an observer of callRequest reads
     * the new contact.
     */
    private var callNumber = ""
    private var callName = ""

    /**
     * True while the list shows check boxes for picking messages to delete or mark as read.
     */
    val editMode = MutableLiveData(false)

    init {
        refresh()
    }

    fun voiceMails(): MutableLiveData<List<VoiceMail>> = voiceMails
    fun selectedVoiceMails(): MutableLiveData<List<VoiceMail>> = selectedVoiceMails
    fun refreshing(): MutableLiveData<Boolean> = refreshing
    fun callRequest(): MutableLiveData<Boolean> = callRequest
    fun videoPath(): MutableLiveData<String> = videoPath
    fun editMode(): MutableLiveData<Boolean> = editMode
    fun callNumber(): String = callNumber
    fun callName(): String = callName

    /**
     * Reloads the mailbox. The new list has nothing selected.
     */
    fun refresh() {
        refreshing.value = true
        repository.getVoiceMails(object : VoiceMailRepository.ResponseListener {
            override fun onSuccess(response: JSONObject) {
                val list = parseVoiceMails(response.optJSONArray("voicemails"))
                Logger.debug("%s voicemails", list.size)
                voiceMails.value = list
                // The parsed list holds new objects, so the previous selection no longer applies
                // and is emptied.
                selectedVoiceMails.value = emptyList()
                refreshing.value = false
            }

            override fun onError(error: String?) {
                Logger.error("Unable to load voicemails: %s", error)
                // On error the old list and selection stay and no message is set.
                refreshing.value = false
            }
        })
    }

    fun toggleSelected(position: Int) {
        val voiceMail = voiceMails.value?.getOrNull(position) ?: return
        // Selection is stored on the item itself, and publishSelection rebuilds the selected list
        // from these flags.
        voiceMail.isSelected = !voiceMail.isSelected
        publishSelection()
    }

    fun selectAll() {
        voiceMails.value?.forEach { it.isSelected = true }
        publishSelection()
    }

    fun clearSelection() {
        voiceMails.value?.forEach { it.isSelected = false }
        publishSelection()
    }

    private fun publishSelection() {
        // Recomputed from the flags in list order, so selectedVoiceMails always matches the items'
        // isSelected values.
        selectedVoiceMails.value = voiceMails.value.orEmpty().filter { it.isSelected }
    }

    /**
     * Asks the screen to call the sender of the message back.
     */
    fun startAudioCall(position: Int) {
        val voiceMail = voiceMails.value?.getOrNull(position) ?: return
        callNumber = voiceMail.contactId()
        callName = voiceMail.contactName()
        // callRequest is only raised here and never lowered in this class.
        callRequest.value = true
    }

    fun deleteVoiceMail(position: Int) {
        voiceMails.value?.getOrNull(position)?.let { delete(it) }
    }

    fun deleteSelectedVoiceMails() {
        // Each message is sent on its own, and each leaves the list when its own reply succeeds,
        // so a partial failure removes only some of them.
        selectedVoiceMails.value.orEmpty().forEach { delete(it) }
    }

    /**
     * Deletes the message on the server; once the server agrees it leaves the list, and its
     * downloaded file is removed.
     */
    private fun delete(voiceMail: VoiceMail) {
        repository.deleteVoiceMail(voiceMail.voicemailId, object : VoiceMailRepository.ResponseListener {
            override fun onSuccess(response: JSONObject) {
                localFile(voiceMail).delete()
                // Removes by identity. If a refresh replaced the list in the meantime, the old
                // object is not found and the new list is kept as it is.
                voiceMails.value = voiceMails.value.orEmpty().filter { it !== voiceMail }
                // Republished so the deleted message also leaves selectedVoiceMails.
                publishSelection()
            }

            override fun onError(error: String?) {
                Logger.error("Unable to delete voicemail %s: %s", voiceMail.voicemailId, error)
            }
        })
    }

    fun markAsRead(unread: List<VoiceMail>) {
        unread.forEach { markAsRead(it) }
    }

    private fun markAsRead(voiceMail: VoiceMail) {
        repository.readVoiceMail(voiceMail.voicemailId, object : VoiceMailRepository.ResponseListener {
            override fun onSuccess(response: JSONObject) {
                voiceMail.isRead = true
                // The same list is set again because only a field inside an item changed, and this
                // notifies the observers.
                voiceMails.value = voiceMails.value
            }

            override fun onError(error: String?) {
                Logger.error("Unable to mark voicemail %s as read: %s", voiceMail.voicemailId, error)
            }
        })
    }

    /**
     * Gives the path of the message's file, downloading it the first time. A message is heard
     * once it is fetched, so an unread one is marked as read on the server.
     */
    fun loadMediaPath(position: Int, callback: MediaPathCallback) {
        val voiceMail = voiceMails.value?.getOrNull(position)
        if (voiceMail == null) {
            callback.onFailure("No voicemail at $position")
            return
        }
        val file = localFile(voiceMail)
        // A missing file has length 0, so only a non-empty earlier copy skips the download.
        if (file.length() > 0) {
            if (!voiceMail.isRead) markAsRead(voiceMail)
            callback.onSuccess(file.path)
            return
        }
        downloads.removeAll { it.isCompleted }
        downloads += repository.downloadVoiceMail(voiceMail, object : VoiceMailRepository.ResponseListener {
            override fun onSuccess(response: JSONObject) {
                if (!voiceMail.isRead) markAsRead(voiceMail)
                // The path comes from the repository, which may differ from localFile when that
                // name is already taken.
                callback.onSuccess(response.getString("path"))
            }

            override fun onError(error: String?) {
                callback.onFailure(error ?: "")
            }
        })
    }

    fun openVideo(path: String) {
        videoPath.value = path
    }

    fun loadImage(imageView: ImageView, contactId: String, onlineIndicator: Boolean, placeholder: Int) {
        AvatarLoader.load(getApplication(), imageView, contactId, placeholder, onlineIndicator)
    }

    /**
     * Where the repository saves the message when its name is free.
     */
    private fun localFile(voiceMail: VoiceMail) =
        File(FilePaths.getVoiceMailDirectory(), "${voiceMail.voicemailId}${if (voiceMail.isVideo) ".mp4" else ".mp3"}")

    private fun parseVoiceMails(array: JSONArray?): List<VoiceMail> {
        val list = mutableListOf<VoiceMail>()
        for (i in 0 until (array?.length() ?: 0)) {
            // A null array gives an empty list, and entries that are not objects are skipped.
            array?.optJSONObject(i)?.let { list += VoiceMail.fromJson(it) }
        }
        return list
    }

    override fun onCleared() {
        // Cancels downloads still running, so no callback arrives after the screen is gone.
        downloads.forEach { it.cancel() }
        super.onCleared()
    }
}
