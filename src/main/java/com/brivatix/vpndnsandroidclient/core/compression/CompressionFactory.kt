/*
 * Maps a CompressionType to its provider; only Zlib gets ZlibCompressor, and every other value
 * gets the pass-through NoneCompressor.
 */
package com.brivatix.vpndnsandroidclient.core.compression

import com.brivatix.vpndnsandroidclient.models.enums.CompressionType

object CompressionFactory {
    fun create(type: CompressionType): ICompressionProvider = when (type) {
        CompressionType.Zlib -> ZlibCompressor()
        else -> NoneCompressor()
    }
}
