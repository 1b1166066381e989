/*
 * Pass-through provider: compress ignores minSize and always reports type 0, and decompress
 * returns the same array flagged as a success.
 */
package com.brivatix.vpndnsandroidclient.core.compression

class NoneCompressor : ICompressionProvider {
    override val compressionType: Int = 0

    override fun compress(data: ByteArray, minSize: Int): CompressionResult {
        return CompressionResult(data, compressionTypeUsed = 0)
    }

    override fun decompress(data: ByteArray): DecompressionResult {
        return DecompressionResult(data, true)
    }
}
