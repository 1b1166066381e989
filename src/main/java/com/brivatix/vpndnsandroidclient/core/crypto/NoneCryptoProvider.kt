/*
 * Identity cipher with method code 0; both directions return the same array unchanged.
 */
package com.brivatix.vpndnsandroidclient.core.crypto

class NoneCryptoProvider : ICryptoProvider {
    override val method: Int = 0

    override fun encrypt(data: ByteArray): ByteArray = data

    override fun decrypt(data: ByteArray): ByteArray = data
}
