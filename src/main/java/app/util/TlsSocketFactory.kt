/*
 * Wraps an SSLSocketFactory taken from a TLSv1.2 SSLContext. Cipher suite queries pass straight
 * through to the delegate. Each createSocket overload delegates and then routes the result through
 * enableTls, so an overload that skipped that call would keep the delegate's own protocol list.
 */
package app.util

import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.net.UnknownHostException

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

// Socket factory that enables TLS 1.1 and 1.2 on every SSL socket it creates.
class TlsSocketFactory : SSLSocketFactory() {
    private val delegate: SSLSocketFactory

    init {
        val context = SSLContext.getInstance("TLSv1.2")
        // Null arguments select the default key managers, trust managers and secure random source.
        context.init(null, null, null)
        delegate = context.socketFactory
    }

    override fun getDefaultCipherSuites(): Array<String> {
        return delegate.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return delegate.supportedCipherSuites
    }

    private fun enableTls(socket: Socket): Socket {
        // Sockets that are not SSLSocket are returned as they are.
        if (socket is SSLSocket) {
            // Replaces the enabled list outright, so any other protocol the delegate had enabled,
            // older or newer, is switched off.
            socket.enabledProtocols = arrayOf("TLSv1.1", "TLSv1.2")
        }
        return socket
    }

    @Throws(IOException::class)
    override fun createSocket(): Socket {
        return enableTls(delegate.createSocket())
    }

    @Throws(IOException::class, UnknownHostException::class)
    override fun createSocket(host: String, port: Int): Socket {
        return enableTls(delegate.createSocket(host, port))
    }

    @Throws(IOException::class, UnknownHostException::class)
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket {
        return enableTls(delegate.createSocket(host, port, localHost, localPort))
    }

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress, port: Int): Socket {
        return enableTls(delegate.createSocket(host, port))
    }

    @Throws(IOException::class)
    override fun createSocket(
        address: InetAddress, port: Int,
        localAddress: InetAddress, localPort: Int,
    ): Socket {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort))
    }

    @Throws(IOException::class)
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes s.
        return enableTls(delegate.createSocket(s, host, port, autoClose))
    }
}
