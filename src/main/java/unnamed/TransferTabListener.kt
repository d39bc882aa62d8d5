/*
 * Declares the permission request a screen makes of its helper, and the callback through which
 * granted or denied comes back; a null callback means nobody hears it.
 */
package unnamed

/**
 * A screen's helper that asks the user for a runtime permission (by the numbers of
 * PermissionUtils) and tells the outcome.
 */
interface TransferTabListener {

    /**
     * Asks for the permission unless it is granted already; the callback (if any) hears the
     * answer once.
     */
    fun requestPermission(code: Int, callback: TransferTabCallback?)

    interface TransferTabCallback {
        fun onPermissionGranted()

        fun onPermissionDenied()
    }
}
