/*
 * Runs the ChaCha20 keystream from the RFC 7539 engine, so encrypt and decrypt perform the same
 * XOR and output length equals input length. Encrypted data is a random 16-byte prefix followed by
 * the ciphertext. The prefix supplies both the 12-byte nonce and the starting block counter, and
 * decrypt reads them back from the same position.
 */
package com.brivatix.vpndnsandroidclient.core.crypto

import java.security.SecureRandom
import org.bouncycastle.crypto.engines.ChaCha7539Engine
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

class ChaCha20CryptoProvider(private val key: ByteArray) : ICryptoProvider {
    override val method: Int = 2
    private val random = SecureRandom()

    override fun encrypt(data: ByteArray): ByteArray {
        // Empty input is returned as is, without a prefix.
        if (data.isEmpty()) return data

        val nonce = ByteArray(16)
        random.nextBytes(nonce)

        val result = ByteArray(16 + data.size)
        System.arraycopy(nonce, 0, result, 0, 16)

        processChaCha20(nonce, data, result, 16)

        return result
    }

    override fun decrypt(data: ByteArray): ByteArray {
        // Input of 16 bytes or fewer is only a prefix and gives an empty array.
        if (data.size <= 16) return ByteArray(0)

        val nonce = data.copyOfRange(0, 16)
        val payload = data.copyOfRange(16, data.size)
        val result = ByteArray(payload.size)

        processChaCha20(nonce, payload, result, 0)
        return result
    }

    // The first 4 bytes hold the little-endian initial block counter, the remaining 12 the nonce.
    private fun processChaCha20(full16: ByteArray, input: ByteArray, output: ByteArray, outOffset: Int) {
        // Reads bytes 0 to 3 little-endian; a prefix starting 02 00 00 00 gives counter 2.
        val counter = (full16[0].toInt() and 0xFF) or
                ((full16[1].toInt() and 0xFF) shl 8) or
                ((full16[2].toInt() and 0xFF) shl 16) or
                ((full16[3].toInt() and 0xFF) shl 24)

        val nonce12 = ByteArray(12)
        System.arraycopy(full16, 4, nonce12, 0, 12)

        val engine = ChaCha7539Engine()
        val params = KeyParameter(key)
        val parametersWithIV = ParametersWithIV(params, nonce12)
        // The engine is always set up for encryption; since the keystream is only XORed in,
        // decryption uses it the same way.
        engine.init(true, parametersWithIV)

        // Widened to unsigned because random bytes often set the top bit; 0x80000000 becomes
        // 2147483648 rather than a negative count.
        val unsignedCounter = java.lang.Integer.toUnsignedLong(counter)
        if (unsignedCounter > 0) {
            // Small counters are reached by discarding 64-byte blocks, so counter 3 burns 192
            // bytes; larger ones seek straight to counter times 64.
            if (unsignedCounter <= 4096) {
                // Skip whole keystream blocks to reach the counter
                val temp = ByteArray(64)
                for (i in 0 until unsignedCounter.toInt()) {
                    engine.processBytes(temp, 0, 64, temp, 0)
                }
            } else {
                engine.seekTo(unsignedCounter * 64)
            }
        }

        // outOffset 16 skips the prefix when encrypting, and 0 fills the whole result when
        // decrypting.
        engine.processBytes(input, 0, input.size, output, outOffset)
    }
}
