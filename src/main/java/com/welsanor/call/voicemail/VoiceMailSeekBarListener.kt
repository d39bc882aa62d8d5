/*
 * One listener per row: it seeks only while the adapter's current holder is this very row's
 * holder, compared by identity, and only for drags by the user.
 */
package com.welsanor.call.voicemail

import android.widget.SeekBar

/**
 * Seeks the voicemail player when the user drags the seek bar of the playing row (the only row
 * whose seek bar is enabled). Progress is in milliseconds, as the bar's max is the duration.
 */
class VoiceMailSeekBarListener(
    private val adapter: VoiceMailListAdapter,
    private val holder: VoiceMailListAdapter.VoiceMailViewHolder
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress set from code, or a drag on a row that is not playing, leaves the player alone.
        if (fromUser && adapter.holder === holder) {
            adapter.player.seekTo(progress)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

    override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
}
