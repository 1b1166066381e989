/*
 * Holds a header, a question list and three record lists, each nullable and null by default.
 */
package com.brivatix.vpndnsandroidclient.models.protocol

data class DnsPacket(
    var header: DnsHeader? = null,
    var questions: List<DnsQuestion>? = null,
    var answers: List<DnsResourceRecord>? = null,
    var authorities: List<DnsResourceRecord>? = null,
    var additional: List<DnsResourceRecord>? = null
)
