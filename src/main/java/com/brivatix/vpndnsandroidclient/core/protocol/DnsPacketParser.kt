package com.brivatix.vpndnsandroidclient.core.protocol

import com.brivatix.vpndnsandroidclient.models.protocol.DnsHeader
import com.brivatix.vpndnsandroidclient.models.protocol.DnsPacket
import com.brivatix.vpndnsandroidclient.models.protocol.DnsQuestion
import com.brivatix.vpndnsandroidclient.models.protocol.DnsResourceRecord
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.SecureRandom

/**
 * Parses and constructs RFC 1035 DNS packets from raw UDP payloads.
 */
class DnsPacketParser {

    companion object {
        private const val DNS_HEADER_SIZE = 12
        private const val QUESTION_TAIL_SIZE = 4

        /**
         * EDNS0 OPT pseudo-record — appended to outgoing DNS questions.
         *
         * Format: NAME(00) TYPE(41) CLASS(4096) TTL(00000000) RDLENGTH(0000)
         * Cost: 11 bytes per question.
         */
        private val EDNS0_OPT = byteArrayOf(
            0x00,                   // NAME = root (empty)
            0x00, 0x29,             // TYPE = OPT (41)
            0x10, 0x00,             // CLASS = UDP payload size (4096)
            0x00, 0x00, 0x00, 0x00, // TTL / EDNS flags
            0x00, 0x00              // RDLENGTH = 0 (no options)
        )
        private const val RR_FIXED_SIZE = 10

        /**
         * SecureRandom keeps transaction IDs hard to guess, which makes forged responses harder to
         * match to a pending query.
         */
        private val TRANSACTION_ID_RANDOM = SecureRandom()

        @JvmField
        val EMPTY_BYTES = ByteArray(0)
    }

    /** Parse raw UDP payload into structured DnsPacket. Returns null if malformed. */
    fun parse(data: ByteArray): DnsPacket? {
        // The fixed 12-byte header must be present. Shorter input is malformed.
        if (data.size < DNS_HEADER_SIZE) return null

        val header = parseHeader(data)
        var offset = DNS_HEADER_SIZE

        // Parse questions
        val (questions, questionsEnd) = parseQuestions(header, data, offset)
        // A null section means a count or length ran past the buffer. One bad section rejects the
        // whole packet.
        if (questions == null) return null
        offset = questionsEnd

        // Parse answer resource records
        val (answers, answersEnd) = parseResourceRecords(data, offset, header.anCount.toInt())
        if (answers == null) return null
        offset = answersEnd

        // Parse authority resource records
        val (authorities, authoritiesEnd) = parseResourceRecords(data, offset, header.nsCount.toInt())
        if (authorities == null) return null
        offset = authoritiesEnd

        // Parse additional resource records
        val (additionals, _) = parseResourceRecords(data, offset, header.arCount.toInt())
        if (additionals == null) return null

        return DnsPacket(
            header = header,
            questions = questions,
            answers = answers,
            authorities = authorities,
            additional = additionals
        )
    }

    /** Parse DNS header from raw packet data. */
    fun parseHeader(data: ByteArray): DnsHeader {
        val id = readUInt16BE(data, 0)
        val flags = readUInt16BE(data, 2)

        return DnsHeader(
            id = id.toUShort(),
            qr = ((flags shr 15) and 1).toByte(),
            opCode = ((flags shr 11) and 0xF).toByte(),
            aa = ((flags shr 10) and 1).toByte(),
            tc = ((flags shr 9) and 1).toByte(),
            rd = ((flags shr 8) and 1).toByte(),
            ra = ((flags shr 7) and 1).toByte(),
            z = ((flags shr 4) and 0x7).toByte(),
            rCode = (flags and 0xF).toByte(),
            qdCount = readUInt16BE(data, 4).toUShort(),
            anCount = readUInt16BE(data, 6).toUShort(),
            nsCount = readUInt16BE(data, 8).toUShort(),
            arCount = readUInt16BE(data, 10).toUShort()
        )
    }

