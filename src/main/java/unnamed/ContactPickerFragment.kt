package unnamed

import android.content.Context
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
    private var current: PendingRequest? = null

    private val launcher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val request = current
            current = null
            Logger.debug("Permission %s %s", request?.code, if (granted) "granted" else "denied")
            if (granted) request?.callback?.onPermissionGranted() else request?.callback?.onPermissionDenied()
            next()
        }

    override fun requestPermission(code: Int, callback: TransferTabListener.TransferTabCallback?) {
        val context: Context? = context
        if (context != null && PermissionUtils.hasPermission(context, code)) {
            callback?.onPermissionGranted()
            return
        }
        pending.addLast(PendingRequest(code, callback))
        if (isAdded) next()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        next()
    }

    private fun next() {
        if (current != null) return
        val request = pending.removeFirstOrNull() ?: return
        if (PermissionUtils.hasPermission(requireContext(), request.code)) {
            request.callback?.onPermissionGranted()
            next()
            return
        }
        current = request
        launcher.launch(PermissionUtils.toManifestPermission(request.code))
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
