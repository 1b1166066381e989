/*
 * Holds one resolver's smoothed loss and round-trip time, its use count and its last-use time. It
 * converts to and from a JSON object using the same keys both ways, and any key missing on read
 * takes the constructor default.
 */
package com.brivatix.vpndnsandroidclient.services

import org.json.JSONObject

data class ResolverHistoryEntry(
    val resolverIp: String = "",
    var avgLossPercent: Double = 0.0,
    var avgRttMs: Double = 0.0,
    var usageCount: Int = 0,
    var lastUsedUtc: Long = 0
) {
    /**
     * Lower is better. 1% loss weighs the same as 100 ms of RTT, so 2% loss and 150 ms give 20 +
     * 15 = 35.
     */
    val score: Double get() = avgLossPercent * 10 + avgRttMs / 10

    fun toJson(): JSONObject = JSONObject().apply {
        put("resolverIp", resolverIp)
        put("avgLossPercent", avgLossPercent)
        put("avgRttMs", avgRttMs)
        put("usageCount", usageCount)
        put("lastUsedUtc", lastUsedUtc)
    }

    companion object {
        /** `lastUsedUtc` is **Unix seconds** as a numeric JSON field (see [toJson]). */
        fun fromJson(json: JSONObject): ResolverHistoryEntry = ResolverHistoryEntry(
            resolverIp = json.optString("resolverIp", ""),
            avgLossPercent = json.optDouble("avgLossPercent", 0.0),
            avgRttMs = json.optDouble("avgRttMs", 0.0),
            usageCount = json.optInt("usageCount", 0),
            lastUsedUtc = json.optLong("lastUsedUtc", 0L)
        )
    }
}
