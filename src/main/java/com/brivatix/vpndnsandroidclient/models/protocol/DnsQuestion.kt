/*
 * Holds one question: a name plus two unsigned 16-bit fields.
 */
package com.brivatix.vpndnsandroidclient.models.protocol

data class DnsQuestion(
    var qName: String = "" ,
    var qType: UShort = 0u,        // 2 bytes
    var qClass: UShort = 0u        // 2 bytes
)
