/*
 * The listener holds only the adapter, so one instance can serve every row: on each change it
 * looks up the playing row and compares that row's seek bar with the one that moved.
 */
package com.welsanor.call.voicemail;

import android.widget.SeekBar;

/**
 * Seeks the greetings player when the user drags the seek bar of the playing row (the only row
 * whose seek bar is enabled). Progress is in milliseconds, as the bar's max is the duration.
 */
public final class GreetingsSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    private final GreetingsAdapter adapter;

    public GreetingsSeekBarListener(GreetingsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code arrives with fromUser false and never seeks, and neither does a
        // drag on any other row's bar.
        if (fromUser && adapter.getPlayingHolder() != null && adapter.getPlayingHolder().getPlaySeekBar() == seekBar) {
            adapter.mediaPlayer.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
