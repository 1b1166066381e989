/*
 * Shared helpers for the tests: a UDP DNS responder on loopback, a polling wait with a deadline, a
 * free-port finder, and a Compose text wait built on that polling.
 */
package com.brivatix.vpndnsandroidclient

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.brivatix.vpndnsandroidclient.core.protocol.DnsPacketParser
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/**
 * A resolver on 127.0.0.x:53 that answers each query it accepts with an empty NOERROR reply.
 * accept sees the query's name and how many queries came before it.
 */
class LoopbackResolver(address: String, val accept: (name: String, index: Int) -> Boolean = { _, _ -> true }) : AutoCloseable {
    // Binds port 53 of the given address at construction, so two resolvers need different
    // 127.0.0.x addresses.
    private val socket = DatagramSocket(InetSocketAddress(address, 53))
    private val parser = DnsPacketParser()

    init {
        thread(isDaemon = true) {
            var index = 0
            val buffer = ByteArray(4096)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                // Closing the socket makes receive throw, which ends this daemon loop.
                try { socket.receive(packet) } catch (_: Exception) { break }
                val query = buffer.copyOf(packet.length)
                // A packet that doesn't parse, or that has no question, is skipped without
                // advancing index.
                val name = parser.parse(query)?.questions?.firstOrNull()?.qName ?: continue
                // index advances for every parsed query, including rejected ones. An accept that
                // refuses index 0 therefore drops only the first query and answers the retries.
                if (accept(name, index++)) {
                    val reply = parser.createAnswerPacket(emptyList(), query)
                    socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
                }
            }
        }
    }

    override fun close() = socket.close()
}

fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // Re-checks every 20 ms and throws IllegalStateException once the deadline has passed.
        check(System.currentTimeMillis() < end) { "condition not met in ${timeoutMs}ms" }
        Thread.sleep(20)
    }
}

/**
 * Binds an ephemeral port and closes it on return, leaving that number for the caller to bind.
 */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** Waits until text is on screen (or, with present = false, gone), letting the main looper run. */
fun ComposeTestRule.waitForText(text: String, present: Boolean = true, timeoutMs: Long = 10_000) =
    waitFor(timeoutMs) {
        // Running the idle loop between checks lets the main looper deliver pending work and
        // recompose.
        waitForIdle()
        onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() == present
    }
