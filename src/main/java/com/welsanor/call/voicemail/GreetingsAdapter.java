/*
 * Drives a RecyclerView list of voicemail greetings in which each row can play its stored audio,
 * record a replacement, upload or delete it. One MediaPlayer and one AudioRecorder serve all rows.
 * The adapter tracks which row owns each through a position index (-1 for none) plus the view
 * holder currently showing that row, and onBindViewHolder reattaches these when rows are recycled.
 * Row buttons hand work to the view model: playback asks it for an audio path and prepares the
 * player asynchronously, recording asks it for a target file, and stopping hands the finished file
 * to it for upload. Two Handler-posted tasks refresh the play seek bar and the recording timer
 * every 100 ms until their callbacks are removed.
 */
package com.welsanor.call.voicemail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.call.R;
import com.welsanor.call.voicemail.data.GreetingType;

import java.io.File;
import java.io.IOException;
import java.util.List;

import unnamed.AudioRecorder;
import unnamed.Greeting;
import unnamed.Logger;
import unnamed.PermissionUtils;

/**
 * Adapter for the voicemail greetings list, with playback and recording per item.
 */
public final class GreetingsAdapter extends RecyclerView.Adapter<GreetingsAdapter.GreetingViewHolder> {

    private final Context context;
    private List<Greeting> greetings;
    private final GreetingsViewModel viewModel;
    private final LayoutInflater inflater;

    /**
     * The single player for every row. Each view holder constructor installs its prepared and
     * completion listeners on it, so the most recently created holder's listeners are the active
     * ones; both act through getPlayingHolder(), so they update whichever row owns playback.
     */
    MediaPlayer mediaPlayer;
    private PlaybackProgressTask playbackTask;
    private final Handler playbackHandler;
    private final Handler recordingHandler;
    private final AudioRecorder recorder;
    private RecordingTimerTask recordingTask;
    /**
     * Uptime in milliseconds when the current recording started; formatRecordTime measures from
     * it.
     */
    private long recordStartTime;
    /**
     * recordElapsedMillis and recordTotalMillis are overwritten on each formatRecordTime call and
     * only hold its last result.
     */
    private long recordElapsedMillis;
    /**
     * Added to the elapsed time in formatRecordTime; with its default of zero the shown total is
     * simply the time since recordStartTime.
     */
    private long recordOffsetMillis;
    private long recordTotalMillis;

    /**
     * Holder currently bound to the playing row. It is moved to a recycled holder when that row is
     * rebound, and nothing in this adapter resets it to null, so stopPlayback ends the progress
     * task by removing its callback.
     */
    private GreetingViewHolder playingHolder;
    /**
     * Adapter position of the row that owns the player, or -1 when none; compared with
     * getAdapterPosition() to tell a pause/resume tap from a switch to another row.
     */
    private int playingPosition;
    private GreetingViewHolder recordingHolder;
    /**
     * Path of the file being recorded; an empty string means there is no file, and stop and cancel
     * check its length before touching the file system.
     */
    private String recordingPath;
    private int recordingPosition;

    /**
     * Creates the player, recorder, refresh tasks and handlers once per adapter. The handlers use
     * the no-argument constructor, so they post to the looper of the thread building the adapter,
     * which must have one.
     */
    public GreetingsAdapter(Context context, List<Greeting> greetings, GreetingsViewModel viewModel) {
        this.context = context;
        this.greetings = greetings;
        this.viewModel = viewModel;
        mediaPlayer = new MediaPlayer();
        recorder = new AudioRecorder(context);
        inflater = LayoutInflater.from(context);
        playbackTask = new PlaybackProgressTask();
        recordingTask = new RecordingTimerTask();
        playbackHandler = new Handler();
        recordingHandler = new Handler();
        // -1 marks that no row is playing or recording.
        playingPosition = -1;
        recordingPosition = -1;
        recordingPath = "";
    }


