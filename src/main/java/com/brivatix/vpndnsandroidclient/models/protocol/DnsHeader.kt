package com.brivatix.vpndnsandroidclient.models.protocol

/**
 * Each field must fit the bit width noted beside it, since nothing here masks values. The widths
 * total 96 bits, a 12-byte header.
 */
data class DnsHeader(
    var id: UShort = 0u,          // 16 bits
    var qr: Byte = 0,             // 1 bit
    var opCode: Byte = 0,         // 4 bits
    var aa: Byte = 0,             // 1 bit
    var tc: Byte = 0,             // 1 bit
    var rd: Byte = 0,             // 1 bit
    var ra: Byte = 0,             // 1 bit
    var z: Byte = 0,              // 3 bits
    var rCode: Byte = 0,          // 4 bits
    var qdCount: UShort = 0u,     // 16 bits
    var anCount: UShort = 0u,     // 16 bits
    var nsCount: UShort = 0u,     // 16 bits
    var arCount: UShort = 0u      // 16 bits
)
