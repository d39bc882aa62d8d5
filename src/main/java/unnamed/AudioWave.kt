/*
 * Shares one MediaPlayer, the row position it plays and that row's callback. play either toggles
 * pause on that player, or tears it down and builds a new one. stop() clears all three before
 * releasing the player and reports the stopped row as paused. Completion goes through finished, so
 * a player whose row is no longer current changes nothing.
 */
package unnamed

import android.media.MediaPlayer
import java.io.File

/**
 * Plays the voice clips of a message list, one at a time. [play] of the clip playing pauses it;
 * of another one stops that one first. The callback hears (position, paused) for every change, so
 * the rows can show play or pause.
 */
class AudioWave {

    private var player: MediaPlayer? = null
    /**
     * -1 while nothing plays; no row has that position.
     */
    private var position = -1
    private var callback: ((Int, Boolean) -> Unit)? = null

    fun play(position: Int, file: File, callback: (Int, Boolean) -> Unit) {
        val current = player
        if (current != null && this.position == position) {
            if (current.isPlaying) {
                current.pause()
                callback(position, true)
            } else {
                current.start()
                callback(position, false)
            }
            return
        }
        stop()
        val mediaPlayer = MediaPlayer()
        try {
            mediaPlayer.setDataSource(file.path)
            // When the clip ends, stop() runs and the row hears that it is paused.
            mediaPlayer.setOnCompletionListener { finished(position) }
            mediaPlayer.prepare()
            mediaPlayer.start()
        } catch (e: Exception) {
            Logger.error(e, "Cannot play %s", file.path)
            mediaPlayer.release()
            // A clip that fails to start is reported as paused. The previous clip was already
            // stopped above.
            callback(position, true)
            return
        }
        player = mediaPlayer
        this.position = position
        this.callback = callback
        callback(position, false)
    }

    /** Stops the clip playing, if any. */
    fun stop() {
        val current = player ?: return
        val stopped = position
        val listener = callback
        player = null
        position = -1
        callback = null
        try {
            // stop() throws IllegalStateException in states that cannot stop; the player is
            // released either way.
            current.stop()
        } catch (e: IllegalStateException) {
            Logger.debug("Player already stopped")
        }
        current.release()
        listener?.invoke(stopped, true)
    }

    /** As [stop]; the list is going away. */
    fun release() = stop()

    private fun finished(position: Int) {
        if (this.position == position) stop()
    }
}
