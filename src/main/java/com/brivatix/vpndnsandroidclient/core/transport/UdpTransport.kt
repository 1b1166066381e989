/*
 * Sends UDP datagrams and reads replies, optionally routed through a given Android Network.
 * initialize creates one shared socket, and sendAsync, receiveAsync and sendAndReceiveAsync use
 * it. Those three throw IllegalStateException before initialize and after close.
 * sendAndReceivePerQuery opens and closes its own socket on each call. It treats the payload as a
 * DNS message and accepts only a reply whose ID matches and whose RCODE is zero.
 */
package com.brivatix.vpndnsandroidclient.core.transport

import android.net.Network
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UdpTransport(
    private val bufferSize: Int = 512 * 1024,
    private val network: Network? = null
) : Closeable {
    /**
     * Datagrams longer than 8192 bytes are truncated by receiveAsync, which reuses this buffer and
     * recvPacket on every call.
     */
    private val recvBuffer = ByteArray(8192)
    private var socket: DatagramSocket? = null
    private val recvPacket = DatagramPacket(recvBuffer, recvBuffer.size)

    fun initialize() {
        // The socket is created unbound so reuseAddress can be set before bind; port 0 takes an
        // ephemeral port on all interfaces.
        socket = DatagramSocket(null).also {
            it.reuseAddress = true
            it.bind(InetSocketAddress(InetAddress.getByName("0.0.0.0"), 0))
            // Ties the socket to that network so its traffic does not follow the default network.
            network?.bindSocket(it)
            // The OS may reject or adjust these sizes; a failure is ignored so the socket stays
            // usable with default buffers.
            try {
                it.receiveBufferSize = bufferSize
                it.sendBufferSize = bufferSize
            } catch (ignored: Exception) {
            }
        }
    }

    suspend fun sendAsync(data: ByteArray, address: InetAddress, port: Int) {
        val sock = socket ?: throw IllegalStateException("Socket not initialized")
        withContext(Dispatchers.IO) {
            val packet = DatagramPacket(data, data.size, address, port)
            sock.send(packet)
        }
    }

    suspend fun receiveAsync(maxSize: Int = 8192): Pair<ByteArray, InetSocketAddress> {
        val sock = socket ?: throw IllegalStateException("Socket not initialized")
        return withContext(Dispatchers.IO) {
            // receive shrinks the packet length to the last datagram's size, so without this reset
            // a later larger datagram would be cut short.
            recvPacket.setLength(recvBuffer.size)
            sock.receive(recvPacket)
            // Copied out so the next receive cannot overwrite bytes the caller still holds.
            val data = recvPacket.data.copyOfRange(0, recvPacket.length)
            val address = InetSocketAddress(recvPacket.address, recvPacket.port)
            Pair(data, address)
        }
    }

    suspend fun sendAndReceiveAsync(
        query: ByteArray,
        address: InetAddress,
        port: Int,
        timeoutMs: Long
    ): ByteArray? {
        val sock = socket ?: throw IllegalStateException("Socket not initialized")
        return withContext(Dispatchers.IO) {
            try {
                val sendPacket = DatagramPacket(query, query.size, address, port)
                sock.send(sendPacket)

                // The timeout applies only to this receive and is restored afterwards, so a
                // timeoutMs of 1500 sets 1500 ms just for this reply.
                val originalTimeout = sock.soTimeout
                sock.soTimeout = timeoutMs.toInt()

                try {
                    val receiveBuffer = ByteArray(4096)
                    val receivePacket = DatagramPacket(receiveBuffer, receiveBuffer.size)
                    sock.receive(receivePacket)
                    receiveBuffer.copyOfRange(0, receivePacket.length)
                } catch (e: SocketTimeoutException) {
                    null
                } finally {
                    sock.soTimeout = originalTimeout
                }
            } catch (e: Exception) {
                // A failed send or any other I/O error returns null, the same result as a timeout.
                null
            }
        }
    }

    suspend fun sendAndReceivePerQuery(
        query: ByteArray,
        address: InetAddress,
        port: Int,
        timeoutMs: Int = 400
    ): Pair<ByteArray, InetSocketAddress>? {
        return withContext(Dispatchers.IO) {
            var tempSocket: DatagramSocket? = null
            try {
                // A socket per query gives each query its own port, so replies to other queries
                // never reach it.
                tempSocket = DatagramSocket(null).also {
                    it.reuseAddress = true
                    it.bind(InetSocketAddress(InetAddress.getByName("0.0.0.0"), 0))
                    network?.bindSocket(it)
                    it.soTimeout = timeoutMs
                }

                val sendPacket = DatagramPacket(query, query.size, address, port)
                tempSocket.send(sendPacket)

                val receiveBuffer = ByteArray(4096)
                val receivePacket = DatagramPacket(receiveBuffer, receiveBuffer.size)
                
                // A query shorter than two bytes expects reply ID bytes 0 and 0.
                val queryId0 = if (query.size >= 2) query[0] else 0.toByte()
                val queryId1 = if (query.size >= 2) query[1] else 0.toByte()

                while (true) {
                    try {
                        tempSocket.receive(receivePacket)
                        // A datagram shorter than four bytes cannot hold the header bytes read
                        // below, so it is skipped.
                        if (receivePacket.length < 4) continue
                        if (receiveBuffer[0] == queryId0 && receiveBuffer[1] == queryId1) {
                            // The low four bits of byte 3 hold the RCODE; byte 3 of 0x83 gives 3,
                            // so that reply is skipped and waiting continues. The timeout restarts
                            // with each receive.
                            val rcode = receiveBuffer[3].toInt() and 0xF
                            if (rcode == 0) {
                                val data = receiveBuffer.copyOfRange(0, receivePacket.length)
                                val remoteAddr = InetSocketAddress(receivePacket.address, receivePacket.port)
                                return@withContext data to remoteAddr
                            }
                        }
                    } catch (e: SocketTimeoutException) {
                        return@withContext null
                    }
                }
                null
            } catch (e: Exception) {
                null
            } finally {
                // Runs on every exit path, including a return from inside the loop.
                tempSocket?.close()
            }
        }
    }

    override fun close() {
        socket?.close()
        // Clearing the field makes later shared-socket calls throw until initialize is called
        // again.
        socket = null
    }
}
