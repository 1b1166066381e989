/*
 * Runs a SOCKS5 proxy listener that accepts TCP clients, performs the greeting, optional
 * username/password check and CONNECT request parsing for each one, and then passes the target
 * plus the client's raw streams to a caller-supplied callback. start opens the listening socket
 * and launches the accept loop, and each accepted socket gets its own handler coroutine in the
 * same IO scope. The handshake runs under both a coroutine timeout and a per-read socket timeout.
 * The companion holds reply and exact-read helpers used by the handshake.
 */
package com.brivatix.vpndnsandroidclient.services

import com.brivatix.vpndnsandroidclient.helpers.LogService
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * handshakeTimeoutSeconds bounds the whole handshake and each blocking read in it; a value of 0
 * makes withTimeout expire at once.
 */
class Socks5ProxyService(private val log: LogService, private val listenIp: String, private val listenPort: Int, private val authRequired: Boolean, private val username: String, private val password: String, private val handshakeTimeoutSeconds: Double) {

    /**
     * Called only after a fully parsed CONNECT request; if it is null the handshake finishes and
     * the socket is left open with no reply.
     */
    var onConnectionRequest: (suspend (host: String, port: Int, addressBytes: ByteArray, socksReader: InputStream, socksWriter: OutputStream) -> Unit)? = null

    private var serverSocket: ServerSocket? = null
    /**
     * The accept loop and every client handler run on this IO-dispatcher scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    fun start() {
        // Binds only to listenIp, with a pending-connection backlog of 50.
        serverSocket = ServerSocket(listenPort, 50, InetAddress.getByName(listenIp))
        log.info("SOCKS5 proxy listening on $listenIp:$listenPort")
        scope.launch { acceptLoop() }
    }

    /**
     * Closing the listening socket makes the blocked accept throw SocketException, which ends the
     * accept loop; client connections already handed off are not touched here.
     */
    fun stop() {
        try { serverSocket?.close() } catch (_: Exception) {}
    }

    private suspend fun acceptLoop() {
        while (scope.isActive) {
            try {
                // The socket is assigned in start before this loop is launched, so the non-null
                // assertion holds once start has run.
                val client = serverSocket!!.accept()
                log.debug("SOCKS5 accepted connection from ${client.remoteSocketAddress}")
                // Each client gets its own coroutine so a slow handshake never delays the next
                // accept.
                scope.launch { handleClient(client) }
            } catch (_: SocketException) {
                // server socket closed
                break
            } catch (e: Exception) {
                // Errors other than SocketException are logged and the loop keeps accepting.
                log.error("Accept error: ${e.message}")
            }
        }
    }