    @NonNull
    @Override
    public GreetingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.greetings_list_item, parent, false);
        return new GreetingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GreetingViewHolder holder, int position) {
        // A recycled holder may now show the playing or recording row, so the adapter's holder
        // reference is moved to it; any other row is reset so it does not keep another row's
        // progress or pause icon.
        if (position == playingPosition) {
            setPlayingHolder(holder);
            updatePlayingHolder();
        } else if(position == recordingPosition) {
                setRecordingHolder(holder);
                showRecordMenu();
        } else {
            resetPlayingHolder(holder);

        }

        Greeting greeting = greetings.get(position);
        holder.getNameText().setText(context.getString(greeting.getType().getValue()));
        holder.getFileNameText().setText(greeting.getFileName());
        // Duration is parsed as whole seconds, so a non-numeric string throws
        // NumberFormatException during binding; for example "95" shows 01:35.
        holder.getTotalTimeText().setText(formatTime(Integer.parseInt(greeting.getDuration())));
        // Uploaded greetings get play, file and delete controls; others get only the upload menu.
        // Both branches hide the record menu.
        if (greeting.isUploaded()) {
            Logger.debug("Greeting[uploaded] = %s",position);
            holder.getUploadMenu().setVisibility(View.GONE);
            holder.getRecordMenu().setVisibility(View.GONE);
            holder.getFileMenu().setVisibility(View.VISIBLE);
            holder.getPlayMenu().setVisibility(View.VISIBLE);
            holder.getDeleteButton().setVisibility(View.VISIBLE);
        } else {
            Logger.debug("Greeting[notUploaded] = %s",position);
            holder.getUploadMenu().setVisibility(View.VISIBLE);
            holder.getRecordMenu().setVisibility(View.GONE);
            holder.getFileMenu().setVisibility(View.GONE);
            holder.getPlayMenu().setVisibility(View.GONE);
            holder.getDeleteButton().setVisibility(View.GONE);
        }
        // Repeated after the visibility block because that block hides the record menu; without it
        // a rebound recording row would lose its recording controls.
        if (position == recordingPosition) {
            setRecordingHolder(holder);
            showRecordMenu();
        }
    }

    @Override
    public int getItemCount() {
        return greetings.size();
    }

    /**
     * Caches one row's views and wires its buttons to the adapter's shared playback and recording
     * state. Listeners read getAdapterPosition() at click time, so they follow the row's current
     * position.
     */
    @SuppressLint("NewApi")
    public final class GreetingViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views of a list item
         */
        private RelativeLayout itemLayout;
        private TextView nameText;
        private ImageView deleteButton;
        private LinearLayout uploadMenu;
        private LinearLayout uploadButton;
        private LinearLayout recordButton;
        private RelativeLayout recordMenu;
        private ImageView recordIcon;
        private TextView recordingTime;
        private SeekBar recordSeekBar;
        private TextView cancelButton;
        private TextView doneButton;
        private LinearLayout playMenu;
        private ImageView playPauseButton;
        private SeekBar playSeekBar;
        private LinearLayout fileMenu;
        private TextView fileNameText;
        private TextView totalTimeText;

        public GreetingViewHolder(@NonNull View itemView) {
            super(itemView);

            itemLayout = itemView.findViewById(R.id.layoutParent);
            nameText = itemView.findViewById(R.id.tv_greetings_name);
            deleteButton = itemView.findViewById(R.id.iv_delete);
            uploadMenu = itemView.findViewById(R.id.ll_upload_menu);
            uploadButton = itemView.findViewById(R.id.btn_upload);
            recordButton = itemView.findViewById(R.id.btn_record);
            recordMenu = itemView.findViewById(R.id.rl_record_menu);
            recordIcon = itemView.findViewById(R.id.iv_record);
            recordingTime = itemView.findViewById(R.id.tv_recording_time);
            recordSeekBar = itemView.findViewById(R.id.sb_record);
            cancelButton = itemView.findViewById(R.id.tv_cancel);
            doneButton = itemView.findViewById(R.id.tv_done);
            playMenu = itemView.findViewById(R.id.ll_play_menu);
            playPauseButton = itemView.findViewById(R.id.iv_play_pause);
            playSeekBar = itemView.findViewById(R.id.sb_play);
            fileMenu = itemView.findViewById(R.id.ll_file_menu);
            fileNameText = itemView.findViewById(R.id.tv_file_name);
            totalTimeText = itemView.findViewById(R.id.tv_time_total);

            playPauseButton.setOnClickListener(v -> {
                Logger.debug(" playPause Button clicked for position %s",getAdapterPosition());
                int position = getAdapterPosition();
                // Same row: the player is toggled without reloading. Another row: the old row's
                // controls are reset, this holder takes over and its audio is requested; the old
                // audio keeps its state until startPlayback finds the new file and resets the
                // player.
                if (position == playingPosition) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        getPlayingHolder().playPauseButton.setImageResource(R.drawable.ic_play);
                    } else {
                        mediaPlayer.start();
                        updatePlayingHolder();
                    }
                } else {
                    if (playingHolder != null) {
                        resetPlayingHolder(getPlayingHolder());
                    }
                    setPlayingHolder(GreetingViewHolder.this);
                    playingPosition = position;
                    startPlayback(position);
                }
            });

            // Runs when prepareAsync from startPlayback finishes: the seek bar range becomes the
            // duration in milliseconds, playback starts and the progress task is scheduled.
            mediaPlayer.setOnPreparedListener(mp -> {
                getPlayingHolder().playSeekBar.setMax(mp.getDuration());
                mp.start();
                getPlayingHolder().totalTimeText.setVisibility(View.VISIBLE);
                if (playbackTask != null) {
                    playbackHandler.postDelayed(playbackTask, 100);
                }
                updatePlayingHolder();
            });

            // Upload and delete pass the greeting type at the row's current position to the view
            // model; the list itself changes only through updateGreetings.
            uploadButton.setOnClickListener(v -> {
                Logger.debug("upload onClick : %s",getAdapterPosition());
                viewModel.uploadGreeting(getGreetings().get(getAdapterPosition()).getType());
            });

            deleteButton.setOnClickListener(v -> {
                Logger.debug("delete onClick : %s",getAdapterPosition());
                viewModel.deleteGreeting(getGreetings().get(getAdapterPosition()).getType());
            });

            // Claims the recording row before starting so showRecordMenu acts on this holder;
            // startRecording undoes the position if the record permission is missing.
            recordButton.setOnClickListener(v -> {
                Logger.debug("record onClick : %s",getAdapterPosition());
                setRecordingHolder(GreetingViewHolder.this);
                if (recordingHolder != null) {
                    showRecordMenu();
                }
                startRecording(getAdapterPosition());
            });

            // Cancel deletes the partial file while done hands it to upload; both then rebind the
            // row, and with recordingPosition already -1 the row gets its normal menus back.
            cancelButton.setOnClickListener(view -> {
                Logger.debug("cancel onClick : %s",getAdapterPosition());
                cancelRecording();
                notifyItemChanged(getAdapterPosition());
            });

            doneButton.setOnClickListener(view -> {
                Logger.debug("done onClick : %s",getAdapterPosition());
                stopRecording(getGreetings().get(getAdapterPosition()).getType());
                notifyItemChanged(getAdapterPosition());
            });

            playSeekBar.setOnSeekBarChangeListener(new GreetingsSeekBarListener(GreetingsAdapter.this));

            // At the end of playback the row is reset and the position cleared, so the next tap on
            // this row loads and prepares the audio again.
            mediaPlayer.setOnCompletionListener(mp -> {
                Logger.debug(" mediaPlayer completed %s",playingPosition);
                getPlayingHolder().playSeekBar.setProgress(-1);
                getPlayingHolder().totalTimeText.setVisibility(View.GONE);
                stopPlayback();
            });

        }

        public ImageView getPlayPauseButton() {
            return playPauseButton;
        }

        public ImageView getDeleteButton() {
            return deleteButton;
        }

        public RelativeLayout getRecordMenu() {
            return recordMenu;
        }

        public LinearLayout getPlayMenu() {
            return playMenu;
        }

        public LinearLayout getUploadMenu() {
            return uploadMenu;
        }

        public LinearLayout getFileMenu() {
            return fileMenu;
        }

        public SeekBar getPlaySeekBar() {
            return playSeekBar;
        }

        public TextView getNameText() {
            return nameText;
        }

        public TextView getTotalTimeText() {
            return totalTimeText;
        }

        public TextView getFileNameText() {
            return fileNameText;
        }

        public TextView getRecordingTime() {
            return recordingTime;
        }
    }

    /**
     * Every 100 ms copies the player position into the playing row: the seek bar gets milliseconds
     * and the total-time label gets whole seconds, so during playback that label shows elapsed
     * time, e.g. 61,500 ms shows 01:01.
     */
    public final class PlaybackProgressTask implements Runnable {
        @Override
        public void run() {
            if (playingHolder != null) {
                getPlayingHolder().getPlaySeekBar().setProgress(mediaPlayer.getCurrentPosition());
                getPlayingHolder().getTotalTimeText().setText(formatTime(mediaPlayer.getCurrentPosition()/1000));
                // posted on playbackHandler so that stopPlayback can remove it
                playbackHandler.postDelayed(this,100);
            }
        }
    }
    /**
     * Re-posts itself every 100 ms to refresh the elapsed recording time; stopRecording and
     * cancelRecording remove it from recordingHandler.
     */
    public final class RecordingTimerTask implements Runnable {
        @Override
        public void run() {
            if (recordingHolder != null) {
                getRecordingHolder().getRecordingTime().setText(formatRecordTime());
                recordingHandler.postDelayed(this,100);
            }
        }
    }
    /**
     * The view model resolves the row's audio to a local path through a callback. Only an existing
     * file is played; on a failure or a missing file nothing is played, although playingPosition
     * already points at this row.
     */
    public void startPlayback(int position) {
        viewModel.loadGreetingAudio(position, new GreetingsViewModel.Callback() {
            @Override
            public void onFailure(String eMessage) {
                Logger.debug("Audio Failure From Path");
                Logger.debug(eMessage);
            }

            @Override
            public void onSuccess(@NonNull String audioPath) {
                try {
                    Logger.debug(" Playing Audio From Path : %s",audioPath);
                    File mAudioFile = new File(audioPath);
                    if (mAudioFile.exists()) {
                        Logger.debug("File Exist");
                        // reset returns the shared player to its idle state so a new data source
                        // can be set even if another greeting was loaded or playing.
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(audioPath);
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.prepareAsync();
                    }
                } catch (IOException e) {
                    // An IOException from setDataSource leaves this callback unchecked through
                    // sneakyThrow instead of being handled here.
                    throw sneakyThrow(e);
                }
            }
        });

    }

    // rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Removing the pending progress task stops its re-posting; clearing playingPosition makes the
     * next tap on any row start fresh playback.
     */
    private void stopPlayback() {
        resetPlayingHolder(getPlayingHolder());
        if (playbackTask != null) {
            playbackHandler.removeCallbacks(playbackTask);
        }
        playingPosition = -1;
    }

    /**
     * Checks permission id 3 through PermissionUtils. When granted, the view model supplies the
     * target path and the recorder starts on it; otherwise the request goes through the hosting
     * activity, so context must be a VoiceMailActivity or the cast throws ClassCastException.
     */
    public void startRecording(int position){
        Logger.debug("start Recording");
        // Set before the callback work so that a rebind meanwhile still shows the record menu for
        // this row.
        recordingPosition = position;
        if (PermissionUtils.isGranted(context, 3)) {
            Logger.debug("Record Permission granted");
            viewModel.prepareRecordingFile(position, new GreetingsViewModel.Callback() {
                @Override
                public void onFailure(String eMessage) {
                    Toast.makeText(context, "An error has occurred while recording. Please try again.", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(@NonNull String audioPath) {
                    // Any existing file at the path is deleted so the recorder writes a fresh one.
                    File mAudioFile = new File(audioPath);
                    if (mAudioFile.exists()) {
                        mAudioFile.delete();
                        Logger.info("File Deleted");
                    }
                    try {
                        recordingPath = audioPath;
                        getRecorder().start(mAudioFile);
                        // Taken after the recorder starts, so the timer counts from when recording
                        // actually begins.
                        recordStartTime = SystemClock.uptimeMillis();

                        if (recordingTask != null) {
                            recordingHandler.postDelayed(recordingTask,100);
                        }
                        Logger.debug("Recording started : %s",recordingPath);
                    } catch (Exception e) {
                        // the recorder may throw IOException without declaring it
                        if (!(e instanceof IOException)) {
                            throw e;
                        }
                        // Clearing the path keeps a later stop or cancel from uploading or
                        // deleting a file that was never recorded.
                        recordingPath = "";
                        Toast.makeText(context, "An error has occurred while recording. Please try again.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Logger.debug("Permission Required");
            // Nothing records without the permission: the row shows its menus again and the
            // permission is asked for, so the next tap records.
            recordingPosition = -1;
            notifyItemChanged(position);
            ((VoiceMailActivity) context).permissionsValidator.requestPermission(3, null);
        }

    }
    /**
     * The callback is installed before stop so the recorder can report the outcome. On success the
     * file at recordingPath, not the path passed in, is uploaded with the given greeting type; on
     * failure nothing is uploaded. Both paths clear recordingPath, and exceptions are printed and
     * swallowed.
     */
    public void stopRecording(GreetingType greetingType){
        try {
            // Cleared first so the notifyItemChanged that follows this call rebinds the row with
            // its normal menus.
            recordingPosition = -1;
            if (recordingTask != null) recordingHandler.removeCallbacks(recordingTask);
            recorder.setCallback(new AudioRecorder.Callback() {
                @Override
                public void onFailure(String eMessage) {
                    Logger.debug("Recording stopped : %s",recordingPath);
                    recordingPath = "";
                }

                @Override
                public void onSuccess(String audioPath) {
                    if (recordingPath.length() > 0) {
                        File mAudioFile = new File(recordingPath);
                        if (mAudioFile.exists()) {
                            Logger.debug("Recording File Exist");
                            // third argument is left to its default value
                            viewModel.uploadRecording(mAudioFile, greetingType);
                        }else {
                            Logger.info("Recording File Not Exist");
                        }
                    }
                    recordingPath = "";
                }
            });
            recorder.stop();
            Logger.debug("Recording stopped : %s",recordingPath);
        }catch (Exception pause){
            pause.printStackTrace();
        }
    }
    /**
     * Stops the timer and the recorder without installing a new callback, then deletes the partial
     * file at recordingPath if it exists; exceptions are printed and swallowed.
     */
    public void cancelRecording() {
        try {
            recordingPosition = -1;
            if (recordingTask != null) recordingHandler.removeCallbacks(recordingTask);
            recorder.stop();
            Logger.debug("Recording canceled : %s",recordingPath);
            if (recordingPath.length() > 0) {
                File mAudioFile = new File(recordingPath);
                if (mAudioFile.exists()) {
                    Logger.debug("Recording File Exist");
                    mAudioFile.delete();
                }
            }
        }catch (Exception pause){
            pause.printStackTrace();
        }
    }

    /**
     * Syncs the playing row with the player: range and progress in milliseconds, seek bar enabled,
     * pause icon while playing and play icon otherwise. Requires playingHolder to be set.
     */
    public void updatePlayingHolder() {
        getPlayingHolder().getPlaySeekBar().setMax(mediaPlayer.getDuration());
        getPlayingHolder().getPlaySeekBar().setProgress(mediaPlayer.getCurrentPosition());
        getPlayingHolder().getPlaySeekBar().setEnabled(true);
        if (mediaPlayer.isPlaying()) {
            getPlayingHolder().getPlayPauseButton().setImageResource(R.drawable.ic_pause);
        } else {
            getPlayingHolder().getPlayPauseButton().setImageResource(R.drawable.ic_play);
        }
    }

    /**
     * Puts a row into its idle look: progress at zero, seek bar disabled and a play icon.
     */
    public void resetPlayingHolder(GreetingViewHolder holder) {
        holder.getPlaySeekBar().setProgress(0);
        holder.getPlaySeekBar().setEnabled(false);
        holder.getPlayPauseButton().setImageResource(R.drawable.ic_play);
    }

    /**
     * Shows only the record menu on the recording row, hiding the play, file, upload and delete
     * controls.
     */
    public void showRecordMenu() {
        getRecordingHolder().getRecordMenu().setVisibility(View.VISIBLE);
        getRecordingHolder().getPlayMenu().setVisibility(View.GONE);
        getRecordingHolder().getFileMenu().setVisibility(View.GONE);
        getRecordingHolder().getUploadMenu().setVisibility(View.GONE);
        getRecordingHolder().getDeleteButton().setVisibility(View.GONE);
    }

    /**
     * Formats seconds as mm:ss and drops whole hours: 3725 s leaves 125 s within the hour, which
     * is 2 minutes and 5 seconds, shown as 02:05.
     */
    @NonNull
    public String formatTime(int timeInSeconds) {
        int minutes = timeInSeconds % 3600 / 60; // minutes within the hour
        int seconds = timeInSeconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Unlike formatTime, minutes are not wrapped at the hour: a total of 3,725,400 ms gives 3725
     * s, shown as 62:05. Each call also stores the elapsed and total milliseconds in their fields.
     */
    public String formatRecordTime() {
        recordElapsedMillis = SystemClock.uptimeMillis() - recordStartTime;
        recordTotalMillis = recordOffsetMillis + recordElapsedMillis;
        final int totalSeconds = (int) (recordTotalMillis / 1000);
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    public List<Greeting> getGreetings() {
        return greetings;
    }

    public GreetingViewHolder getPlayingHolder() {
        return playingHolder;
    }

    public void setPlayingHolder(GreetingViewHolder playingHolder) {
        this.playingHolder = playingHolder;
    }

    public GreetingViewHolder getRecordingHolder() {
        return recordingHolder;
    }
    public AudioRecorder getRecorder() {
        return recorder;
    }
    public void setRecordingHolder(GreetingViewHolder recordingHolder) {
        this.recordingHolder = recordingHolder;
    }

    /**
     * Replaces the list and rebinds every row; playingPosition and recordingPosition are plain
     * indices and keep their values.
     */
    public void updateGreetings(List<Greeting> newGreetings) {
        this.greetings = newGreetings;
        notifyDataSetChanged();
    }
}
