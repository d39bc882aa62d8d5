/*
 * Keeps one web socket to the notification server open and hands each text message, turned from
 * JSON into a map, to PushActionHandler. The OkHttp listener callbacks only log and post work to
 * the main handler, so all state changes happen on the main thread. connect replaces any earlier
 * socket, and each failure schedules open again with a doubling delay. disconnect clears the
 * request so that no retry starts. setConfig must be called before pushes arrive, or they are
 * dropped.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The server's notification web socket: each text message is a push (a JSON object with the
 * keys of an FCM push's data) that is carried out with the services of the config; a broken
 * connection is opened again after a growing pause (up to a minute) until disconnect().
 */
class NotificationWebSocketAdapter(private val context: Context) {

    private val client = OkHttpClient()
    private val handler = Handler(Looper.getMainLooper())
    private var config: ServiceConfigBase? = null
    private var webSocket: WebSocket? = null
    private var request: Request? = null
    private var retryDelay = FIRST_RETRY_DELAY
    private var connected = false

    fun setConfig(config: ServiceConfigBase) {
        this.config = config
    }

    fun connect(request: Request) {
        disconnect()
        this.request = request
        open()
    }

    fun disconnect() {
        request = null
        // Dropping every queued callback also cancels a scheduled reconnect.
        handler.removeCallbacksAndMessages(null)
        webSocket?.close(1000, null)
        webSocket = null
        connected = false
    }

    fun isConnected(): Boolean = connected

    private fun open() {
        val request = request ?: return
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Logger.info("notification web socket open")
                // Posted so that connected and retryDelay are changed only on the main thread; the
                // reset means the next failure waits 2 s again.
                handler.post {
                    connected = true
                    retryDelay = FIRST_RETRY_DELAY
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handler.post { onPush(text) }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Logger.info("notification web socket closed: %d %s", code, reason)
                // Callbacks from a socket that has since been replaced, or cleared by disconnect,
                // fail this identity check and are ignored.
                handler.post { if (this@NotificationWebSocketAdapter.webSocket === webSocket) connected = false }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Logger.warn("notification web socket failed: %s", t.toString())
                handler.post {
                    if (this@NotificationWebSocketAdapter.webSocket !== webSocket) return@post
                    connected = false
                    if (this@NotificationWebSocketAdapter.request != null) {
                        // Example: successive failures wait 2, 4, 8, 16 and 32 s, then 60 s each
                        // time, until onOpen resets the delay.
                        handler.postDelayed({ open() }, retryDelay)
                        retryDelay = minOf(retryDelay * 2, MAX_RETRY_DELAY)
                    }
                }
            }
        })
    }

    private fun onPush(text: String) {
        val config = config
        if (config == null) {
            Logger.warn("notification web socket: no config, push dropped")
            return
        }
        try {
            val data = JsonMapper.toMap(JSONObject(text))
            // A new PushActionHandler is built for every message; any exception, including
            // malformed JSON, is logged and the message is dropped while the socket stays open.
            PushActionHandler(context, config.application, config).handleMessage(data)
        } catch (e: Exception) {
            Logger.error(e, "notification web socket: unreadable push")
        }
    }

    companion object {
        private const val FIRST_RETRY_DELAY = 2000L
        private const val MAX_RETRY_DELAY = 60000L
    }
}
