/*
 * Every entry point ends in one of two application calls. load uses loadAvatar for a visible view.
 * fetch uses loadAvatarWithCallback with a throwaway ImageView, so the picture only lands in the
 * cache. The overloads just fill in the default placeholder, and fetch reports success only.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.welsanor.contacts.R
import com.welsanor.frsiplibrary.applications.FrsipApplication

/**
 * Shows users' and groups' avatars through the application's avatar loading (which knows the
 * server and its cache). A missing user shows the placeholder.
 */
object AvatarLoader {

    /**
     * Loads the avatar of [user] into [imageView], showing [placeholder] until it comes. [flag] is
     * handed to the application's loader (groups, caching).
     */
    @JvmStatic
    fun load(context: Context, imageView: ImageView, user: String?, placeholder: Int, flag: Boolean) {
        // A context whose application is not a FrsipApplication is handled like a missing user:
        // only the placeholder is shown.
        val application = context.applicationContext as? FrsipApplication
        if (user.isNullOrEmpty() || application == null) {
            imageView.setImageResource(placeholder)
            return
        }
        application.loadAvatar(imageView, user, flag, placeholder)
    }

    /**
     * load with the default avatar as placeholder; the loadAvatar overloads below forward to load
     * in the same way.
     */
    @JvmStatic
    fun load(context: Context, imageView: ImageView, user: String?, flag: Boolean) =
        load(context, imageView, user, R.drawable.avatar_default, flag)

    @JvmStatic
    fun loadAvatar(context: Context, imageView: ImageView, user: String?, placeholder: Int, flag: Boolean) =
        load(context, imageView, user, placeholder, flag)

    @JvmStatic
    fun loadAvatar(context: Context, imageView: ImageView, user: String?, flag: Boolean) =
        load(context, imageView, user, R.drawable.avatar_default, flag)

    /**
     * Fetches the avatar of [user] into the application's cache and then calls [onLoaded] (only
     * when it came).
     */
    @JvmStatic
    fun loadAvatar(context: Context, user: String, onLoaded: () -> Unit) = fetch(context, user, true, onLoaded)

    /**
     * The avatar of [user] changed: fetches it again, past the cache, then calls [onLoaded].
     */
    @JvmStatic
    fun refreshAvatar(context: Context, user: String, onLoaded: (() -> Unit)?) = fetch(context, user, false, onLoaded)

    private fun fetch(context: Context, user: String, useCache: Boolean, onLoaded: (() -> Unit)?) {
        // Without a FrsipApplication nothing is loaded, and onLoaded is never called.
        val application = context.applicationContext as? FrsipApplication ?: return
        // Picasso loads into views from the main thread only; received messages ask from the
        // chat's background thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Calls fetch again on the main thread with the same arguments; that second call
            // passes this check.
            Handler(Looper.getMainLooper()).post { fetch(context, user, useCache, onLoaded) }
            return
        }
        // The new ImageView is never shown and only gives the loader a target. useCache is true
        // from loadAvatar and false from refreshAvatar.
        application.loadAvatarWithCallback(ImageView(application), user, useCache, R.drawable.avatar_default,
            object : FrsipApplication.DeviceUnregisterCallback {
                override fun onSuccess() {
                    onLoaded?.invoke()
                }

                // A failure is only logged; onLoaded is not called, so a caller waiting on it
                // hears nothing.
                override fun onFailure() {
                    Logger.debug("Avatar of %s not loaded", user)
                }
            })
    }
}
