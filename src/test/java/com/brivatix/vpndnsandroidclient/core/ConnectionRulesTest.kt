/*
 * Exercises the SOCKS5 proxy with raw byte exchanges over local sockets, and the connectivity
 * probe against a local TLS server reached through that proxy. It also covers two pure rule sets:
 * MtuFallback's step-down order and DpiThresholds calibration. Each proxy test starts one
 * Socks5ProxyService on its own port, with connection requests routed to DnsTunnelStandIn, and
 * @After stops it.
 */
package com.brivatix.vpndnsandroidclient.core

import com.brivatix.vpndnsandroidclient.core.antidpi.DpiThresholds
import com.brivatix.vpndnsandroidclient.core.antidpi.MtuFallback
import com.brivatix.vpndnsandroidclient.core.probe.TelegramConnectivityProbe
import com.brivatix.vpndnsandroidclient.freePort
import com.brivatix.vpndnsandroidclient.helpers.LogService
import com.brivatix.vpndnsandroidclient.services.Socks5ProxyService
import com.brivatix.vpndnsandroidclient.stubs.DnsTunnelStandIn
import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectionRulesTest {
    private val port = freePort()
    private var proxy: Socks5ProxyService? = null

    @After
    fun stop() {
        proxy?.stop()
    }

    /**
     * The service is kept in proxy so stop() shuts it down even when an assertion fails.
     */
    private fun startProxy(auth: Boolean, handshakeSeconds: Double = 5.0) = Socks5ProxyService(LogService(), "127.0.0.1", port, auth, "user", "pass", handshakeSeconds).also {
        it.onConnectionRequest = DnsTunnelStandIn(LogService(), {}, {})::openStream
        it.start()
        proxy = it
    }

    /** Sends each request and reads the reply of the length given beside it. */
    private fun exchange(vararg steps: Pair<ByteArray, Int>): List<ByteArray> = Socket("127.0.0.1", port).use { socket ->
        steps.map { (request, replyLength) ->
            socket.getOutputStream().write(request)
            // Each reply is read into a buffer of its expected length before the next request goes
            // out on the same socket.
            ByteArray(replyLength).also { Socks5ProxyService.readExact(socket.getInputStream(), it, 0, replyLength) }
        }
    }

    @Test
    fun proxyRefusesWrongCredentialsAndAcceptsRightOnes() {
        startProxy(auth = true)
        // The SOCKS5 greeting is version 5, one method, method 2 (username/password). It is
        // followed by the RFC 1929 exchange: version 1, then the user and password, each prefixed
        // by its length. Reply status 1 means rejected and 0 means accepted.
        val wrong = exchange(byteArrayOf(5, 1, 2) to 2, byteArrayOf(1, 4) + "user".toByteArray() + byteArrayOf(3) + "bad".toByteArray() to 2)
        assertArrayEquals(byteArrayOf(5, 2), wrong[0])
        assertArrayEquals(byteArrayOf(1, 1), wrong[1])
        val right = exchange(byteArrayOf(5, 1, 2) to 2, byteArrayOf(1, 4) + "user".toByteArray() + byteArrayOf(4) + "pass".toByteArray() to 2)
        assertArrayEquals(byteArrayOf(1, 0), right[1])
    }

    @Test
    fun proxyAnswersUnsupportedAddressTypeAndUnreachableTarget() {
        startProxy(auth = false)
        // SOCKS5 does not define address type 2 (1 is IPv4, 3 a domain name, 4 IPv6). The expected
        // reply is code 8, address type not supported, with a zeroed IPv4 bind address and port.
        val unsupported = exchange(byteArrayOf(5, 1, 0) to 2, byteArrayOf(5, 1, 0, 2, 1, 2, 3, 4, 0, 80) to 10)
        assertArrayEquals(byteArrayOf(5, 0), unsupported[0])
        assertArrayEquals(byteArrayOf(5, 8, 0, 1, 0, 0, 0, 0, 0, 0), unsupported[1])
        val closed = freePort()
        // Nothing listens on the freePort number, so reply code 5, connection refused, is
        // expected. The port is written big-endian in the last two bytes.
        val refused = exchange(byteArrayOf(5, 1, 0) to 2, byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (closed shr 8).toByte(), closed.toByte()) to 10)
        assertEquals(5, refused[1][1].toInt())
    }

    @Test
    fun proxyClosesClientThatSendsNothingWithinHandshakeTimeout() {
        startProxy(auth = false, handshakeSeconds = 0.3)
        Socket("127.0.0.1", port).use {
            it.soTimeout = 5000
            // Reading -1 shows the proxy closed the connection. soTimeout makes the test fail
            // rather than hang if the proxy never closes it.
            assertEquals(-1, it.getInputStream().read())
        }
    }

    @Test
    fun probePassesAgainstTlsServerAndFailsAgainstClosedPort() {
        startProxy(auth = false)
        // The file is deleted at once so keytool creates the keystore itself.
        val store = File.createTempFile("probe", ".p12").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        ProcessBuilder(keytool, "-genkeypair", "-alias", "probe", "-keyalg", "EC", "-dname", "CN=localhost",
            "-keystore", store.path, "-storepass", "changeit", "-validity", "2").start().waitFor()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }, "changeit".toCharArray())
        }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
            .serverSocketFactory.createServerSocket(0, 5, InetAddress.getLoopbackAddress())
        // Serves one connection: it completes the TLS handshake, then waits for a byte before
        // closing.
        thread { tls.accept().use { (it as SSLSocket).startHandshake(); it.getInputStream().read() } }

        val probe = TelegramConnectivityProbe("127.0.0.1", port, timeoutMs = 5000)
        val pass = runBlocking { probe.probe("127.0.0.1", tls.localPort) }
        assertTrue(pass.toString(), pass.fullTunnelWorks && pass.toString().contains("PASS"))
        // No server listens on the target port, and the probe is expected to name the SOCKS5
        // handshake as the stage that failed.
        val fail = runBlocking { probe.probeMultipleDCs(listOf("127.0.0.1" to freePort())) }.single()
        assertEquals("SOCKS5_HANDSHAKE", fail.failureStage)
        tls.close()
        store.delete()
    }

    @Test
    fun smartAdjustLowersDnsTypeThenUploadThenDownload() {
        val mtu = MtuFallback()
        val steps = (1..13).map { mtu.smartAdjust(); "${mtu.currentDnsTypeName} ${mtu.currentUploadMtu} ${mtu.currentDownloadMtu}" }
        // Indices 0, 1, 2, 6, 7, 11 and 12 are the 1st, 2nd, 3rd, 7th, 8th, 12th and 13th calls.
        // CNAME gives way to A, then upload goes 400 to 200 to 40, then download goes 500 to 400
        // to 100. The 13th call leaves A 40 100 unchanged.
        assertEquals(listOf("CNAME 400 500", "A 400 500", "A 200 500", "A 40 500", "A 40 400", "A 40 100", "A 40 100"), listOf(0, 1, 2, 6, 7, 11, 12).map { steps[it] })
        mtu.smartRecover()
        assertEquals(70, mtu.currentUploadMtu)
        val manual = MtuFallback().apply { stepDownDownload() }
        manual.smartAdjust()
        // After one manual download step-down, smartAdjust is expected to report TXT with download
        // at 500.
        assertEquals("TXT 500", "${manual.currentDnsTypeName} ${manual.currentDownloadMtu}")
    }

    @Test
    fun calibrateClampsEachAxisAndFallsBackToStrict() {
        val low = DpiThresholds.calibrate(2.0, 4.0, 200.0, tlsProbeOk = true)
        assertEquals(listOf(11.0, 5.0, 15.0, 800.0), listOf(low.lossEscalatePercent, low.lossRisingPercent, low.forgedSpikeCount.toDouble(), low.rttHighMs))
        // The expected 8.8 equals 0.8 times the 11.0 escalate value.
        assertEquals(8.8, low.deescalateLossPercent, 1e-9)
        val high = DpiThresholds.calibrate(20.0, 40.0, 2000.0, tlsProbeOk = true)
        // Large inputs are expected to land on 25, 12, 60 and 4000, and all-zero inputs on 8, 3
        // and 5, so each value is bounded from above and below.
        assertEquals(listOf(25.0, 12.0, 60.0, 4000.0), listOf(high.lossEscalatePercent, high.lossRisingPercent, high.forgedSpikeCount.toDouble(), high.rttHighMs))
        val zero = DpiThresholds.calibrate(0.0, 0.0, 0.0, tlsProbeOk = true)
        assertEquals(listOf(8.0, 3.0, 5.0), listOf(zero.lossEscalatePercent, zero.lossRisingPercent, zero.forgedSpikeCount.toDouble()))
        // A failed TLS probe skips calibration, and the shared STRICT instance itself comes back.
        assertSame(DpiThresholds.STRICT, DpiThresholds.calibrate(2.0, 4.0, 200.0, tlsProbeOk = false))
    }
}
