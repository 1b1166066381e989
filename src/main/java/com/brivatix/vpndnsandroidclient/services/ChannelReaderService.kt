/*
 * Fetches a list of channels and pages of channel messages from a fixed HTTP server, sending every
 * request through a SOCKS proxy at the configured host and port. Both public suspend functions
 * move to the IO dispatcher and open an HttpURLConnection with 10-second connect and read
 * timeouts. They read the whole body only on status 200 and parse it with org.json. Failures are
 * never thrown to the caller: a non-200 status or any exception, including a JSON parse error,
 * becomes a result object with an empty list and an error value.
 */
package com.brivatix.vpndnsandroidclient.services

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Service for fetching Telegram channel messages via SOCKS proxy
 */
class ChannelReaderService(
    private val serverIp: String = "203.0.113.10",
    private val serverPort: Int = 8080,
    private val proxyHost: String = "127.0.0.1",
    private val proxyPort: Int = 1080
) {

    data class ChannelMessage(
        val id: Int,
        val date: Int,
        val text: String,
        val mediaType: String,
        val views: Int
    )

    /**
     * On success error is null; on failure channel is empty, total is 0, hasMore is false and
     * offset echoes the requested offset.
     */
    data class MessagesResult(
        val channel: String,
        val messages: List<ChannelMessage>,
        val total: Int,
        val offset: Int,
        val hasMore: Boolean,
        val error: String? = null
    )

    data class ChannelInfo(
        val id: Long,
        val title: String
    )

    data class ChannelsResult(
        val channels: List<ChannelInfo>,
        val status: String,
        val error: String? = null
    )

    /**
     * Fetch channel info and messages from API with channel selection
     */
    suspend fun fetchMessages(
        offset: Int = 0,
        limit: Int = 10,
        channelId: Long? = null
    ): MessagesResult = withContext(Dispatchers.IO) {
        try {
            // The channel filter is added only when channelId is set, so offset=20, limit=10,
            // channelId=5 yields "?offset=20&limit=10&channel=5", and a null id leaves the choice
            // of channel to the server.
            val channelParam = if (channelId != null) "&channel=$channelId" else ""
            val urlString = "http://$serverIp:$serverPort/api/tg/messages?offset=$offset&limit=$limit$channelParam"

            val url = URL(urlString)
            val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress(proxyHost, proxyPort))
            val connection = url.openConnection(proxy) as HttpURLConnection

            connection.apply {
                connectTimeout = 10000
                readTimeout = 10000
                requestMethod = "GET"
            }

            // Reading responseCode sends the request and blocks for up to the timeouts; any
            // IOException it raises goes to the catch below.
            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().readText()
                connection.disconnect()
                // The body is already read into a string, so disconnecting first is harmless; a
                // malformed body makes JSONObject throw, which the outer catch turns into an error
                // result.
                parseMessagesResponse(response, offset)
            } else {
                connection.disconnect()
                MessagesResult(
                    channel = "",
                    messages = emptyList(),
                    total = 0,
                    offset = offset,
                    hasMore = false,
                    error = "HTTP $responseCode"
                )
            }

        } catch (e: Exception) {
            // The exception message can be null, so a fixed fallback text keeps error non-null on
            // every failure path here.
            MessagesResult(
                channel = "",
                messages = emptyList(),
                total = 0,
                offset = offset,
                hasMore = false,
                error = e.message ?: "Connection failed"
            )
        }
    }

    /**
     * Fetch list of available channels
     */
    suspend fun fetchChannels(): ChannelsResult = withContext(Dispatchers.IO) {
        try {
            val urlString = "http://$serverIp:$serverPort/api/tg/channels"
            val url = URL(urlString)
            val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress(proxyHost, proxyPort))
            val connection = url.openConnection(proxy) as HttpURLConnection

            // No request method is set, so HttpURLConnection uses its default of GET.
            connection.apply {
                connectTimeout = 10000
                readTimeout = 10000
            }

            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().readText()
                connection.disconnect()

                val json = JSONObject(response)
                val status = json.optString("status", "unknown")
                // A missing or non-array "channels" value gives an empty list with the server's
                // status and no error.
                val channelsArray = json.optJSONArray("channels") ?: return@withContext ChannelsResult(emptyList(), status)

                val channels = mutableListOf<ChannelInfo>()
                for (i in 0 until channelsArray.length()) {
                    val obj = channelsArray.getJSONObject(i)
                    // A missing id becomes 0 and a missing title becomes "Channel"; an element
                    // that is not an object makes getJSONObject throw, and the catch then discards
                    // the whole list.
                    channels.add(ChannelInfo(
                        id = obj.optLong("id", 0),
                        title = obj.optString("title", "Channel")
                    ))
                }

                ChannelsResult(channels, status)
            } else {
                connection.disconnect()
                ChannelsResult(emptyList(), "error", "HTTP $responseCode")
            }

        } catch (e: Exception) {
            // Unlike fetchMessages, error here stays null when the exception has no message, so
            // only status "error" marks the failure.
            ChannelsResult(emptyList(), "error", e.message)
        }
    }

    private fun parseMessagesResponse(json: String, requestOffset: Int): MessagesResult {
        val root = JSONObject(json)

        val channel = root.optString("channel", "")
        val total = root.optInt("total", 0)
        // If the server omits "offset", the requested one is kept, so a request at offset 20
        // reports 20.
        val offset = root.optInt("offset", requestOffset)
        val hasMore = root.optBoolean("has_more", false)

        // Without a "messages" array the header fields are still returned, with an empty list and
        // no error.
        val messagesArray = root.optJSONArray("messages")
            ?: return MessagesResult(channel, emptyList(), total, offset, hasMore)

        val messages = mutableListOf<ChannelMessage>()
        for (i in 0 until messagesArray.length()) {
            val obj = messagesArray.getJSONObject(i)
            messages.add(
                ChannelMessage(
                    id = obj.optInt("id", 0),
                    date = obj.optInt("date", 0),
                    text = obj.optString("text", ""),
                    mediaType = obj.optString("media_type", ""),
                    views = obj.optInt("views", 0)
                )
            )
        }

        return MessagesResult(channel, messages, total, offset, hasMore)
    }
}
