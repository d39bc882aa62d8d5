/*
 * Queues permission requests and runs them one at a time, either through the runtime permission
 * dialog or, when the check yields a special-access intent, through a settings screen. next moves
 * the head of the queue into current and launches it. Each launcher's result clears current, tells
 * that request's callback and calls next again.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

/**
 * Headless fragment that asks for runtime permissions on behalf of its screen. A request made
 * before the fragment is attached waits until it is; requests are answered one at a time.
 */
class ContactPickerFragment : Fragment(), TransferTabListener {

    private class PendingRequest(val code: Int, val callback: TransferTabListener.TransferTabCallback?)

    private val pending = ArrayDeque<PendingRequest>()
    /**
     * While this is set, next starts nothing, so at most one dialog or settings screen is open.
     */
    private var current: PendingRequest? = null

    private val launcher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val request = current
            // Cleared before the callback so a request made from inside it launches at once; the
            // next call that follows then finds it running and returns.
            current = null
            Logger.debug("Permission %s %s", request?.code, if (granted) "granted" else "denied")
            if (granted) request?.callback?.onPermissionGranted() else request?.callback?.onPermissionDenied()
            next()
        }

    override fun requestPermission(code: Int, callback: TransferTabListener.TransferTabCallback?) {
        val context: Context? = context
        // A permission already held is answered at once, without queueing behind other requests.
        if (context != null && PermissionUtils.hasPermission(context, code)) {
            callback?.onPermissionGranted()
            return
        }
        pending.addLast(PendingRequest(code, callback))
        // Before attachment, requireContext in next would throw, so onCreate drains the queue
        // instead.
        if (isAdded) next()
    }

    /** Special access is granted in the system settings; the answer is read on coming back. */
    private val settingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            val request = current
            current = null
            // The settings screen gives no answer of its own, so the permission is checked again
            // on return.
            val granted = request != null && PermissionUtils.hasPermission(requireContext(), request.code)
            Logger.debug("Special access %s %s", request?.code, if (granted) "granted" else "denied")
            if (granted) request?.callback?.onPermissionGranted() else request?.callback?.onPermissionDenied()
            next()
        }

    /**
     * Asks for several permissions, one after the other; the callback (if any) hears once:
     * granted when every one of them is.
     */
    fun requestPermissions(codes: Array<Int>, callback: TransferTabListener.TransferTabCallback?) {
        // Example: codes [A, B] with B denied asks A, then asks B after A's answer, then reports
        // denied once; an empty array reports granted at once.
        val remaining = ArrayDeque(codes.toList())
        var allGranted = true
        fun askNext() {
            val code = remaining.removeFirstOrNull()
            if (code == null) {
                if (allGranted) callback?.onPermissionGranted() else callback?.onPermissionDenied()
                return
            }
            requestPermission(code, object : TransferTabListener.TransferTabCallback {
                override fun onPermissionGranted() = askNext()

                override fun onPermissionDenied() {
                    allGranted = false
                    askNext()
                }
            })
        }
        askNext()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        next()
    }

    private fun next() {
        if (current != null) return
        val request = pending.removeFirstOrNull() ?: return
        // An earlier request may have granted this one in the meantime; such requests are answered
        // without a prompt and the queue moves on.
        if (PermissionUtils.hasPermission(requireContext(), request.code)) {
            request.callback?.onPermissionGranted()
            next()
            return
        }
        current = request
        val settings = PermissionUtils.getSpecialAccessIntent(requireContext(), request.code)
        if (settings != null) {
            settingsLauncher.launch(settings)
        } else {
            launcher.launch(PermissionUtils.toManifestPermission(request.code))
        }
    }

    companion object {
        const val TAG = "unnamed.ContactPickerFragment"

        /** The tag the fragment is added under, so a screen finds its own again. */
        @JvmStatic
        val fragmentTag: String
            get() = TAG

        @JvmStatic
        fun newInstance(): ContactPickerFragment = ContactPickerFragment()
    }
}
