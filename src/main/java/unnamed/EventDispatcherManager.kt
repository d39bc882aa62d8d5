package unnamed

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Told what the event dispatcher says: that the connection is up (registered) and each message
 * (JSON text) it sends.
 */
abstract class ManagerEventListener {
    open fun onRegistered(manager: EventDispatcherManager) {}
    open fun onEventReceived(manager: EventDispatcherManager, message: String) {}
}

/**
 * The connection to the server's event dispatcher: a websocket over which the app sends JSON
 * commands ({"uuid", "cmd"}) and receives their replies and the server's events. Listeners are told
 * on the main thread; one added while the connection is up is told at once that it is registered.
 */
open class EventDispatcherManager(
    private val url: String,
    private val client: OkHttpClient = OkHttpClient()
) {
    private val listeners = CopyOnWriteArrayList<ManagerEventListener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var socket: WebSocket? = null

    @Volatile
    var isRegistered = false
        private set

    fun addEventListener(listener: ManagerEventListener) {
        listeners.add(listener)
        if (isRegistered) {
            mainHandler.post { listener.onRegistered(this) }
        }
    }

    fun removeEventListener(listener: ManagerEventListener) {
        listeners.remove(listener)
    }

    /**
     * Opens the websocket; nothing happens while one is open already.
     */
    @Synchronized
    fun connect() {
        if (socket != null) {
            return
        }
        Logger.debug("event dispatcher connecting to $url")
        socket = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                onConnected()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                onMessage(text)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                onDisconnected(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Logger.error(t, "event dispatcher connection failed")
                onDisconnected(webSocket)
            }
        })
    }

    @Synchronized
    fun disconnect() {
        socket?.close(1000, null)
        socket = null
        isRegistered = false
    }

    /**
     * Sends one command; false when there is no connection or it is closing.
     */
    open fun send(message: String): Boolean {
        return socket?.send(message) ?: false
    }

    protected fun onConnected() {
        isRegistered = true
        mainHandler.post { listeners.forEach { it.onRegistered(this) } }
    }

    protected fun onMessage(message: String) {
        mainHandler.post {
            listeners.forEach {
                try {
                    it.onEventReceived(this, message)
                } catch (e: Exception) {
                    Logger.error(e, "event dispatcher listener failed on: %s", message)
                }
            }
        }
    }

    @Synchronized
    private fun onDisconnected(webSocket: WebSocket) {
        if (socket === webSocket) {
            socket = null
            isRegistered = false
        }
    }
}
