/*
 * Binds a list of voicemails to RecyclerView rows and plays one voicemail's audio at a time
 * through a single shared MediaPlayer. A play tap records the row in playingPosition and the
 * tapped holder in the holder field, asks the view model for the media path, then prepares and
 * starts the player. While audio plays, PlaybackProgressRunnable refreshes that row's seek bar and
 * elapsed time every 100 ms. resetPlayback restores the row, stops the progress updates and clears
 * playingPosition. Edit mode, selection, presence and read state are read from the view model and
 * the presence map on each bind.
 */
package com.welsanor.call.voicemail

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welsanor.call.R
import com.welsanor.frsiplibrary.custom.views.PresenceView
import com.welsanor.frsiplibrary.custom.views.RoundImageView

import org.jetbrains.anko.sdk27.coroutines.onLongClick
import org.json.JSONObject

import java.io.IOException

import unnamed.Logger
import unnamed.ViewTintUtils
import unnamed.VoiceMail

class VoiceMailListAdapter(
    private val context: Context,
    private var voiceMails: List<VoiceMail>,
    private val viewModel: VoiceMailViewModel
) : RecyclerView.Adapter<VoiceMailListAdapter.VoiceMailViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Holder of the row that is playing or was last played. onBindViewHolder reassigns it when
     * that position is rebound. updatePlayingItem reads it without a check, so it must be set
     * before that method runs.
     */
    lateinit var holder: VoiceMailViewHolder
    /**
     * Posted on the adapter's handler when playback starts or resumes, then it reposts itself
     * through the seek bar.
     */
    private val progressRunnable = PlaybackProgressRunnable()
    private val handler = Handler()
    internal val player = MediaPlayer()
    /**
     * Adapter position of the voicemail loaded in the player, or -1 when none is. playAudio
     * compares it with its own position to drop stale path callbacks.
     */
    private var playingPosition = -1
    /**
     * Maps a voicemail's presenceKey to a JSON presence object. Rows whose key is absent hide
     * their presence view.
     */
    private var presenceMap = hashMapOf<String, JSONObject>()
    /**
     * Read-state text colour, copied from the first row's contact id in each holder's init.
     * Because onCreateViewHolder always runs before binding, it is set before onBindViewHolder
     * uses it.
     */
    lateinit var oldColor: ColorStateList

    /**
     * Hours are dropped. For example, 3725 s gives 3725 % 3600 = 125, which is 125 / 60 = 2
     * minutes and 125 % 60 = 5 seconds, so "02:05".
     */
    private fun formatTime(sec: Int): String {
        val minute = sec % 3600 / 60
        val second = sec % 60
        return String.format("%02d:%02d", minute, second)
    }

    override fun onBindViewHolder(holder: VoiceMailViewHolder, position: Int) {
        val voiceMail = voiceMails[position]
        // The playing row gets the playing style. Other rows get the idle style if isIdle is set,
        // or the audio-player reset style if it is not. The playing row's holder is recaptured
        // here because a recycled view may now show that position.
        if (position == playingPosition) {
            this.holder = holder
            updatePlayingItem()
        } else if (voiceMail.isIdle) {
            bindIdleItem(holder)
        } else {
            resetItemView(holder)
        }
        Logger.log("voiceMails[%s] = %s", position, voiceMail.contactName())

        holder.contactName.text = voiceMail.contactName()
        holder.contactId.text = voiceMail.contactId()
        holder.date.text = voiceMail.date()
        holder.length.text = formatTime(voiceMail.length().toInt())
        holder.totalTime.text = formatTime(voiceMail.length().toInt())
        holder.videoTotalTime.text = formatTime(voiceMail.length().toInt())
        holder.selectedCheckBox.isChecked = voiceMail.isSelected
        // The !! throws if editMode has no value yet, so the view model must set it before the
        // first bind.
        holder.selectedCheckBox.visibility = if (viewModel.editMode.value!!) View.VISIBLE else View.GONE
        if (voiceMail.isRead) {
            holder.unreadIcon.visibility = View.GONE
            holder.contactName.setTextColor(oldColor)
            holder.date.setTextColor(oldColor)
            holder.length.setTextColor(oldColor)
            holder.totalTime.setTextColor(oldColor)
            holder.contactId.setTextColor(oldColor)
        } else {
            holder.unreadIcon.visibility = View.VISIBLE
            holder.contactName.setTextColor(Color.RED)
            holder.date.setTextColor(Color.RED)
            holder.length.setTextColor(Color.RED)
            holder.totalTime.setTextColor(Color.RED)
            holder.contactId.setTextColor(Color.RED)
        }
        if (viewModel.editMode.value!!) {
          holder.audioCallButton.visibility = View.GONE
          holder.deleteButton.visibility = View.GONE
          // Entering edit mode stops any playback on every row bind, and resetPlayback clears
          // playingPosition.
          player.stop()
          resetPlayback()
        } else {
          holder.audioCallButton.visibility = View.VISIBLE
          holder.deleteButton.visibility = View.VISIBLE
        }

        if (presenceMap.containsKey(voiceMail.presenceKey())) {
            holder.presenceView.visibility = View.VISIBLE
            presenceMap[voiceMail.presenceKey()]?.let {
                // A presence object with no "state" field is shown as state 1.
                val presenceState = it.optInt("state", 1)
                holder.presenceView.setStatus(presenceState, "", false, true)
            }
        } else {
            holder.presenceView.visibility = View.GONE
        }
        viewModel.loadImage(holder.userImage, voiceMail.contactId(), false, R.drawable.img_placeholder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoiceMailViewHolder {
        val view = inflater.inflate(R.layout.voicemail_list_item, parent, false)
        return VoiceMailViewHolder(view)
    }

    override fun getItemCount(): Int {
        return voiceMails.size
    }

    inner class VoiceMailViewHolder internal constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        val itemLayout = itemView.findViewById<RelativeLayout>(R.id.layoutParent)
        val contactName = itemView.findViewById<TextView>(R.id.contact_name)
        val contactId = itemView.findViewById<TextView>(R.id.tv_contact_id)
        val length = itemView.findViewById<TextView>(R.id.tv_length)
        val date = itemView.findViewById<TextView>(R.id.tv_date)
        val playPauseButton = itemView.findViewById<ImageView>(R.id.iv_play_pause)
        val unreadIcon = itemView.findViewById<ImageView>(R.id.iv_unread)
        val currentTime = itemView.findViewById<TextView>(R.id.tv_time_current)
        val totalTime = itemView.findViewById<TextView>(R.id.tv_time_total)
        val audioPlayer = itemView.findViewById<RelativeLayout>(R.id.rl_audio_player)
        val videoPlayer = itemView.findViewById<RelativeLayout>(R.id.rl_video_player)
        val videoIcon = itemView.findViewById<ImageView>(R.id.video_icon)
        val videoTotalTime = itemView.findViewById<TextView>(R.id.tv_video_time_total)
        val selectedCheckBox = itemView.findViewById<CheckBox>(R.id.cb_selected)
        val userImage: RoundImageView = itemView.findViewById(R.id.userImage)
        val presenceView: PresenceView = itemView.findViewById(R.id.userPresence)
        val audioCallButton = itemView.findViewById<ImageButton>(R.id.audio_call)
        val deleteButton = itemView.findViewById<ImageButton>(R.id.delete)
        val seekBar = itemView.findViewById<SeekBar>(R.id.sb_play)

        init {
            playPauseButton.setOnClickListener {
                Logger.log(" playPause Button clicked for position %s", adapterPosition)
                val clickedPosition = adapterPosition
                // Tapping the loaded row toggles pause and resume. Resuming reposts the progress
                // runnable, which stops itself once the player is no longer playing.
                if (clickedPosition == playingPosition) {
                    if (player.isPlaying) {
                        player.pause()
                        holder.playPauseButton.setImageResource(R.drawable.ic_play)
                    } else {
                        player.start()
                        handler.postDelayed(progressRunnable, 100)
                        updatePlayingItem()
                    }
                } else {
                    // Switching rows restores the previous row's view before this holder becomes
                    // the playing holder.
                    if (::holder.isInitialized) {
                        resetItemView(holder)
                    }
                    holder = this@VoiceMailViewHolder
                    playAudio(clickedPosition)
                }
            }
            videoIcon.setOnClickListener {
                playVideo(adapterPosition)
            }
            videoPlayer.setOnClickListener {
                playVideo(adapterPosition)
            }
            itemLayout.setOnClickListener {
                Logger.log("parentView onClick : %s", adapterPosition)
                if (viewModel.editMode.value!!) {
                    Logger.log("editMode True")
                    viewModel.toggleSelected(adapterPosition)
                    notifyItemChanged(adapterPosition)
                }
            }
            // A long press toggles selection only outside edit mode, and without a
            // notifyItemChanged.
            itemLayout.onLongClick {
                Logger.log("parentView onLongClick : %s", adapterPosition)
                if (!viewModel.editMode.value!!) {
                    Logger.log("editMode False")
                    viewModel.toggleSelected(adapterPosition)
                }
            }
            selectedCheckBox.setOnClickListener {
                Logger.log("cbSelected change : %s", adapterPosition)
                viewModel.toggleSelected(adapterPosition)
                notifyItemChanged(adapterPosition)
            }
            seekBar.setOnSeekBarChangeListener(VoiceMailSeekBarListener(this@VoiceMailListAdapter, this@VoiceMailViewHolder))
            // Each holder's init re-registers this listener on the shared player, so only the last
            // one is kept. All registrations do the same thing.
            player.setOnCompletionListener {
                Logger.log(" mediaPlayer completed %s", playingPosition)
                resetPlayback()
            }
            oldColor = contactId.textColors
            audioCallButton.setOnClickListener {
                viewModel.startAudioCall(adapterPosition)
            }
            deleteButton.setOnClickListener {
                // The player is stopped before deletion, and playback state is reset after the
                // view model removes the item.
                player.stop()
                viewModel.deleteVoiceMail(adapterPosition)
                resetPlayback()
            }
        }
    }

    /**
     * Copies the player's position in milliseconds to the seek bar, whose max is the duration in
     * ms. The text shows whole seconds, so 65400 ms becomes "01:05". The loop ends when the player
     * is not playing or holder is unset.
     */
    inner class PlaybackProgressRunnable : Runnable {
        override fun run() {
            if (::holder.isInitialized && player.isPlaying) {
                holder.seekBar.progress = player.currentPosition
                holder.currentTime.text = formatTime(player.currentPosition / 1000)

                holder.seekBar.postDelayed(this, 100)
            }
        }
    }

    /**
     * Video is not played in the adapter: on success the resolved path goes to
     * viewModel.openVideo, and on failure it is only logged.
     */
    fun playVideo(position: Int) {
        viewModel.loadMediaPath(position, object : VoiceMailViewModel.MediaPathCallback {
            @Override
            override fun onFailure(errorMsg: String) {
                Logger.log("Video Failure From Path")
                Logger.log(errorMsg)
            }

            @Override
            override fun onSuccess(data: String) {
                Logger.log(" Playing Video From Path : $data")
                viewModel.openVideo(data)
            }
        })
    }

    fun playAudio(position: Int) {
        try {
            // Set before the path request so that a tap on another row during loading changes
            // playingPosition. The callbacks below then see the mismatch and ignore this result.
            playingPosition = position
            viewModel.loadMediaPath(position, object : VoiceMailViewModel.MediaPathCallback {
                @Override
                override fun onFailure(errorMsg: String) {
                    Logger.log("Audio Failure From Path")
                    Logger.log(errorMsg)
                    // A failure resets playback only if this request is still the current one.
                    if (playingPosition == position) {
                        resetPlayback()
                    }
                }

                @Override
                override fun onSuccess(data: String) {
                    Logger.log(" Playing Audio From Path")
                    if (playingPosition != position) return
                    // reset returns the shared player to its idle state, so a new data source can
                    // be set even after earlier playback.
                    player.reset()
                    try {
                        player.setDataSource(data)
                        // prepare runs synchronously. If it or setDataSource throws an
                        // IOException, playback is reset and nothing starts.
                        player.prepare()
                    } catch (e: IOException) {
                        Logger.logError(e.toString())
                        resetPlayback()
                        return
                    }
                    // The seek bar range is set to the duration in ms, so progress can be set
                    // straight from currentPosition.
                    holder.seekBar.max = player.duration
                    player.start()
                    handler.postDelayed(progressRunnable, 100)
                    Logger.log(" Playing Audio From Path")
                    updatePlayingItem()
                }
            })
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            Logger.logError(e.toString())
        }
    }

    /**
     * Does not stop the player itself; callers that need it stopped call player.stop first. holder
     * is kept, so a later reset or bind can still reach the last row.
     */
    private fun resetPlayback() {
        if (::holder.isInitialized) {
            resetItemView(holder)
        }
        handler.removeCallbacks(progressRunnable)
        playingPosition = -1
    }

    /**
     * Only forgets the index. The player, the progress runnable and the row views are left as they
     * are.
     */
    fun clearPlayingPosition() {
        playingPosition = -1
    }

    /**
     * Gives the row the playing tint and black contact name, and hides the unread icon. The audio
     * player is made visible only when playing; a paused row keeps its current visibility and
     * shows the play icon.
     */
    private fun updatePlayingItem() {
        ViewTintUtils.applyBackgroundTint(holder.itemLayout, context.resources.getColor(R.color.vm_item_background_playing))
        holder.unreadIcon.visibility = View.GONE
        holder.contactName.setTextColor(Color.BLACK)
        holder.date.setTextColor(oldColor)
        holder.totalTime.setTextColor(oldColor)
        holder.contactId.setTextColor(oldColor)
        holder.seekBar.max = player.duration
        holder.seekBar.progress = player.currentPosition
        holder.seekBar.isEnabled = true
        if (player.isPlaying) {
            holder.playPauseButton.setImageResource(R.drawable.ic_pause)
            holder.audioPlayer.visibility = View.VISIBLE
        } else {
            holder.playPauseButton.setImageResource(R.drawable.ic_play)
        }
        holder.playPauseButton.visibility = if (viewModel.editMode.value!!) View.GONE else View.VISIBLE
    }

    /**
     * A null map is only logged, and the previous presence map stays in use.
     */
    fun setPresenceMap(map: HashMap<String, JSONObject>?) {
        map?.let {
            presenceMap = it
            notifyDataSetChanged()
        } ?: run { Logger.logError("Presence Null") }
    }

    /**
     * playingPosition is not remapped, so after the swap it points at whatever item now sits at
     * that index.
     */
    fun setVoiceMails(newVoiceMails: List<VoiceMail>) {
        voiceMails = newVoiceMails
        notifyDataSetChanged()
    }

    /**
     * Idle voicemails show the video player row and hide the audio player. The video player is
     * also hidden in edit mode.
     */
    fun bindIdleItem(holder: VoiceMailViewHolder) {
        ViewTintUtils.applyBackgroundTint(holder.itemLayout, context.resources.getColor(R.color.vm_item_background))
        holder.videoTotalTime.setTextColor(oldColor)
        holder.audioPlayer.visibility = View.GONE
        holder.videoPlayer.visibility = if (viewModel.editMode.value!!) View.GONE else View.VISIBLE
    }

    /**
     * Non-idle rows return to a stopped audio-player state: progress 0, seek bar disabled, "00:00"
     * and the play icon. The audio player and play button are hidden in edit mode, and the video
     * player is always hidden.
     */
    fun resetItemView(holder: VoiceMailViewHolder) {
        ViewTintUtils.applyBackgroundTint(holder.itemLayout, context.resources.getColor(R.color.vm_item_background))
        holder.seekBar.progress = 0
        holder.seekBar.isEnabled = false
        holder.currentTime.text = formatTime(0)
        holder.playPauseButton.setImageResource(R.drawable.ic_play)
        holder.audioPlayer.visibility = if (viewModel.editMode.value!!) View.GONE else View.VISIBLE
        holder.videoPlayer.visibility = View.GONE
        holder.playPauseButton.visibility = if (viewModel.editMode.value!!) View.GONE else View.VISIBLE
    }
}
