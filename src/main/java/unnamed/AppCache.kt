/*
 * A singleton, created on first use, that keeps only the application context. Double-checked
 * locking on the @Volatile field means only one instance is built even when threads race on the
 * first call.
 */
package unnamed

import android.content.Context

/**
 * The application's cache of values shared by the chat's background tasks, one per process.
 */
class AppCache private constructor(val context: Context) {

    companion object {
        @Volatile
        private var instance: AppCache? = null

        @JvmStatic
        fun getInstance(context: Context): AppCache {
            return instance ?: synchronized(this) {
                instance ?: AppCache(context.applicationContext).also { instance = it }
            }
        }
    }
}