    /** Parse question records starting at [startOffset]. */
    fun parseQuestions(
        header: DnsHeader,
        data: ByteArray,
        startOffset: Int
    ): Pair<List<DnsQuestion>?, Int> {
        val questions = mutableListOf<DnsQuestion>()
        var offset = startOffset
        val count = header.qdCount.toInt()

        for (i in 0 until count) {
            if (offset >= data.size) return Pair(null, offset)

            val (name, nameEnd) = parseDnsName(data, offset)
            offset = nameEnd

            if (offset + QUESTION_TAIL_SIZE > data.size) return Pair(null, offset)

            val qType = readUInt16BE(data, offset)
            offset += 2
            val qClass = readUInt16BE(data, offset)
            offset += 2

            questions.add(
                DnsQuestion(
                    qName = name,
                    qType = qType.toUShort(),
                    qClass = qClass.toUShort()
                )
            )
        }

        return Pair(questions, offset)
    }

    /** Parse resource record records starting at [startOffset] for [count] records. */
    fun parseResourceRecords(
        data: ByteArray,
        startOffset: Int,
        count: Int
    ): Pair<List<DnsResourceRecord>?, Int> {
        val records = mutableListOf<DnsResourceRecord>()
        var offset = startOffset

        for (i in 0 until count) {
            if (offset >= data.size) return Pair(null, offset)

            val (name, nameEnd) = parseDnsName(data, offset)
            offset = nameEnd

            // The fixed 10 bytes are TYPE(2), CLASS(2), TTL(4) and RDLENGTH(2), checked before any
            // of them is read.
            if (offset + RR_FIXED_SIZE > data.size) return Pair(null, offset)

            val type = readUInt16BE(data, offset)
            offset += 2
            val classValue = readUInt16BE(data, offset)
            offset += 2
            val ttl = readUInt32BE(data, offset)
            offset += 4
            val dataLength = readUInt16BE(data, offset)
            offset += 2

            // RDLENGTH is taken from the packet, so it is bounds-checked before copying.
            if (offset + dataLength > data.size) return Pair(null, offset)

            val rData = data.copyOfRange(offset, offset + dataLength)
            offset += dataLength

            records.add(
                DnsResourceRecord(
                    name = name,
                    type = type.toUShort(),
                    clazz = classValue.toUShort(),
                    ttl = ttl.toUInt(),
                    rData = rData
                )
            )
        }

        return Pair(records, offset)
    }

    // ========================================================================
    // DNS name encoding / decoding (RFC 1035 Section 3.1 + 4.1.4)
    // ========================================================================

    /** Parse a DNS name from [data] at [startOffset], handling compression pointers. */
    fun parseDnsName(data: ByteArray, startOffset: Int): Pair<String, Int> {
        val labels = mutableListOf<String>()
        var offset = startOffset
        var jumped = false
        var jumpTarget = -1
        var safetyLimit = 128

        while (true) {
            // A truncated name returns the labels read so far rather than failing. Callers detect
            // overrun through their own bounds checks on the returned offset.
            if (offset >= data.size) break

            val len = data[offset].toInt() and 0xFF
            if (len == 0) {
                offset += 1
                break
            }

            if ((len and 0xC0) == 0xC0) {
                // Compression pointer
                if (offset + 1 >= data.size) break
                if (!jumped) {
                    jumped = true
                    // Only the first pointer sets the resume position, the byte just past the two
                    // pointer bytes. Nested pointers therefore never change the returned offset.
                    jumpTarget = offset + 2
                }
                // This is a 14-bit offset from the start of the message. Bytes C0 0C point to
                // offset 12, where the first question name begins.
                offset = ((len and 0x3F) shl 8) or (data[offset + 1].toInt() and 0xFF)
                // Pointer following is capped at 128 jumps, so a pointer cycle ends with a partial
                // name instead of looping forever.
                if (safetyLimit-- <= 0) break
                continue
            }

            // Label
            offset += 1
            // A label running past the end moves the offset to the end, so the caller's bounds
            // checks fail instead of reading the record's fields from label bytes.
            if (offset + len > data.size) { offset = data.size; break }
            // Labels are decoded as US-ASCII, so non-ASCII bytes do not round-trip.
            labels.add(String(data, offset, len, Charsets.US_ASCII))
            offset += len
        }

        val name = labels.joinToString(".")
        val resultOffset = if (jumped) jumpTarget else offset
        return Pair(name, resultOffset)
    }

    /** Serialize a DNS name string to length-prefixed label format. */
    fun serializeDnsName(name: String): ByteArray {
        // An empty name is the root: a single zero byte.
        if (name.isEmpty()) return byteArrayOf(0)

        val out = ByteArrayOutputStream()
        for (label in name.split(".")) {
            // Empty labels are skipped, so "example.com." and "example.com" serialize identically.
            if (label.isEmpty()) continue
            // The limit is 63 because length bytes with both top bits set mean a compression
            // pointer.
            if (label.length > 63) throw IllegalArgumentException("DNS label exceeds 63 characters: ${label.length}")
            out.write(label.length)
            out.write(label.toByteArray(Charsets.US_ASCII))
        }
        out.write(0) // zero terminator
        return out.toByteArray()
    }

