/*
 * Byte cipher contract; method is the algorithm's numeric code.
 */
package com.brivatix.vpndnsandroidclient.core.crypto

interface ICryptoProvider {
    val method: Int
    fun encrypt(data: ByteArray): ByteArray
    fun decrypt(data: ByteArray): ByteArray
}
