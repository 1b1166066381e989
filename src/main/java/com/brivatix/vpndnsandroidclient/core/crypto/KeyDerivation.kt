/*
 * Produces the key arrays that CryptoFactory passes to each provider, so every branch must return
 * the length that its cipher expects.
 */
package com.brivatix.vpndnsandroidclient.core.crypto

import com.brivatix.vpndnsandroidclient.models.enums.EncryptionMethod
import java.security.MessageDigest

object KeyDerivation {
    /**
     * Derives a key for the given algorithm method and raw key string.
     *
     * - ChaCha20: SHA-256(UTF8(key)) → 32 bytes
     * - Aes256Gcm: SHA-256(UTF8(key)) → 32 bytes
     * - Aes192Gcm: first 24 bytes of UTF8(key)
     * - Aes128Gcm: MD5(UTF8(key)) → 16 bytes
     * - XOR: first 32 bytes of UTF8(key) (or padded)
     */
    fun deriveKey(rawKey: String, method: EncryptionMethod): ByteArray {
        val keyBytes = rawKey.toByteArray(Charsets.UTF_8)

        return when (method) {
            // SHA-256 gives 32 bytes for a 256-bit key, and MD5 below gives 16 for AES-128.
            EncryptionMethod.ChaCha20, EncryptionMethod.Aes256Gcm -> {
                val digest = MessageDigest.getInstance("SHA-256")
                digest.digest(keyBytes)
            }
            EncryptionMethod.Aes128Gcm -> {
                val digest = MessageDigest.getInstance("MD5")
                digest.digest(keyBytes)
            }
            // Short keys are zero-padded, so a 5-character ASCII key gives 5 key bytes followed by
            // 19 zeros; truncation counts UTF-8 bytes and can split a multi-byte character.
            EncryptionMethod.Aes192Gcm -> keyBytes.padOrTruncate(24)
            EncryptionMethod.Xor -> keyBytes.padOrTruncate(32)
            else -> keyBytes.padOrTruncate(32)
        }
    }

    /**
     * Copies at most length bytes into a zero-filled array, so the result is always exactly length
     * bytes long.
     */
    private fun ByteArray.padOrTruncate(length: Int): ByteArray {
        val result = ByteArray(length)
        System.arraycopy(this, 0, result, 0, Math.min(this.size, length))
        return result
    }
}
