/*
 * Speaks text through Android's TextToSpeech as media audio, holding transient audio focus for
 * each utterance. The engine initializes asynchronously: onInit marks it ready, applies the device
 * locale, rate, pitch and audio attributes, and reports the outcome. Until then, speak and
 * setLanguage do nothing. Each speak call requests focus before handing over the text. The
 * progress listener releases focus when the utterance finishes or fails, before notifying the
 * SpeechCallback.
 */
package unnamed

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import java.util.Locale

class SpeechAnnouncer(private val context: Context, private val callback: SpeechCallback) : TextToSpeech.OnInitListener {
    private var tts: TextToSpeech? = null
    /**
     * Set only by a successful onInit; guards speak, setLanguage and applyAudioAttributes.
     */
    private var ttsReady = false
    private var pendingText: String? = ""
    /**
     * Holds the last focus request on Android O and later, so abandonAudioFocus can release that
     * same request.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    // Its own listener keeps this focus apart from the call's, which is requested with none.
    private val focusListener = AudioManager.OnAudioFocusChangeListener { }
    private val audioManager: AudioManager
    /**
     * Does nothing before the engine is ready. The Bluetooth state is only logged, because the
     * same media usage is applied either way.
     */
    private fun applyAudioAttributes() {
        if (!ttsReady) return

        Logger.log("Configuring audio output - Bluetooth connected: " + isBluetoothOutput)

        // Play speech as media
        val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
        tts?.setAudioAttributes(audioAttributes)
        Logger.log("AudioAttributes set with USAGE_MEDIA")
    }

    /**
     * On Android N and later, takes the first entry of the configuration's locale list; older
     * versions use the deprecated single locale field.
     */
    fun getLocale(context: Context): Locale {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.getLocales()[0]!!
        } else {
            @Suppress("DEPRECATION")
            context.resources.configuration.locale!!
        }
    }

    /**
     * Replaces every hyphen with a space, so "check-in" becomes "check in".
     */
    fun normalizeText(txt: String): String {
        return txt.replace("-", " ")
    }

    /**
     * The checks run in order, so A2DP wins over SCO and SCO over speakerphone; the phone speaker
     * is reported only when none of them apply.
     */
    fun describeAudioOutput(): String {
        return when {
            audioManager.isBluetoothA2dpOn -> "Output: Bluetooth (A2DP Media)"
            audioManager.isBluetoothScoOn -> "Output: Bluetooth (SCO Call)"
            audioManager.isSpeakerphoneOn -> "Output: Speakerphone"
            audioManager.isWiredHeadsetOn -> "Output: Wired Headset"
            else -> "Output: Phone Speaker"
        }
    }

    init {
        // audioManager is assigned before initTts, because applyAudioAttributes and
        // describeAudioOutput read it.
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        initTts()
    }

    fun initTts() {
        tts = TextToSpeech(context, this)
        tts!!.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {
                callback.onSpeechStart()
            }

            override fun onDone(utteranceId: String) {
                // Focus is released before completion is posted to the main looper; onError below
                // also releases focus but reports without posting.
                abandonAudioFocus()
                // Report completion on the main thread
                Handler(context.mainLooper).post {
                    callback.onSpeechComplete()
                }
            }

            override fun onError(utteranceId: String) {
                abandonAudioFocus()
                callback.onSpeechError()
            }
        })
    }

    // Check if app audio is routed through Bluetooth
    val isBluetoothOutput: Boolean
        get() {
            // Either routing flag settles the answer. Otherwise, any listed A2DP or SCO output
            // device also counts, and false means none was found.
            return if (audioManager.isBluetoothScoOn || audioManager.isBluetoothA2dpOn) {
                true
            } else {
                val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                for (device in outputs) {
                    if (device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                            device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                        return true
                    }
                }
                false
            }
        }

    // Requests transient audio focus before speaking
    private fun requestAudioFocus() {
        // From Android O, the request object is built and stored; earlier versions request focus
        // by listener on STREAM_MUSIC, and abandonAudioFocus releases it with that same listener.
        // Delayed focus gain is refused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val playbackAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(playbackAttributes)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build()
            audioFocusRequest = focusRequest
            audioManager.requestAudioFocus(focusRequest)
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }
    }

    /**
     * If no request object has been stored yet, the Android O path releases nothing.
     */
    private fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(focusListener)
        }
    }

    /** Releases the speech engine when its owner, the call core, stops. */
    fun shutdown() {
        tts?.shutdown()
    }

    fun setLanguage(locale: Locale) {
        if (!ttsReady || tts == null) return
        val result = tts!!.setLanguage(locale)
        // Every result except missing data or not supported counts as supported, including the
        // available variants.
        val isSupported = result != TextToSpeech.LANG_MISSING_DATA &&
                result != TextToSpeech.LANG_NOT_SUPPORTED
        callback.onLanguageChanged(locale, isSupported)
    }

    fun speak(text: String): Boolean {
        // Returns false when the engine is not ready or the text is empty; otherwise returns true
        // regardless of what the engine's speak call reports.
        if (!ttsReady || text.length == 0) return false

        pendingText = text
        applyAudioAttributes()
        val params = Bundle()

        // Volume, utterance id and stream type
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f)
        params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "utterance_id")
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC)
        // Request audio focus
        requestAudioFocus()
        // QUEUE_FLUSH drops any utterance still queued or playing. The utterance id is the same on
        // every call, so listener callbacks cannot tell utterances apart.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, params, "utterance_id")
        Logger.log("getAudioOutputInfo: %s", describeAudioOutput())
        return true
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            ttsReady = true
            // ttsReady is set first, because setLanguage and applyAudioAttributes return early
            // without it.
            setLanguage(getLocale(context))
            tts?.setSpeechRate(1.0f)
            tts?.setPitch(1.0f)
            applyAudioAttributes()
            callback.onTtsInitialized(true)
        } else {
            callback.onTtsInitialized(false)
        }
    }
}