    private suspend fun handleClient(client: Socket) {
        // Seconds become milliseconds, e.g. 2.5 gives 2500 ms, used for both withTimeout and
        // soTimeout.
        val timeoutMs = (handshakeTimeoutSeconds * 1000).toLong()
        val clientInput = client.getInputStream()
        val clientOutput = client.getOutputStream()
        // Set inside the timeout block; they stay null when any step rejects the client, which
        // skips the hand-off below.
        var targetHost: String? = null
        var targetPort: Int = 0
        var targetPayload: ByteArray? = null

        try {
            client.tcpNoDelay = true
            // withTimeout cannot cancel a blocking read, so each handshake read times out by itself.
            client.soTimeout = timeoutMs.toInt()

            // Wrap handshake in timeout
            withTimeout(timeoutMs) {
                // Step 1: Greeting
                val header = ByteArray(257) // max: 1 ver + 1 nmethods + 255 methods
                val read = readExact(clientInput, header, 0, 2)
                if (read < 2 || header[0] != 0x05.toByte()) {
                    log.warning("SOCKS5 rejected: invalid greeting (ver=${header[0]}, read=$read)")
                    client.close()
                    return@withTimeout
                }

                // The offered method bytes are consumed so the next read starts at the right
                // place, but the reply below is chosen only by authRequired.
                val nmethods = header[1].toInt() and 0xFF
                if (nmethods > 0) {
                    readExact(clientInput, header, 2, nmethods)
                }

                // Step 2: Auth negotiation
                if (authRequired) {
                    // Selects method 0x02 (username/password), whose subnegotiation is version
                    // 0x01, ulen, username, plen, password.
                    clientOutput.write(byteArrayOf(0x05, 0x02))
                    clientOutput.flush()

                    val authHeader = ByteArray(513)
                    if (readExact(clientInput, authHeader, 0, 2) < 2 || authHeader[0] != 0x01.toByte()) {
                        log.warning("SOCKS5 rejected: invalid auth header")
                        client.close()
                        return@withTimeout
                    }

                    val ulen = authHeader[1].toInt() and 0xFF
                    // The buffer is reused from offset 0 for username, password length and
                    // password in turn; 513 bytes fits two 255-byte fields plus length bytes.
                    readExact(clientInput, authHeader, 0, ulen)
                    val user = String(authHeader, 0, ulen, Charsets.UTF_8)

                    readExact(clientInput, authHeader, 0, 1)
                    val plen = authHeader[0].toInt() and 0xFF
                    readExact(clientInput, authHeader, 0, plen)
                    val pass = String(authHeader, 0, plen, Charsets.UTF_8)

                    if (user != username || pass != password) {
                        log.warning("SOCKS5 auth failed: user='$user'")
                        clientOutput.write(byteArrayOf(0x01, 0x01)) // auth fail
                        clientOutput.flush()
                        client.close()
                        return@withTimeout
                    }
                    // Status 0x00 tells the client authentication succeeded.
                    clientOutput.write(byteArrayOf(0x01, 0x00))
                    clientOutput.flush()
                } else {
                    clientOutput.write(byteArrayOf(0x05, 0x00))
                    clientOutput.flush()
                }

                // Step 3: Connect request
                val connectHeader = ByteArray(263) // max SOCKS5 request
                // The request is VER CMD RSV ATYP; only version 5 with command 0x01 (CONNECT) is
                // accepted, anything else gets reply 0x07.
                if (readExact(clientInput, connectHeader, 0, 4) < 4 ||
                    connectHeader[0] != 0x05.toByte() ||
                    connectHeader[1] != 0x01.toByte()
                ) {
                    log.warning("SOCKS5 rejected: invalid connect request")
                    sendSocks5Reply(clientOutput, 0x07)
                    client.close()
                    return@withTimeout
                }

                val addressType = connectHeader[3]
                when (addressType.toInt() and 0xFF) {
                    0x01 -> { // IPv4
                        val ip = ByteArray(4)
                        readExact(clientInput, ip, 0, 4)
                        targetHost = InetAddress.getByAddress(ip).hostAddress!!
                        val portBytes = ByteArray(2)
                        readExact(clientInput, portBytes, 0, 2)
                        // Port is big-endian, e.g. bytes 0x01 0xBB give 256 + 187 = 443.
                        targetPort = ((portBytes[0].toInt() and 0xFF) shl 8) or (portBytes[1].toInt() and 0xFF)
                        // The payload keeps the address in its wire form: ATYP, address bytes, two
                        // port bytes, 7 bytes for IPv4.
                        targetPayload = byteArrayOf(addressType) + ip + portBytes
                    }
                    0x03 -> { // Domain
                        val dlen = ByteArray(1)
                        readExact(clientInput, dlen, 0, 1)
                        val domainLen = dlen[0].toInt() and 0xFF
                        val domainBytes = ByteArray(domainLen)
                        readExact(clientInput, domainBytes, 0, domainLen)
                        targetHost = String(domainBytes, Charsets.UTF_8)
                        val portBytes = ByteArray(2)
                        readExact(clientInput, portBytes, 0, 2)
                        targetPort = ((portBytes[0].toInt() and 0xFF) shl 8) or (portBytes[1].toInt() and 0xFF)
                        // For "a.com" on port 443 this is 0x03, 5, the five name bytes, 0x01,
                        // 0xBB: 9 bytes.
                        targetPayload = byteArrayOf(addressType, dlen[0]) + domainBytes + portBytes
                    }
                    0x04 -> { // IPv6
                        val ip6 = ByteArray(16)
                        readExact(clientInput, ip6, 0, 16)
                        // hostAddress gives the textual IPv6 form; no DNS lookup happens for raw
                        // address bytes.
                        targetHost = InetAddress.getByAddress(ip6).hostAddress!!
                        val portBytes = ByteArray(2)
                        readExact(clientInput, portBytes, 0, 2)
                        targetPort = ((portBytes[0].toInt() and 0xFF) shl 8) or (portBytes[1].toInt() and 0xFF)
                        targetPayload = byteArrayOf(addressType) + ip6 + portBytes
                    }
                    else -> {
                        log.warning("SOCKS5 rejected: unsupported address type 0x${"%02X".format(addressType)}")
                        // Reply 0x08 means address type not supported.
                        sendSocks5Reply(clientOutput, 0x08)
                        client.close()
                        return@withTimeout
                    }
                }

                log.info("SOCKS5 handshake OK: $targetHost:$targetPort")
            }

            // After handshake succeeds, delegate to connection handler
            if (targetHost != null && targetPayload != null) {
                // Clears the read timeout so the relayed stream can stay idle without reads
                // failing.
                client.soTimeout = 0
                // No success reply is written here, so the client hears the CONNECT result only
                // from the callback, which also takes over the streams.
                onConnectionRequest?.invoke(targetHost!!, targetPort, targetPayload!!, clientInput, clientOutput)
            }

        } catch (e: Exception) {
            // Also catches the timeout thrown by withTimeout, so an expired handshake closes the
            // socket here.
            log.warning("SOCKS5 error: ${e.message}")
            try { client.close() } catch (_: Exception) {}
        }
    }

    /**
     * Keys are upstream reply bytes as labelled, each mapped to the matching SOCKS5 reply code;
     * several keys share 0x01.
     */
    companion object {
        // Reply codes mapping (server reply -> SOCKS5 reply code)
        val socks5ErrorMap = mapOf(
            0x19.toByte() to 0x01.toByte(), // general failure
            0x1B.toByte() to 0x02.toByte(), // connection not allowed
            0x1D.toByte() to 0x03.toByte(), // network unreachable
            0x1F.toByte() to 0x04.toByte(), // host unreachable
            0x21.toByte() to 0x05.toByte(), // connection refused
            0x23.toByte() to 0x06.toByte(), // TTL expired
            0x25.toByte() to 0x07.toByte(), // command not supported
            0x27.toByte() to 0x08.toByte(), // address type not supported
            0x29.toByte() to 0x01.toByte(), // general failure
            0x2B.toByte() to 0x01.toByte(), // general failure
        )

        fun sendSocks5Reply(output: OutputStream, replyCode: Byte) {
            // Ten bytes: version 5, the given code, reserved 0, address type IPv4, then a zero
            // address and zero port.
            output.write(byteArrayOf(0x05, replyCode, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
            output.flush()
        }

        /**
         * Loops because one read may return fewer bytes than asked; returns less than length only
         * when the stream ends first, and 0 at once for length 0.
         */
        fun readExact(input: InputStream, buffer: ByteArray, offset: Int, length: Int): Int {
            var totalRead = 0
            while (totalRead < length) {
                val read = input.read(buffer, offset + totalRead, length - totalRead)
                if (read < 0) break
                totalRead += read
            }
            return totalRead
        }
    }
}
