/*
 * Runs EventDispatcherManager against a MockWebServer that accepts two websocket upgrades, using
 * an OkHttp client whose sockets report when they are closed. The test connects, disconnects while
 * holding back the server's reply to the close, and connects again. It then lets the old socket
 * finish closing and checks that the manager still counts as registered.
 */
package unnamed

import com.welsanor.stub.backend.waitFor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import javax.net.SocketFactory

/**
 * The event dispatcher's connection, against a websocket server: a socket it has left no longer
 * speaks for the connection it has now.
 */
@RunWith(RobolectricTestRunner::class)
class EventDispatcherManagerTest {

    @Test
    fun theOldSocketClosingLateLeavesTheNewConnectionRegistered() {
        val opened = LinkedBlockingQueue<WebSocket>()
        val closing = LinkedBlockingQueue<WebSocket>()
        val server = MockWebServer()
        // One upgrade is queued for each of the two connect calls.
        repeat(2) {
            server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    opened.add(webSocket)
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    closing.add(webSocket) // the server's answer waits for the test
                }
            }))
        }
        server.start()
        // The app's side of a socket is closed once its close callback has run.
        val oldSocketClosed = CountDownLatch(1)
        val client = OkHttpClient.Builder().socketFactory(object : SocketFactory() {
            // The no-argument createSocket is the one this client calls; the other overloads
            // throw, so any other path fails the test.
            override fun createSocket() = object : Socket() {
                override fun close() {
                    super.close()
                    // The latch starts at one, so it opens at the first socket close, which here
                    // is the old one; the new socket stays open until the end.
                    oldSocketClosed.countDown()
                }
            }

            override fun createSocket(host: String, port: Int) = throw UnsupportedOperationException()
            override fun createSocket(host: String, port: Int, local: java.net.InetAddress, localPort: Int) = throw UnsupportedOperationException()
            override fun createSocket(host: java.net.InetAddress, port: Int) = throw UnsupportedOperationException()
            override fun createSocket(host: java.net.InetAddress, port: Int, local: java.net.InetAddress, localPort: Int) = throw UnsupportedOperationException()
        }).build()
        val manager = EventDispatcherManager(server.url("/events-1001/").toString(), client)

        manager.connect()
        // The non-null assertion fails the test if the socket has not opened within five seconds.
        opened.poll(5, SECONDS)!!
        manager.disconnect()
        // Disconnecting sends a close frame. The server only records the socket in onClosing, so
        // the old connection stays half closed.
        val old = closing.poll(5, SECONDS)!!
        manager.connect()
        // The second connection opens while the first is still half closed, which sets up the
        // late-close order under test.
        opened.poll(5, SECONDS)!!
        waitFor { manager.isRegistered }

        // The server now answers the close, so the old socket's closing callbacks arrive after the
        // new connection has registered.
        old.close(1000, null)
        assertTrue(oldSocketClosed.await(5, SECONDS))
        // Checked only after the latch opens, so the old socket's close path has already run and
        // must not have unregistered the new connection.
        assertTrue(manager.isRegistered)
        server.shutdown()
    }
}
