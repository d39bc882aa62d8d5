/*
 * Keeps at most one recorded call, in a single shared RecorderControls reached through controls.
 * recordedCall and paused are the whole state: starting another call's recording first ends the
 * current one, pausing and resuming act only on the held call, and stop clears both. The automatic
 * recording preference is read through the application that LinphoneManager holds, so it reads
 * false when no manager exists.
 */
package unnamed

import android.content.Context
import android.media.AudioManager
import android.preference.PreferenceManager
import com.welsanor.call.LinphoneManager
import org.linphone.core.Call

/**
 * Recording of calls. One call is recorded at a time; its recording can be paused and resumed.
 * With automatic recording on, a call is recorded from the moment it rings.
 */
class CallRecorder {

    class RecorderControls {
        private var recordedCall: Call? = null
        private var paused = false

        private fun context(): Context? = LinphoneManager.getInstance()?.let { LinphoneManager.getApplication(it) }

        /**
         * Automatic recording of every call, a setting off by default.
         */
        fun isEnabled(): Boolean =
            context()?.let { PreferenceManager.getDefaultSharedPreferences(it).getBoolean(AUTO_RECORD_KEY, false) } ?: false

        fun record(call: Call, automatic: Boolean) {
            // Asking again for the call already held does nothing, so repeated events never
            // restart its recording.
            if (recordedCall !== call) startNewRecording(call, automatic)
        }

        fun isSpeakerOn(call: Call?): Boolean =
            (context()?.getSystemService(Context.AUDIO_SERVICE) as AudioManager?)?.isSpeakerphoneOn ?: false

        /**
         * Ends the recording of the call (of any call when null).
         */
        fun stop(call: Call?, automatic: Boolean) {
            val recorded = recordedCall ?: return
            // A null call ends whatever is being recorded. Any other call leaves the recording
            // running.
            if (call == null || call === recorded) {
                recorded.stopRecording()
                recordedCall = null
                paused = false
            }
        }

        fun isCallRecorded(call: Call?): Boolean = call != null && call === recordedCall

        /**
         * This asks the engine, so a paused recording reads false here while isPaused reads true.
         */
        fun isRecordingActive(): Boolean = recordedCall?.isRecording() ?: false

        fun isPaused(): Boolean = paused

        fun startNewRecording(call: Call, byUser: Boolean) {
            // Any earlier recording is ended first, so these controls never hold two recordings.
            stop(null, byUser)
            recordedCall = call
            paused = false
            call.startRecording()
        }

        fun startRecording(call: Call, byUser: Boolean) {
            // For the held call this restarts recording in place; for any other call it moves the
            // recording over to the new one.
            if (call === recordedCall) call.startRecording() else startNewRecording(call, byUser)
            paused = false
        }

        /**
         * Pauses the recording; it goes on with resumeRecording.
         */
        fun stopRecording(call: Call, byUser: Boolean) {
            if (call !== recordedCall) return
            call.stopRecording()
            // Unlike stop, this keeps recordedCall, so resumeRecording can continue with the same
            // call.
            paused = true
        }

        fun resumeRecording(call: Call, byUser: Boolean) {
            if (call !== recordedCall) return
            call.startRecording()
            paused = false
        }
    }

    companion object {
        private const val AUTO_RECORD_KEY = "com.welsanor.key.call.auto_record"

        @JvmField
        val controls = RecorderControls()
    }
}
