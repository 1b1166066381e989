/*
 * Contract for reversible compression; compressionType is the code a result carries only when
 * compression was really applied.
 */
package com.brivatix.vpndnsandroidclient.core.compression

interface ICompressionProvider {
    val compressionType: Int

    /**
     * Compresses data. When compression is not applied, returns the original data with type 0.
     */
    fun compress(data: ByteArray, minSize: Int = 100): CompressionResult

    fun decompress(data: ByteArray): DecompressionResult
}
