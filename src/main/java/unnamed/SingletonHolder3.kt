/*
 * Keeps the latest instance with the arguments that made it. Under one lock, each call returns
 * that instance when the arguments match, or else builds and stores a new one.
 */
package unnamed

import android.content.Context

/**
 * Base of a companion object that keeps one instance of its class, made from three arguments.
 * Asking again with the same arguments gives the same instance; asking with other arguments (the
 * user signed in elsewhere, the server changed its settings) replaces it. A Context argument counts
 * by its application, so every screen of the app gets the same instance.
 */
open class SingletonHolder3<out T : Any, in A, in B, in C>(private val creator: (A, B, C) -> T) {

    @Volatile
    private var instance: T? = null
    private var key: Triple<Any?, Any?, Any?>? = null

    fun getInstance(first: A, second: B, third: C): T = synchronized(this) {
        // Keys are compared field by field with Triple's equals. A Context becomes its application
        // context first, while the creator still receives the original argument.
        val newKey = Triple((first as? Context)?.applicationContext ?: first, second, third)
        val current = instance
        if (current != null && key == newKey) {
            current
        } else {
            creator(first, second, third).also {
                instance = it
                key = newKey
            }
        }
    }
}
