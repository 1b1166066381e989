/*
 * Holds one resource record whose raw data is a byte array, so equality and hashing are overridden
 * to compare array contents.
 */
package com.brivatix.vpndnsandroidclient.models.protocol

data class DnsResourceRecord(
    var name: String = "",      // Domain name
    var type: UShort = 0u,      // 16 bits
    var clazz: UShort = 0u,     // 16 bits
    var ttl: UInt = 0u,         // 32 bits
    var rData: ByteArray = byteArrayOf() // Variable length
) {
    /**
     * Equal only when all five fields match, with rData compared element by element rather than by
     * reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DnsResourceRecord) return false
        return name == other.name &&
                type == other.type &&
                clazz == other.clazz &&
                ttl == other.ttl &&
                rData.contentEquals(other.rData)
    }

    /**
     * Mixes the same five fields as equals, so equal records hash alike.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + clazz.hashCode()
        result = 31 * result + ttl.hashCode()
        result = 31 * result + rData.contentHashCode()
        return result
    }
}
