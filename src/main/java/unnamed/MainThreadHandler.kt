/*
 * Keeps a lazily built main-thread handler and builds Handlers that can be asynchronous.
 * mainHandler is created once; any failure leaves it null.
 */
package unnamed

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.InvocationTargetException

internal object MainThreadHandler {
    @JvmField
    val mainHandler: MainHandler? =
        kotlin.runCatching { MainHandlerCallback(createHandler(Looper.getMainLooper(), true)) }
            .getOrNull()

    @Volatile
    private var choreographer: Choreographer? = null

    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    fun createHandler(looper: Looper, async: Boolean): Handler {
        if (async) {
            // From API 28 the public static createAsync is called reflectively; older versions try
            // the hidden (Looper, Callback, Boolean) constructor with async true.
            if (Build.VERSION.SDK_INT >= 28) {
                return Handler::class.java
                    .getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
            }
            // Only a missing constructor is caught and falls through to a plain synchronous
            // Handler; other reflection errors reach the caller.
            try {
                return Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType
                ).newInstance(looper, null, true)
            } catch (e: NoSuchMethodException) {
                // Hidden constructor absent, fall back to a plain Handler
            }
        }
        return Handler(looper)
    }
}
