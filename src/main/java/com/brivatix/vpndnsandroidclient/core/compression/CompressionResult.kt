/*
 * Holds the output bytes and the type code actually applied, where 0 means the data is the
 * untouched input.
 */
package com.brivatix.vpndnsandroidclient.core.compression

data class CompressionResult(val data: ByteArray, val compressionTypeUsed: Int) {
    /**
     * Compares and hashes the array by content, because the data-class default would compare array
     * identity.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CompressionResult) return false
        return data.contentEquals(other.data) && compressionTypeUsed == other.compressionTypeUsed
    }

    override fun hashCode(): Int = data.contentHashCode() * 31 + compressionTypeUsed
}
