/*
 * Provides the JUnit rule and two helpers that let Robolectric tests talk to a local HTTPS stub
 * backend. Before each test the rule clears the RequestManager singleton, starts the server and
 * makes both Volley's and OkHttp's TLS stacks trust its certificate. After the test it stops the
 * server and clears the singleton again. waitFor drives the main looper until a condition holds or
 * ten seconds pass. await builds on waitFor: it runs a suspending call on the IO dispatcher and
 * returns that call's result.
 */
package com.welsanor.stub.backend

import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import okhttp3.tls.HandshakeCertificates
import org.robolectric.Shadows.shadowOf
import unnamed.RequestManager
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection

/**
 * Starts the stub server for a test and stops it after. RequestManager keeps the first
 * application it is given, while Robolectric makes one per test: the rule drops it before and
 * after, so each test's requests read that test's settings. The device trusts the server's
 * HTTPS certificate, as a device given the PBX's own certificate does.
 */
class StubServerRule : ExternalResource() {
    /**
     * JUnit creates a new test-class instance, and with it a new rule, for each test, so every
     * test gets its own server.
     */
    val server = StubBackend()

    override fun before() {
        // The singleton is cleared before the server starts, so the test's first
        // RequestManager.getInstance call binds to this test's application.
        forgetRequestManager()
        server.start()
        trust(server.certificate())
    }

    override fun after() {
        server.stop()
        forgetRequestManager()
    }

    /** Volley's HttpsURLConnection and OkHttp's clients (the platform's trust store) trust it. */
    private fun trust(certificate: X509Certificate) {
        // This replaces the JVM-wide default factory for every HttpsURLConnection opened later, so
        // the trust lasts beyond this test.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate).build().sslSocketFactory())
        // Loading with null creates an empty store, which then holds only the stub certificate
        // under the alias "stub".
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stub", certificate) }
        // The store must live in a file because the trustStore system property takes a path.
        val file = File.createTempFile("stub-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "stub".toCharArray()) }
        // These three properties point the JSSE default trust manager at that file, along with the
        // password and format needed to open it.
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "stub")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    /**
     * The static field is set through reflection, and set(null, null) works because it is static
     * and takes no receiver.
     */
    private fun forgetRequestManager() =
        RequestManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/**
 * Volley and Retrofit hand their answers to the main looper, which a Robolectric test drives
 * itself: this runs the looper until the app has its answer from the stub server.
 */
fun waitFor(condition: () -> Boolean) {
    // The ten-second limit is measured from the call.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // When the deadline passes, check throws an IllegalStateException, which fails the test
        // instead of letting it hang.
        check(System.currentTimeMillis() < deadline) { "no answer in 10 s" }
        // Runs every task queued on the paused main looper, which is where Volley and Retrofit
        // callbacks land.
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep gives network threads time to finish between rounds of looper work.
        Thread.sleep(5)
    }
}

/** Runs a suspending call off the main thread and returns its result once it is done. */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun <T> await(block: suspend () -> T): T {
    // The IO dispatcher keeps the block off the main thread, so the main looper can still be
    // driven while the block waits for a response.
    val job = GlobalScope.async(Dispatchers.IO) { block() }
    // Driving the looper here lets any step of the block that posts to the main thread complete.
    waitFor { job.isCompleted }
    // The job has already finished, so runBlocking returns at once with its value or rethrows the
    // exception the block threw.
    return runBlocking { job.await() }
}
