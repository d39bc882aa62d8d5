/*
 * Drives an AudioRecorder from touch events on one button. A press starts recording after a
 * permission check; a release stops recording and keeps the clip; a long slide left or a cancelled
 * gesture stops recording and drops the clip. A main-thread Handler refreshes the timer text while
 * recording. Whether to keep or drop the clip is fixed at stop time and applied when the recorder
 * reports the finished file.
 */
package unnamed

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import java.io.File

/**
 * The hold-to-record button of a conversation: pressing [recordButton] records a voice clip into
 * the chat's voice clip folder while [timerView] counts the seconds and [instructionView] tells
 * how to cancel; releasing sends it ([Listener.onAudioRecorded]), sliding away or a clip shorter
 * than a second drops it. Without the microphone permission the screen is asked to get it.
 */
@SuppressLint("ClickableViewAccessibility")
class VoiceClipRecorder(
    private val activity: Activity,
    private val recordButton: View,
    private val timerView: TextView,
    private val instructionView: TextView
) {

    interface Listener {
        fun onAudioRecorded(path: String?)
        fun onRecordingStarted()
        fun onRecordingStopped()
        /**
         * position carries the MICROPHONE number, so the screen knows which permission to ask for.
         */
        fun onPermissionRequired(position: Int)
    }

    private val recorder = AudioRecorder(activity)
    /**
     * Posts to the main looper, so tick may touch timerView.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var listener: Listener? = null
    /**
     * elapsedRealtime at start, which system clock changes don't affect. It drives both the timer
     * and the minimum length check.
     */
    private var startedAt = 0L
    /**
     * Screen x where the press began, used to measure how far the finger has slid left.
     */
    private var downX = 0f
    /**
     * Marks the current gesture's clip to be dropped.
     */
    private var cancelled = false

    private val tick = object : Runnable {
        override fun run() {
            // Whole seconds since start, shown as minutes:seconds; 75 s shows "1:15".
            val seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000
            timerView.text = String.format("%d:%02d", seconds / 60, seconds % 60)
            handler.postDelayed(this, 500)
        }
    }

    init {
        timerView.visibility = View.GONE
        instructionView.visibility = View.GONE
        // The touch listener returns true for every event, so the button's own click handling
        // never runs.
        recordButton.setOnTouchListener { _, event -> onTouch(event) }
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    val isRecording: Boolean
        get() = recorder.isRecording

    private fun onTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                start()
            }
            // Drops the clip once the finger is further left of its down point than
            // CANCEL_DISTANCE button widths; on a 100 px button, that is more than 200 px. A move
            // to the right gives a negative difference and never cancels.
            MotionEvent.ACTION_MOVE -> if (isRecording && downX - event.rawX > recordButton.width * CANCEL_DISTANCE) {
                cancelled = true
                stop()
            }
            // stop returns at once whenever isRecording is false, so a release after a slide
            // cancel or a refused permission has no further effect.
            MotionEvent.ACTION_UP -> stop()
            MotionEvent.ACTION_CANCEL -> {
                cancelled = true
                stop()
            }
        }
        // Consuming ACTION_DOWN is what makes Android send this view the MOVE, UP and CANCEL
        // events that follow.
        return true
    }

    private fun start() {
        // Without the permission nothing records; the listener is asked to obtain it, and the user
        // must press again.
        if (!PermissionUtils.hasPermission(activity, MICROPHONE)) {
            listener?.onPermissionRequired(MICROPHONE)
            return
        }
        val file = File(ImageFileDirectory.audioDirectory(), "voice_" + System.currentTimeMillis() + ".m4a")
        try {
            recorder.start(file)
        } catch (e: Exception) {
            Logger.error(e, "Cannot record a voice clip")
            return
        }
        // Cleared only after a successful start, so a cancel from the previous gesture can't drop
        // this clip.
        cancelled = false
        startedAt = SystemClock.elapsedRealtime()
        timerView.visibility = View.VISIBLE
        instructionView.visibility = View.VISIBLE
        handler.post(tick)
        listener?.onRecordingStarted()
    }

    private fun stop() {
        if (!isRecording) return
        handler.removeCallbacks(tick)
        timerView.visibility = View.GONE
        instructionView.visibility = View.GONE
        // A clip of 999 ms is dropped, and one of 1000 ms is kept.
        val tooShort = SystemClock.elapsedRealtime() - startedAt < MIN_DURATION
        val drop = cancelled || tooShort
        // The callback is set before recorder.stop, so this clip's result reaches a callback that
        // already knows what to do. drop is captured as a value rather than read again later.
        recorder.setCallback(object : AudioRecorder.Callback {
            override fun onFailure(eMessage: String) {
                Logger.warn("Voice clip not recorded: %s", eMessage)
            }

            override fun onSuccess(audioPath: String) {
                if (drop) {
                    File(audioPath).delete()
                } else {
                    listener?.onAudioRecorded(audioPath)
                }
            }
        })
        recorder.stop()
        // Called whether the clip is kept, dropped or later reported as failed.
        listener?.onRecordingStopped()
    }

    companion object {
        /** PermissionUtils' number of the microphone. */
        private const val MICROPHONE = 3
        private const val MIN_DURATION = 1000L
        /**
         * Measured in button widths.
         */
        private const val CANCEL_DISTANCE = 2f
    }
}
