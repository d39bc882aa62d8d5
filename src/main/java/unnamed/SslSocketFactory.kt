/*
 * Wraps a default TLS socket factory and routes every createSocket overload through make. make
 * adds TLS 1.2 and 1.3 to each new socket's enabled protocols when the socket supports them.
 * Cipher suites come straight from the wrapped factory. A failure is logged through the handler
 * and still thrown to the caller.
 */
package unnamed

import android.content.Context
import android.os.Handler
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * The platform's TLS socket factory, with TLS 1.2 and 1.3 switched on for every socket it makes
 * (older devices leave 1.2 off by default). A socket that cannot be made is logged on [handler]'s
 * thread.
 */
class SslSocketFactory(private val context: Context, private val handler: Handler) : SSLSocketFactory() {

    /**
     * init with nulls uses the platform's default key managers, trust managers and random source.
     */
    private val delegate: SSLSocketFactory = SSLContext.getInstance("TLS").apply { init(null, null, null) }.socketFactory

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        make { delegate.createSocket(s, host, port, autoClose) }

    override fun createSocket(host: String, port: Int): Socket = make { delegate.createSocket(host, port) }

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        make { delegate.createSocket(host, port, localHost, localPort) }

    override fun createSocket(host: InetAddress, port: Int): Socket = make { delegate.createSocket(host, port) }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        make { delegate.createSocket(address, port, localAddress, localPort) }

    private fun make(create: () -> Socket): Socket {
        try {
            val socket = create()
            if (socket is SSLSocket) {
                // Only versions the socket lists as supported are added, because enabling an
                // unsupported one makes setEnabledProtocols throw.
                val wanted = socket.supportedProtocols.filter { it == "TLSv1.2" || it == "TLSv1.3" }
                if (wanted.isNotEmpty()) {
                    // The union keeps what was already enabled. With TLSv1 and TLSv1.1 enabled and
                    // TLSv1.2 supported, the socket ends up with all three.
                    socket.enabledProtocols = (socket.enabledProtocols.toSet() + wanted).toTypedArray()
                }
            }
            return socket
        } catch (e: Exception) {
            // The log runs later on the handler's thread, while the exception is rethrown at once,
            // so the caller sees the original failure.
            handler.post { Logger.error(e, "TLS socket of %s not made", context.packageName) }
            throw e
        }
    }
}
