/*
 * Runs a MockWebServer for the tests with TLS and a CONNECT tunnel, queued answers per path and
 * recorded requests that tests take with next(). The constructor starts the server and changes
 * JVM-wide settings: the default SSL socket factory and the https proxy properties. The server
 * must therefore be closed, as the tests do with use, so that the proxy properties are cleared and
 * the server stops. eventually() covers waiting on work that does not come through a recorded
 * request.
 */
package vn.lanretra.app

import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.robolectric.Shadows.shadowOf

/**
 * Answers https://app.lanretra.vn on this machine: the JVM's https proxy points at it, it accepts
 * the CONNECT tunnel and speaks TLS with a certificate for the host, which the JVM trusts.
 * Answers and requests are kept per path; a path with no answer left gets 404.
 */
class PortalServer : AutoCloseable {
    private val server = MockWebServer()
    private val answers = ConcurrentHashMap<String, ConcurrentLinkedQueue<MockResponse>>()
    private val received = ConcurrentHashMap<String, LinkedBlockingQueue<RecordedRequest>>()

    init {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("app.lanretra.vn").build()
        // The true flag makes the server expect a CONNECT before each TLS session, matching the
        // proxy settings below.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        server.dispatcher = object : Dispatcher() {
            // UPGRADE_TO_SSL_AT_END answers the CONNECT and then switches that socket to TLS, so
            // the real request follows over the tunnel.
            private val tunnel = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

            // Every connection opens with the CONNECT tunnel, then TLS.
            override fun peek() = tunnel

            override fun dispatch(request: RecordedRequest): MockResponse {
                // CONNECT requests are answered but never recorded, so the received queues hold
                // only real requests.
                if (request.method == "CONNECT") return tunnel
                requests(request.path!!) += request
                // Queued answers for a path are used once each, first in first out.
                return answers[request.path]?.poll() ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // Makes HttpsURLConnection trust the held certificate, whose subject alternative name
        // matches the app host.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory(),
        )
        // Routes https connections through the server as their proxy, so no real network is
        // reached.
        System.setProperty("https.proxyHost", server.hostName)
        System.setProperty("https.proxyPort", server.port.toString())
    }

    /**
     * computeIfAbsent lets the dispatcher thread and the test thread create and then share the
     * same queue for a path.
     */
    private fun requests(path: String) = received.computeIfAbsent(path) { LinkedBlockingQueue() }

    /**
     * Each header is one "Name: value" line; returns this server so calls can be chained.
     */
    fun answer(path: String, body: String, code: Int = 200, vararg headers: String): PortalServer = apply {
        answers.computeIfAbsent(path) { ConcurrentLinkedQueue() } +=
            MockResponse().setResponseCode(code).setBody(body).apply { headers.forEach { addHeader(it) } }
    }

    /**
     * The next request for [path], or null when none came within [millis]. Runs the main looper
     * meanwhile, where the app's callbacks (a token, WorkManager) arrive.
     */
    fun next(path: String, millis: Long = 5000): RecordedRequest? {
        // The loop body runs at least once, so even a zero wait idles the looper and polls for up
        // to 50 ms.
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            requests(path).poll(50, TimeUnit.MILLISECONDS)?.let { return it }
        } while (System.currentTimeMillis() < end)
        return null
    }

    override fun close() {
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        server.shutdown()
    }
}

/** Waits up to five seconds for work that the app finishes on its own threads. */
fun eventually(condition: () -> Boolean) {
    // Checks every 20 ms and fails with IllegalStateException "timed out" after five seconds; it
    // does not run the main looper.
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
