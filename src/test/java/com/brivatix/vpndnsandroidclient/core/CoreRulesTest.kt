package com.brivatix.vpndnsandroidclient.core

import com.brivatix.vpndnsandroidclient.core.compression.ZlibCompressor
import com.brivatix.vpndnsandroidclient.core.crypto.CryptoFactory
import com.brivatix.vpndnsandroidclient.core.protocol.DnsPacketParser
import com.brivatix.vpndnsandroidclient.models.enums.EncryptionMethod
import com.brivatix.vpndnsandroidclient.models.protocol.DnsResourceRecord
import java.util.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {
    private val parser = DnsPacketParser()

    @Test
    fun everyEncryptionMethodRoundTrips_damagedAesGcmDecryptsToNothing() {
        val plain = "tunnel payload".toByteArray()
        for (method in EncryptionMethod.entries) {
            val crypto = CryptoFactory.create(method, "secret")
            val sealed = crypto.encrypt(plain)
            if (method != EncryptionMethod.None) assertFalse(method.name, sealed.contentEquals(plain))
            assertArrayEquals(method.name, plain, CryptoFactory.create(method, "secret").decrypt(sealed))
        }
        val aes = CryptoFactory.create(EncryptionMethod.Aes256Gcm, "secret")
        val damaged = aes.encrypt(plain).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertEquals(0, aes.decrypt(damaged).size)
        assertEquals(0, CryptoFactory.create(EncryptionMethod.Aes256Gcm, "other").decrypt(aes.encrypt(plain)).size)
    }

    @Test
    fun zlibCompressesOnlyAboveThresholdAndWhenSmaller() {
        val zlib = ZlibCompressor()
        val text = "resolver ".repeat(40).toByteArray()
        assertEquals(0, zlib.compress(text.copyOf(100), 100).compressionTypeUsed)
        val packed = zlib.compress(text, 100)
        assertEquals(3, packed.compressionTypeUsed)
        assertTrue(packed.data.size < text.size)
        assertArrayEquals(text, zlib.decompress(packed.data).data)
        val noise = ByteArray(400).also { Random(1).nextBytes(it) }
        assertEquals(0, zlib.compress(noise, 100).compressionTypeUsed)
        assertFalse(zlib.decompress(byteArrayOf(7, 7, 7)).success)
    }

    @Test
    fun parsesBuiltQuestionAndAnswer() {
        val (id, query) = parser.createQuestionPacketWithId("t.example.com", 16u)
        val packet = parser.parse(query)!!
        assertEquals(id, packet.header!!.id.toInt())
        assertEquals("t.example.com", packet.questions!!.single().qName)
        assertEquals(16, packet.questions!!.single().qType.toInt())
        assertEquals(41, packet.additional!!.single().type.toInt())

        val record = DnsResourceRecord("t.example.com", 16u, 1u, 60u, byteArrayOf(2, 'h'.code.toByte(), 'i'.code.toByte()))
        val answer = parser.parse(parser.createAnswerPacket(listOf(record), query))!!
        assertEquals(1, answer.header!!.qr.toInt())
        assertEquals(listOf(record), answer.answers)
        assertEquals(0, answer.additional!!.size)
        assertEquals(null, parser.parse(query.copyOf(20)))
    }

    @Test
    fun serverFailKeepsIdAndSetsRcode() {
        val query = parser.createQuestionPacket("a.com", 1u)
        val header = parser.parseHeader(parser.createServerFailResponse(query))
        assertEquals(parser.getTransactionId(query), header.id.toInt())
        assertEquals(1, header.qr.toInt())
        assertEquals(2, header.rCode.toInt())
        assertEquals(1, header.rd.toInt())
        assertEquals(0, header.arCount.toInt())
    }

    @Test
    fun txtChunksAreJoinedAndCompressionPointersFollowed() {
        assertEquals("abcde", String(parser.extractTxtFromRData(byteArrayOf(3, 97, 98, 99, 2, 100, 101))))
        assertEquals("abc", String(parser.extractTxtFromRData(byteArrayOf(3, 97, 98, 99))))
        val query = parser.createQuestionPacket("t.example.com", 16u)
        // An answer whose name is a pointer (C0 0C) to the question name at offset 12.
        val questionEnd = 12 + 15 + 4
        val answer = query.copyOf(questionEnd) + byteArrayOf(0xC0.toByte(), 12, 0, 16, 0, 1, 0, 0, 0, 60, 0, 2, 1, 120)
        answer[7] = 1
        answer[11] = 0
        val parsed = parser.parse(answer)!!
        assertEquals("t.example.com", parsed.answers!!.single().name)
        assertArrayEquals(byteArrayOf(1, 120), parsed.answers!!.single().rData)
        assertEquals(Pair("t.example.com", questionEnd + 2), parser.parseDnsName(answer, questionEnd))
    }
}
