/*
 * Static routing helpers that reach the AudioManager through LinphoneManager's application.
 * Availability checks scan the current output devices. The route methods switch the speakerphone
 * and Bluetooth SCO on or off, and every route away from Bluetooth ends SCO through stopBluetooth
 * first.
 */
package unnamed

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.welsanor.call.LinphoneManager
import org.linphone.core.Call

/**
 * Where call audio plays: the earpiece, the speaker, a wired or USB headset, or a Bluetooth
 * headset (over SCO). Works through the phone's AudioManager.
 */
class AudioRouter {
    companion object {
        /**
         * Null when LinphoneManager has no instance. Every check then answers false, and every
         * route does nothing.
         */
        private fun audioManager(): AudioManager? =
            LinphoneManager.getInstance()?.let { LinphoneManager.getApplication(it).getSystemService(Context.AUDIO_SERVICE) as AudioManager }

        /**
         * True when any current output device has one of the given AudioDeviceInfo types.
         */
        private fun hasOutput(vararg types: Int): Boolean =
            audioManager()?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.any { it.type in types } ?: false

        fun isHeadsetAvailable(): Boolean = hasOutput(
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET)

        fun isBluetoothAvailable(): Boolean = hasOutput(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)

        /**
         * Reads AudioManager's SCO flag, which covers the whole phone.
         */
        fun isBluetoothInUse(call: Call?): Boolean = audioManager()?.isBluetoothScoOn ?: false

        /**
         * The call goes to the wired headset: speaker and Bluetooth off, so Android plays it there.
         */
        fun routeAudioToHeadset(call: Call?, skipTelecom: Boolean) {
            val audioManager = audioManager() ?: return
            stopBluetooth(audioManager)
            audioManager.isSpeakerphoneOn = false
        }

        fun routeAudioToBluetooth(call: Call?, skipTelecom: Boolean) {
            val audioManager = audioManager() ?: return
            audioManager.isSpeakerphoneOn = false
            // startBluetoothSco starts connecting the SCO link, which completes asynchronously;
            // setting isBluetoothScoOn sends call audio to that link.
            audioManager.startBluetoothSco()
            audioManager.isBluetoothScoOn = true
        }

        fun routeAudioToSpeaker(call: Call?, skipTelecom: Boolean) {
            val audioManager = audioManager() ?: return
            stopBluetooth(audioManager)
            audioManager.isSpeakerphoneOn = true
        }

        /**
         * Bluetooth when a headset is there, else the earpiece.
         */
        fun routeAudioToBluetoothOrEarpiece(call: Call?, skipTelecom: Boolean) {
            // Returns early without an AudioManager, before isBluetoothAvailable looks it up
            // again.
            val audioManager = audioManager() ?: return
            if (isBluetoothAvailable()) {
                routeAudioToBluetooth(call, skipTelecom)
            } else {
                // Same settings as routeAudioToHeadset: SCO off and speaker off.
                stopBluetooth(audioManager)
                audioManager.isSpeakerphoneOn = false
            }
        }

        private fun stopBluetooth(audioManager: AudioManager) {
            // Acts only when SCO is on, so routing while Bluetooth is unused makes no
            // stopBluetoothSco call.
            if (audioManager.isBluetoothScoOn) {
                audioManager.isBluetoothScoOn = false
                audioManager.stopBluetoothSco()
            }
        }
    }
}
