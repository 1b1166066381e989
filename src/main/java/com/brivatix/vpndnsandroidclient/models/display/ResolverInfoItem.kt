package com.brivatix.vpndnsandroidclient.models.display

/**
 * A resolver in use: its last RTT in ms (negative for a timeout, null before the first reading)
 * and its average loss.
 */
data class ResolverInfoItem(val ip: String, val rttMs: Long?, val lossPercent: Double)
