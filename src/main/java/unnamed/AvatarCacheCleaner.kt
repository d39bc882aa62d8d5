/*
 * Needs a current CacheHelper and does nothing without one. Each file in the image cache folder is
 * first invalidated in Picasso and then deleted.
 */
package unnamed

import com.squareup.picasso.Picasso

/**
 * Drops the pictures cached in an older form, so they are downloaded again.
 */
object AvatarCacheCleaner {

    /** Empties the memory cache of the app's Picasso and the pictures kept on disk for it. */
    @JvmStatic
    fun clear(picasso: Picasso) {
        val cache = CacheHelper.current ?: return
        cache.clear()
        val directory = ImageFileDirectory.cacheDirectory(cache.contextForCleaning())
        directory.listFiles()?.forEach {
            picasso.invalidate(it)
            it.delete()
        }
    }
}
