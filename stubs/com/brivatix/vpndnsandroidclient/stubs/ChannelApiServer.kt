// STAND-IN for the channel API server that ChannelReaderService calls. It serves the channels and
// messages of a data file (stubs/channel_api_data.json), paging by offset/limit and filtering by
// channel.
package com.brivatix.vpndnsandroidclient.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class ChannelApiServer(port: Int, dataFile: File = File("stubs/channel_api_data.json")) {
    private val channels: JSONArray = JSONObject(dataFile.readText()).getJSONArray("channels")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/api/tg/channels") { exchange ->
            val list = JSONArray()
            for (i in 0 until channels.length()) {
                val channel = channels.getJSONObject(i)
                list.put(JSONObject().put("id", channel.getLong("id")).put("title", channel.getString("title")))
            }
            reply(exchange, 200, JSONObject().put("status", "ok").put("channels", list))
        }
        server.createContext("/api/tg/messages") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&')
                .associate { it.substringBefore('=') to it.substringAfter('=', "") }
            val offset = query["offset"]?.toIntOrNull() ?: 0
            val limit = query["limit"]?.toIntOrNull() ?: 10
            val channel = (0 until channels.length()).map { channels.getJSONObject(it) }
                .firstOrNull { query["channel"] == null || it.getLong("id").toString() == query["channel"] }
            if (channel == null) {
                reply(exchange, 404, JSONObject().put("error", "unknown channel"))
                return@createContext
            }
            val messages = channel.getJSONArray("messages")
            val page = JSONArray()
            for (i in offset until minOf(offset + limit, messages.length())) page.put(messages.getJSONObject(i))
            reply(
                exchange, 200, JSONObject()
                    .put("channel", channel.getString("title"))
                    .put("total", messages.length())
                    .put("offset", offset)
                    .put("has_more", offset + limit < messages.length())
                    .put("messages", page)
            )
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)
}

/** Starts the stand-in by hand: the port (default 8080), then the data file. */
fun main(args: Array<String>) {
    val server = ChannelApiServer(args.getOrNull(0)?.toInt() ?: 8080, File(args.getOrNull(1) ?: "stubs/channel_api_data.json"))
    server.start()
    println("Channel API stand-in on 127.0.0.1:${server.port}")
}
