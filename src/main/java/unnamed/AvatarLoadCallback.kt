/*
 * A single-method listener, with no result, for a finished avatar load.
 */
package unnamed

/**
 * Told when an avatar has been loaded into its view.
 */
interface AvatarLoadCallback {
    fun onLoaded()
}
