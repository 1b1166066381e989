/*
 * Encrypts with AES-GCM and frames the output as a random 12-byte nonce followed by the ciphertext
 * with its 16-byte tag. The key array's length selects AES-128, 192 or 256, and method is simply
 * the code the caller passes in. Any decryption failure, including a tag mismatch, yields an empty
 * array instead of an exception.
 */
package com.brivatix.vpndnsandroidclient.core.crypto

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class AesGcmCryptoProvider(private val key: ByteArray, override val method: Int) : ICryptoProvider {
    private val random = SecureRandom()

    override fun encrypt(data: ByteArray): ByteArray {
        // Empty input is returned as is, with no nonce or tag.
        if (data.isEmpty()) return data

        val nonce = ByteArray(12)
        random.nextBytes(nonce)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val keyParameters = SecretKeySpec(key, "AES")
        val spec = GCMParameterSpec(16 * 8, nonce)

        cipher.init(Cipher.ENCRYPT_MODE, keyParameters, spec)
        val cipherText = cipher.doFinal(data)

        val res = ByteArray(nonce.size + cipherText.size)
        System.arraycopy(nonce, 0, res, 0, nonce.size)
        System.arraycopy(cipherText, 0, res, nonce.size, cipherText.size)
        return res
    }

    override fun decrypt(data: ByteArray): ByteArray {
        // Input of 28 bytes or fewer (nonce plus tag) carries no payload and is returned as an
        // empty array.
        if (data.size <= 12 + 16) return ByteArray(0)

        val nonce = data.copyOfRange(0, 12)
        val cipherText = data.copyOfRange(12, data.size)

        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val keyParameters = SecretKeySpec(key, "AES")
            val spec = GCMParameterSpec(16 * 8, nonce)

            cipher.init(Cipher.DECRYPT_MODE, keyParameters, spec)
            cipher.doFinal(cipherText)
        } catch (e: Exception) {
            ByteArray(0)
        }
    }
}
