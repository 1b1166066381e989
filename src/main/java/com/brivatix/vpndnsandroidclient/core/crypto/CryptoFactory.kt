/*
 * Derives key bytes for the chosen method and wraps them in the matching provider. The three AES
 * variants share one class and differ only in key length and in method codes 3, 4 and 5.
 */
package com.brivatix.vpndnsandroidclient.core.crypto

import com.brivatix.vpndnsandroidclient.models.enums.EncryptionMethod

object CryptoFactory {
    fun create(method: EncryptionMethod, encryptionKey: String): ICryptoProvider {
        // Derivation runs even for None, whose provider ignores the key.
        val key = KeyDerivation.deriveKey(encryptionKey, method)

        return when (method) {
            EncryptionMethod.None -> NoneCryptoProvider()
            EncryptionMethod.Xor -> XorCryptoProvider(key)
            EncryptionMethod.ChaCha20 -> ChaCha20CryptoProvider(key)
            EncryptionMethod.Aes128Gcm -> AesGcmCryptoProvider(key, 3)
            EncryptionMethod.Aes192Gcm -> AesGcmCryptoProvider(key, 4)
            EncryptionMethod.Aes256Gcm -> AesGcmCryptoProvider(key, 5)
        }
    }
}
