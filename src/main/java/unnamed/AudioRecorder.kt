/*
 * Holds one MediaRecorder at a time in recorder, with outputFile beside it. Both are set only
 * after start() succeeds and are cleared at the top of stop(), so isRecording is false from the
 * moment stop() begins. The callback must be set before stop(), because stop() takes and clears it
 * whatever the outcome.
 */
package unnamed

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * Records the microphone to an AAC file in an MPEG-4 container (.m4a). start() begins a
 * recording; stop() ends it and hands the result to the callback set at that moment: onSuccess
 * with the file's path, or onFailure when nothing usable was recorded. The callback is used for
 * one result only and then dropped, so a later stop() (a cancel) does not report to it again.
 */
class AudioRecorder(private val context: Context) {

    interface Callback {
        fun onFailure(eMessage: String)
        fun onSuccess(audioPath: String)
    }

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var callback: Callback? = null

    val isRecording: Boolean
        get() = recorder != null

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    /**
     * Starts recording into file, replacing what it holds. A recording still running is stopped
     * first (its result goes to the callback). Throws IOException when the recorder cannot be
     * prepared, e.g. the file cannot be written; nothing is recording then.
     */
    fun start(file: File) {
        // Stopping first also uses up the current callback, so the new recording reports to nobody
        // unless setCallback is called again.
        if (recorder != null) stop()
        @Suppress("DEPRECATION")
        val mediaRecorder = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
        try {
            // The calls follow the order MediaRecorder requires: source, format, encoder, file,
            // then prepare and start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setOutputFile(file.path)
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (e: Exception) {
            // A half-set-up recorder is released before rethrowing. The fields are still null
            // then, so isRecording stays false.
            mediaRecorder.release()
            throw e
        }
        recorder = mediaRecorder
        outputFile = file
        Logger.debug("Recording to %s", file.path)
    }

    /**
     * Ends the recording and reports it. With no recording running, the callback hears
     * onFailure.
     */
    fun stop() {
        val mediaRecorder = recorder
        val file = outputFile
        // Cleared before stopping, so a callback that calls start() again finds no recorder to
        // stop.
        recorder = null
        outputFile = null
        val listener = callback
        callback = null
        if (mediaRecorder == null || file == null) {
            listener?.onFailure("Not recording")
            return
        }
        try {
            mediaRecorder.stop()
            listener?.onSuccess(file.path)
        } catch (e: RuntimeException) {
            // MediaRecorder.stop throws when it received no data, e.g. when stopped right away
            Logger.error(e, "Recording failed")
            // The partial file is removed so no unplayable clip is left behind.
            file.delete()
            listener?.onFailure(e.message ?: "Recording failed")
        } finally {
            // Released on both paths; a released MediaRecorder cannot be used again.
            mediaRecorder.release()
        }
    }
}