    // ========================================================================
    // TXT record RDATA decoding
    // ========================================================================

    /** Extract raw text data from a TXT record's RDATA.
     *  TXT RDATA is a series of length-prefixed character-strings.
     *  This strips the length prefixes and concatenates the text bytes. */
    fun extractTxtFromRData(rData: ByteArray): ByteArray {
        if (rData.isEmpty()) return EMPTY_BYTES

        // If the first chunk reaches the end of rData, return just its bytes.
        val firstLen = rData[0].toInt() and 0xFF

        // This is the single-chunk case. For [3,'a','b','c'], firstLen+1 equals the size and the
        // result is "abc". A first length longer than the data is clamped to what is present.
        if (firstLen + 1 >= rData.size) {
            // Only one length-prefixed chunk covers all remaining data → strip it
            val len = minOf(firstLen, rData.size - 1)
            return if (len == 0) EMPTY_BYTES else rData.copyOfRange(1, 1 + len)
        }

        // Multiple chunks — strip all length prefixes, stop at a truncated chunk
        val out = ByteArrayOutputStream(rData.size)
        var offset = 0
        while (offset < rData.size) {
            val len = rData[offset].toInt() and 0xFF
            offset++
            if (offset + len > rData.size) break
            out.write(rData, offset, len)
            offset += len
        }
        return out.toByteArray()
    }

    // ========================================================================
    // Packet construction helpers
    // ========================================================================

    /** Create a DNS question-only query packet (IN class). */
    fun createQuestionPacket(domain: String, qType: UShort): ByteArray {
        return createQuestionPacketWithId(domain, qType).second
    }

    /** Create a DNS question-only query packet with a random transaction ID.
     *  Returns (transactionId, packetData). */
    fun createQuestionPacketWithId(domain: String, qType: UShort): Pair<Int, ByteArray> {
        // The bound 0x10000 yields 0..65535, which fits the 16-bit ID field exactly.
        val transactionId = TRANSACTION_ID_RANDOM.nextInt(0x10000)

        val nameBytes = serializeDnsName(domain)

        // Header: 12 bytes + name + QTYPE(2) + QCLASS(2) + EDNS0 OPT record
        val questionEnd = DNS_HEADER_SIZE + nameBytes.size + QUESTION_TAIL_SIZE
        // For "a.com", the name is 7 bytes (1 a 3 com 0), so the packet is 12 + 7 + 4 + 11 = 34
        // bytes.
        val packet = ByteArray(questionEnd + EDNS0_OPT.size)

        writeUInt16BE(packet, 0, transactionId)
        // 0x0100 sets bit 8 (RD) and leaves every other flag zero, with QR=0 for a query.
        writeUInt16BE(packet, 2, 0x0100) // RD = 1
        writeUInt16BE(packet, 4, 1)      // QDCOUNT = 1
        writeUInt16BE(packet, 6, 0)      // ANCOUNT = 0
        writeUInt16BE(packet, 8, 0)      // NSCOUNT = 0
        writeUInt16BE(packet, 10, 1)     // ARCOUNT = 1 (EDNS0 OPT record)

        var offset = DNS_HEADER_SIZE
        System.arraycopy(nameBytes, 0, packet, offset, nameBytes.size)
        offset += nameBytes.size

        writeUInt16BE(packet, offset, qType.toInt() and 0xFFFF)
        offset += 2

        writeUInt16BE(packet, offset, 1)  // QCLASS = IN
        offset += 2

        // Append EDNS0 OPT record
        System.arraycopy(EDNS0_OPT, 0, packet, offset, EDNS0_OPT.size)

        return Pair(transactionId, packet)
    }

    /** Returns the 2-byte transaction ID of a DNS packet for response matching. */
    fun getTransactionId(data: ByteArray): Int {
        // -1 can never equal a real ID, since valid IDs are 0..65535.
        if (data.size < 2) return -1
        return readUInt16BE(data, 0)
    }

