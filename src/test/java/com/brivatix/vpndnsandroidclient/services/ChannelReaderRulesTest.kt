package com.brivatix.vpndnsandroidclient.services

import com.brivatix.vpndnsandroidclient.freePort
import com.brivatix.vpndnsandroidclient.helpers.LogService
import com.brivatix.vpndnsandroidclient.stubs.DnsTunnelStandIn
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChannelReaderRulesTest {
    private val proxyPort = freePort()
    private val proxy = Socks5ProxyService(LogService(), "127.0.0.1", proxyPort, false, "", "", 5.0).apply {
        onConnectionRequest = DnsTunnelStandIn(LogService(), {}, {})::openStream
        start()
    }
    private var reply = 200 to ""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = reply.second.toByteArray()
            exchange.sendResponseHeaders(reply.first, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val reader = ChannelReaderService("127.0.0.1", server.address.port, "127.0.0.1", proxyPort)

    @After
    fun stop() {
        server.stop(0)
        proxy.stop()
    }

    @Test
    fun missingMessageFieldsTakeDefaults() {
        reply = 200 to """{"messages":[{"id":5}]}"""
        val result = runBlocking { reader.fetchMessages(offset = 20) }
        assertEquals(ChannelReaderService.MessagesResult("", listOf(ChannelReaderService.ChannelMessage(5, 0, "", "", 0)), 0, 20, false), result)
    }

    @Test
    fun httpErrorAndBadElementsBecomeErrorResults() {
        reply = 500 to "oops"
        assertEquals("HTTP 500", runBlocking { reader.fetchMessages() }.error)
        assertEquals("HTTP 500", runBlocking { reader.fetchChannels() }.error)
        reply = 200 to """{"status":"ok","channels":[{"id":1,"title":"A"},7]}"""
        val bad = runBlocking { reader.fetchChannels() }
        assertTrue(bad.channels.isEmpty() && bad.status == "error")
        reply = 200 to """{"status":"ok"}"""
        assertEquals(ChannelReaderService.ChannelsResult(emptyList(), "ok"), runBlocking { reader.fetchChannels() })
        reply = 200 to """{"messages":[{"id":1},"x"]}"""
        assertTrue(runBlocking { reader.fetchMessages() }.error != null)
    }
}
