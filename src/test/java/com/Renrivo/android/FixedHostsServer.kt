package com.Renrivo.android

import com.Renrivo.android.slitte.network.BackendRequest
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore

/**
 * A MockWebServer on 127.0.0.1 that answers for the https hosts the app's code names itself
 * (e.g. "domaininfo-service.example"): while it is open the JVM's proxy points at it for those
 * hosts, and the JVM trusts its certificate; other remote hosts go to a closed local port, so
 * nothing leaves the machine. Every new connection is a CONNECT tunnel, so [enqueue] queues the
 * tunnel's answer before the response, and `server.takeRequest()` gives the CONNECT before each request.
 */
class FixedHostsServer(vararg hosts: String) : Closeable {
    val server = MockWebServer()
    private val previousProxy = ProxySelector.getDefault()

    init {
        val root = HeldCertificate.Builder().certificateAuthority(0).build()
        val certificate = HeldCertificate.Builder().apply { hosts.forEach { addSubjectAlternativeName(it) } }.signedBy(root).build()
        val trustStore = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("local", root.certificate) }
        val file = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { trustStore.store(it, PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate, root.certificate).build().sslSocketFactory(), true)
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val closedPort = ServerSocket(0).use { it.localPort }
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI?) = when (uri?.host) {
                "127.0.0.1", "localhost" -> listOf(Proxy.NO_PROXY)
                in hosts -> listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", server.port)))
                else -> listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", closedPort)))
            }
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        })
        // The app's shared backend client keeps the proxy and trust of its making: it gets one made now.
        val backend = BackendRequest::class.java.getDeclaredField("client\$delegate").apply { isAccessible = true }.get(null)
        backend.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(backend, OkHttpClient())
    }

    /** Answers the next connection with [response]. */
    fun enqueue(response: MockResponse) {
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END).clearHeaders())
        server.enqueue(response)
    }

    override fun close() {
        ProxySelector.setDefault(previousProxy)
        server.shutdown()
    }

    private companion object {
        const val PASSWORD = "local"
    }
}