    /** Create a DNS answer response from resource record records, building on the question packet. */
    @Throws(IOException::class)
    fun createAnswerPacket(
        answers: List<DnsResourceRecord>,
        questionPacket: ByteArray
    ): ByteArray {
        if (questionPacket.size < DNS_HEADER_SIZE)
            throw IllegalArgumentException("Question packet too short")

        val header = parseHeader(questionPacket)

        // Find end of question section
        var offset = DNS_HEADER_SIZE
        // This skips each question's name and its 4-byte QTYPE/QCLASS to find where the answers
        // start.
        for (i in 0 until header.qdCount.toInt()) {
            val (_, nameEnd) = parseDnsName(questionPacket, offset)
            offset = nameEnd + QUESTION_TAIL_SIZE
        }
        val questionEnd = offset

        // Build answer section
        val answerOut = ByteArrayOutputStream()
        val fixedBuf = ByteArray(RR_FIXED_SIZE)

        for (answer in answers) {
            answerOut.write(serializeDnsName(answer.name))
            writeUInt16BE(fixedBuf, 0, answer.type.toInt() and 0xFFFF)
            writeUInt16BE(fixedBuf, 2, answer.clazz.toInt() and 0xFFFF)
            // TTL is written as an unsigned 32-bit value.
            writeUInt32BE(fixedBuf, 4, answer.ttl.toLong() and 0xFFFFFFFFL)
            writeUInt16BE(fixedBuf, 8, answer.rData.size)
            answerOut.write(fixedBuf)
            answerOut.write(answer.rData)
        }
        val answerData = answerOut.toByteArray()

        val result = ByteArray(questionEnd + answerData.size)
        // The response reuses the request's header and questions, so the ID and question match the
        // query. Anything after the questions, such as the EDNS0 OPT record, is dropped.
        System.arraycopy(questionPacket, 0, result, 0, questionEnd)
        System.arraycopy(answerData, 0, result, questionEnd, answerData.size)

        // Set QR=1
        writeUInt16BE(result, 2, readUInt16BE(result, 2) or 0x8000)
        // ANCOUNT = answers.size
        writeUInt16BE(result, 6, answers.size)
        // NSCOUNT = 0, ARCOUNT = 0
        writeUInt16BE(result, 8, 0)
        // ARCOUNT is cleared because the additional records from the question packet were not
        // copied.
        writeUInt16BE(result, 10, 0)

        return result
    }

    /** Create a SERVFAIL response. */
    fun createServerFailResponse(requestData: ByteArray): ByteArray {
        if (requestData.size < DNS_HEADER_SIZE) {
            // A request too short for a header gets a bare 12-byte reply with ID 0 and all counts
            // 0.
            val response = ByteArray(DNS_HEADER_SIZE)
            // Set QR=1, RCODE=2 (SERVFAIL)
            val flags = 0x8000 or 0x2
            writeUInt16BE(response, 2, flags)
            return response
        }

        // The copy keeps the ID, QDCOUNT and question bytes so the client can match the failure to
        // its query.
        val response = requestData.copyOf()
        // Set QR=1, RCODE=2
        var flags = readUInt16BE(response, 2)
        flags = flags or 0x8000 // QR=1
        // The mask clears any existing RCODE before setting 2, so the other flag bits (RD, OPCODE)
        // survive.
        flags = (flags and 0xFFF0) or 0x2 // RCODE=2
        writeUInt16BE(response, 2, flags)
        // Zero answer/authority/additional counts
        writeUInt16BE(response, 6, 0)
        writeUInt16BE(response, 8, 0)
        writeUInt16BE(response, 10, 0)

        return response
    }

    // ========================================================================
    // Big-endian helpers
    // ========================================================================

    private fun readUInt16BE(data: ByteArray, offset: Int): Int =
        ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)

    private fun readUInt32BE(data: ByteArray, offset: Int): Long =
        ((data[offset].toLong() and 0xFF) shl 24) or
            ((data[offset + 1].toLong() and 0xFF) shl 16) or
            ((data[offset + 2].toLong() and 0xFF) shl 8) or
            (data[offset + 3].toLong() and 0xFF)

    private fun writeUInt16BE(data: ByteArray, offset: Int, value: Int) {
        data[offset] = (value shr 8).toByte()
        data[offset + 1] = (value and 0xFF).toByte()
    }

    private fun writeUInt32BE(data: ByteArray, offset: Int, value: Long) {
        data[offset] = (value shr 24).toByte()
        data[offset + 1] = (value shr 16).toByte()
        data[offset + 2] = (value shr 8).toByte()
        data[offset + 3] = value.toByte()
    }
}
