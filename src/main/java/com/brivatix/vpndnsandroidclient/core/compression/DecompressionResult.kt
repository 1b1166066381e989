/*
 * Holds decompressed bytes and whether decoding reached the end of the stream.
 */
package com.brivatix.vpndnsandroidclient.core.compression

data class DecompressionResult(val data: ByteArray, val success: Boolean) {
    /**
     * Compares and hashes the array by content rather than by array identity.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DecompressionResult) return false
        return data.contentEquals(other.data) && success == other.success
    }

    override fun hashCode(): Int = data.contentHashCode() * 31 + success.hashCode()
}
