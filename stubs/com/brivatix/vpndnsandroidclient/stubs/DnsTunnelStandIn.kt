// STAND-IN for the DNS tunnel engine, which is not part of this source. It does not carry streams
// through DNS queries: it connects to each SOCKS5 target over TCP itself and relays the bytes.
package com.brivatix.vpndnsandroidclient.stubs

import com.brivatix.vpndnsandroidclient.helpers.LogService
import com.brivatix.vpndnsandroidclient.services.Socks5ProxyService
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DnsTunnelStandIn(
    private val log: LogService,
    private val onActivity: () -> Unit,
    private val onStreamCount: (Int) -> Unit
) {
    private val streams = ConcurrentHashMap.newKeySet<Socket>()
    val pings = AtomicInteger()

    fun sendPing() {
        pings.incrementAndGet()
    }

    /** Takes one connection from [Socks5ProxyService.onConnectionRequest]. */
    suspend fun openStream(host: String, port: Int, addressBytes: ByteArray, reader: InputStream, writer: OutputStream) =
        withContext(Dispatchers.IO) {
            val target = Socket()
            try {
                target.connect(InetSocketAddress(host, port), 10_000)
            } catch (e: Exception) {
                val serverCode = when (e) {
                    is UnknownHostException -> 0x1F
                    is NoRouteToHostException -> 0x1D
                    is ConnectException -> 0x21
                    is SocketTimeoutException -> 0x23
                    else -> 0x19
                }.toByte()
                log.warning("Tunnel: $host:$port failed: ${e.message}")
                Socks5ProxyService.sendSocks5Reply(writer, Socks5ProxyService.socks5ErrorMap.getValue(serverCode))
                writer.close()
                target.close()
                return@withContext
            }
            Socks5ProxyService.sendSocks5Reply(writer, 0x00)
            streams.add(target)
            onStreamCount(streams.size)
            val done = CompletableDeferred<Unit>()
            coroutineScope {
                launch { relay(reader, target.getOutputStream()); done.complete(Unit) }
                launch { relay(target.getInputStream(), writer); done.complete(Unit) }
                done.await()
                target.close()
                writer.close()
            }
            streams.remove(target)
            onStreamCount(streams.size)
        }

    private fun relay(input: InputStream, output: OutputStream) {
        val buffer = ByteArray(16 * 1024)
        try {
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                output.write(buffer, 0, n)
                output.flush()
                onActivity()
            }
        } catch (_: IOException) {
        }
    }

    fun close() {
        streams.forEach { it.close() }
        streams.clear()
    }
}
