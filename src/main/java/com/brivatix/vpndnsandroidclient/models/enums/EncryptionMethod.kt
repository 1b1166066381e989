/*
 * Cipher choices for a profile; the built-in profile uses ChaCha20.
 */
package com.brivatix.vpndnsandroidclient.models.enums

enum class EncryptionMethod { None, Xor, ChaCha20, Aes128Gcm, Aes192Gcm, Aes256Gcm }
