/*
 * Repeating-key XOR, so encrypt and decrypt are the same operation.
 */
package com.brivatix.vpndnsandroidclient.core.crypto

class XorCryptoProvider(private val key: ByteArray) : ICryptoProvider {
    override val method: Int = 1

    override fun encrypt(data: ByteArray): ByteArray = xorData(data)
    override fun decrypt(data: ByteArray): ByteArray = xorData(data)

    private fun xorData(data: ByteArray): ByteArray {
        if (data.isEmpty()) return data
        // An empty key leaves the data unchanged, which also avoids a zero modulus below.
        if (key.isEmpty()) return data

        val result = ByteArray(data.size)
        for (i in data.indices) {
            // The key cycles, so with a 32-byte key, index 32 uses key[0].
            val keyByte = key[i % key.size]
            result[i] = (data[i].toInt() xor keyByte.toInt()).toByte()
        }
        return result
    }
}
