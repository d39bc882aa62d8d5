/*
 * Implements Picasso's Cache with an LruCache sized in bytes. On a memory miss it looks for the
 * file that getCacheKey names from the key's first line, decodes it, and moves the picture into
 * memory. Each new instance registers itself in current, where other code can reach the live
 * cache.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.squareup.picasso.Cache
import java.io.File
import java.security.MessageDigest

/**
 * Picasso's memory cache of pictures, backed by the pictures kept on disk by
 * Messaging.cacheImage: a picture not in memory is read from there.
 */
class CacheHelper(private val context: Context) : Cache {

    /**
     * Sized by each bitmap's byte count, so MAX_SIZE is a byte budget rather than an entry count.
     */
    private val memory = object : LruCache<String, Bitmap>(MAX_SIZE) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    init {
        // Each new instance replaces current, so the last one built wins.
        current = this
    }

    override fun get(key: String): Bitmap? {
        memory.get(key)?.let { return it }
        // Only the text before the first line break names a file; a key with anything after it is
        // answered from memory only.
        if (key.substringAfter('\n', "").isNotEmpty()) return null
        val file = File(ImageFileDirectory.cacheDirectory(context), getCacheKey(context, key.substringBefore('\n')))
        if (!file.exists()) return null
        // Stored under the full key, so the next get hits memory; a file that fails to decode
        // gives null and nothing is cached.
        return BitmapFactory.decodeFile(file.path)?.also { memory.put(key, it) }
    }

    override fun set(key: String, bitmap: Bitmap) {
        memory.put(key, bitmap)
    }

    override fun size(): Int = memory.size()

    override fun maxSize(): Int = memory.maxSize()

    override fun clear() {
        memory.evictAll()
    }

    internal fun contextForCleaning(): Context = context

    override fun clearKeyUri(keyPrefix: String) {
        // Iterates a snapshot copy, so entries can be removed from the live cache while looping.
        memory.snapshot().keys.filter { it.startsWith(keyPrefix) }.forEach { memory.remove(it) }
    }

    companion object {
        /** A sixth of the memory the app may use, in bytes. */
        private val MAX_SIZE = (Runtime.getRuntime().maxMemory() / 6).toInt()

        /** The cache the Picasso of the app was built with; null before. */
        @Volatile
        var current: CacheHelper? = null
            private set

        /** Where the HTTP cache of downloaded pictures is kept. */
        @JvmStatic
        fun getCacheDirectory(context: Context): File = File(context.cacheDir, "picasso-cache").apply { mkdirs() }

        /** The name a downloaded picture is kept under: the MD5 of its address, in hex. */
        @JvmStatic
        fun getCacheKey(context: Context, uri: String): String {
            val digest = MessageDigest.getInstance("MD5").digest(uri.toByteArray())
            // The 16 digest bytes give 32 lowercase hex characters; %02x formats a negative byte
            // as its unsigned value, e.g. -1 as ff.
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
