package com.brivatix.vpndnsandroidclient.core.probe

import com.brivatix.vpndnsandroidclient.helpers.LogService
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Telegram Connectivity Prober.
 *
 * GOAL:
 *   Determine whether Telegram API is reachable THROUGH the tunnel (SOCKS5 proxy).
 *   Used for diagnostics, not for endpoint selection:
 *   - Is Telegram reachable from the server side?
 *   - Which DCs are available?
 *
 * ALGORITHM:
 *   1. TCP connect to the proxy with timeout (3s)
 *   2. SOCKS5 CONNECT to the target
 *   3. Send TLS ClientHello and require REAL DATA in response
 *
 * WHAT COUNTS AS SUCCESS:
 *   - TLS handshake completes → real data received (Telegram responded)
 *   - TLS alert → data flowed, counts as success
 *   - Handshake timeout → not a full success (TCP reachable, TLS filtered)
 */
class TelegramConnectivityProbe(
    private val proxyHost: String = "",
    private val proxyPort: Int = 1080,
    private val timeoutMs: Int = 15000,
    private val log: LogService? = null,
) {
    companion object {
        // Telegram endpoints probed by default.
        val DEFAULT_TARGETS = listOf(
            "api.telegram.org" to 443,
            "core.telegram.org" to 443,
            "web.telegram.org" to 443,
            "updates.telegram.org" to 443,
        )

        val DC_IPS: List<String> = listOf("", "", "", "")

        // Accepts any certificate: the probe only checks that the TLS handshake gets through.
        private val trustAllCerts: Array<TrustManager> = arrayOf(
            object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
        )

        fun ipToBytes(ip: String): ByteArray {
            val parts = ip.split(".")
            return byteArrayOf(
                parts[0].toInt().toByte(), parts[1].toInt().toByte(),
                parts[2].toInt().toByte(), parts[3].toInt().toByte(),
            )
        }
    }

    /**
     * Probe a single Telegram DC through SOCKS5 proxy.
     *
     * Flow: TCP → SOCKS5 → TLS ClientHello → wait for server reply → verdict.
     * Returns a ProbeResult with failureCode set if anything fails.
     */
    suspend fun probe(host: String = "api.telegram.org", port: Int = 443): ProbeResult = withContext(Dispatchers.IO) {
        val started = System.currentTimeMillis()
        var socket: Socket? = null
        var sslSocket: SSLSocket? = null

        fun elapsed(): Long = System.currentTimeMillis() - started

        fun fail(code: String, detail: String?): ProbeResult = ProbeResult(
            host, port, false, false, false, 0, elapsed(), code, detail,
        )

        try {
            socket = try {
                Socket()
            } catch (e: Exception) {
                return@withContext fail("UNKNOWN", e.message)
            }

            // Step 1: TCP connect to the proxy
            try {
                socket.connect(InetSocketAddress(proxyHost, proxyPort), 3000)
            } catch (e: Exception) {
                return@withContext fail("SOCKS5_CONNECT", e.message)
            }

            try {
                socket.soTimeout = timeoutMs
            } catch (e: Exception) {
                return@withContext fail("UNKNOWN", e.message)
            }

            // Step 2: SOCKS5 handshake + CONNECT
            try {
                socks5Handshake(socket, host, port)
            } catch (e: Exception) {
                return@withContext fail("SOCKS5_HANDSHAKE", e.message)
            }

            try {
                log?.info("Probe: SOCKS5 connected to $host:$port")
            } catch (e: Exception) {
                return@withContext fail("UNKNOWN", e.message)
            }

            // Step 3: TLS handshake + REAL DATA verification
            //   - Send ClientHello (SSLSocket handshake)
            //   - handshake completes → WORKS (server responded with real TLS)
            //   - handshake timeout → TCP reachable, TLS filtered
            try {
                val factory = SSLContext.getInstance("TLS").apply {
                    init(null, trustAllCerts, SecureRandom())
                }.socketFactory

                // Remaining time budget for the TLS handshake, at least 1s
                val tlsTimeout = (timeoutMs - elapsed().toInt()).coerceAtLeast(1000)

                sslSocket = factory.createSocket(socket, host, port, true) as SSLSocket
                sslSocket.soTimeout = tlsTimeout
                sslSocket.useClientMode = true
                sslSocket.startHandshake()  // sends ClientHello, waits for ServerHello + data

                // If we get here — REAL data received from server = TELEGRAM ALIVE
                val session = sslSocket.session
                val latency = elapsed()
                log?.info("Probe: TLS handshake SUCCESS with $host (${session.protocol}, ${session.cipherSuite}, $latency")
                return@withContext ProbeResult(
                    host, port, true, true, true,
                    3000,
                    latency, null, null,
                )
            } catch (e: SSLHandshakeException) {
                // TLS handshake failed/alert — still proves DATA FLOWED
                // This means Telegram IS alive but rejected our ClientHello
                try {
                    val latency = elapsed()
                    log?.info("Probe: TLS alert from $host (still proves data flow): ${e.message}")
                    return@withContext ProbeResult(
                        host, port, true, true, true,
                        100,
                        latency, null, null,
                    )
                } catch (inner: Exception) {
                    return@withContext fail("UNKNOWN", inner.message)
                }
            } catch (e: SocketTimeoutException) {
                // TIMEOUT on TLS recv = TCP connected but Telegram filters TLS
                // Still counts as partial — TCP to Telegram is possible
                return@withContext ProbeResult(
                    host, port, true, true, false, 0,
                    elapsed(), "TLS_RECV_TIMEOUT", "TLS handshake timeout",
                )
            } catch (e: Exception) {
                // ConnectionReset = proxy sees TLS but drops after hello (hybrid block)
                try {
                    val errMsg = e.message ?: e.javaClass.simpleName
                    val isReset = errMsg.contains("reset", ignoreCase = true) ||
                            errMsg.contains("broken", ignoreCase = true)
                    return@withContext ProbeResult(
                        host, port, true, isReset, false, 0,
                        elapsed(), "TLS_ERROR", errMsg,
                    )
                } catch (inner: Exception) {
                    return@withContext fail("UNKNOWN", inner.message)
                }
            }
        } catch (e: Exception) {
            return@withContext fail("UNKNOWN", e.message)
        } finally {
            // Always close both the TLS socket and the raw socket
            try { sslSocket?.close() } catch (e: Exception) { }
            try { socket?.close() } catch (e: Exception) { }
        }
    }

    /**
     * Checks that a TCP connection to a DC address can be made through the SOCKS5 proxy (no TLS).
     */
    suspend fun probeDcTcp(dcIp: String, dcPort: Int = 443): ProbeResult = withContext(Dispatchers.IO) {
        val started = System.currentTimeMillis()
        fun elapsed(): Long = System.currentTimeMillis() - started

        var socket: Socket? = null
        try {
            try {
                socket = Socket()
                socket.connect(InetSocketAddress(proxyHost, proxyPort), 3000)
                socket.soTimeout = timeoutMs
                socks5Handshake(socket, dcIp, dcPort)
                // TCP connected = DC port reachable from server network
                val latency = elapsed()
                log?.info("Probe: TCP connected to DC $dcIp:$dcPort ($latency")
                return@withContext ProbeResult(dcIp, dcPort, true, false, false, 0, latency, null, null)
            } catch (e: Exception) {
                val code = if (e.message?.contains("SOCKS5") == true) "SOCKS5_HANDSHAKE" else "SOCKS5_CONNECT"
                return@withContext ProbeResult(dcIp, dcPort, false, false, false, 0, elapsed(), code, e.message)
            }
        } finally {
            try { socket?.close() } catch (e: Exception) { }
        }
    }

    /**
     * Probes the targets one by one; stops at the first full success if asked.
     */
    suspend fun probeMultipleDCs(
        targets: List<Pair<String, Int>> = DEFAULT_TARGETS,
        stopOnFirstSuccess: Boolean = true,
    ): List<ProbeResult> {
        val results = mutableListOf<ProbeResult>()
        for ((host, port) in targets) {
            val result = probe(host, port)
            results.add(result)
            if (result.fullTunnelWorks && stopOnFirstSuccess) return results
        }
        return results
    }

    // ─────────────────────────── SOCKS5 Handshake ───────────────────────────

    /**
     * Minimal SOCKS5 handshake + CONNECT.
     * Supports IPv4 and domain names.
     * Throws with message if any step fails.
     */
    private fun socks5Handshake(socket: Socket, targetHost: String, targetPort: Int) {
        val input = socket.getInputStream()
        val output = socket.getOutputStream()

        // Greeting
        output.write(byteArrayOf(0x05, 0x01, 0x00))
        output.flush()

        // Read greeting reply
        val reply = ByteArray(2)
        readFully(input, reply, 2)
        if (reply[0].toInt() != 0x05) throw Exception("SOCKS5 bad version: ${reply[0].toInt()}")
        if (reply[1].toInt() != 0x00) throw Exception("SOCKS5 auth rejected: ${reply[1].toInt()}")

        // CONNECT request, port in network byte order (big-endian)
        val portBytes = byteArrayOf((targetPort shr 8).toByte(), (targetPort and 0xFF).toByte())
        if (Regex("""\d{1,3}(\.\d{1,3}){3}""").matches(targetHost)) {
            // IPv4
            output.write(byteArrayOf(0x05, 0x01, 0x00, 0x01) + ipToBytes(targetHost) + portBytes)
        } else {
            // Domain
            val domBytes = targetHost.toByteArray(Charsets.UTF_8)
            output.write(byteArrayOf(0x05, 0x01, 0x00, 0x03, domBytes.size.toByte()) + domBytes + portBytes)
        }
        output.flush()

        // Read CONNECT reply (4 fixed bytes)
        val connectReply = ByteArray(4)
        readFully(input, connectReply, 4)
        if (connectReply[1].toInt() != 0x00) {
            throw Exception("SOCKS5 connect failed: code=${connectReply[1].toInt() and 0xFF}")
        }
        // Consume remaining bytes based on address type
        when (connectReply[3].toInt() and 0xFF) {
            0x01 -> { val skip = ByteArray(6); readFully(input, skip, 6) }
            0x03 -> {
                val skipLen = input.read() + 2
                val skip = ByteArray(skipLen); readFully(input, skip, skipLen)
            }
            0x04 -> { val skip = ByteArray(18); readFully(input, skip, 18) }
        }
    }

    // ─────────────────────────── Helpers ───────────────────────────

    private fun readFully(input: InputStream, buf: ByteArray, len: Int): Int {
        var total = 0
        while (total < len) {
            val n = input.read(buf, total, len - total)
            if (n <= 0) break
            total += n
        }
        return total
    }
}
