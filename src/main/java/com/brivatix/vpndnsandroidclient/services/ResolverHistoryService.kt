/*
 * Keeps an in-memory map of resolver performance keyed by IP. The map is filled from a JSON file
 * during construction and written back only when save is called. recordPerformance updates entries
 * with an exponential moving average, getBestResolvers ranks them by score, and save prunes
 * entries before writing.
 */
package com.brivatix.vpndnsandroidclient.services

import com.brivatix.vpndnsandroidclient.helpers.LogService
import org.json.JSONArray
import java.io.File

/**
 * Persists per-resolver performance (Unix seconds in `lastUsedUtc`); on save keeps only
 * entries with `usageCount > 0` and `lastUsedUtc > now - 30 days`.
 */
class ResolverHistoryService(
    private val log: LogService,
    basePath: String
) {
    private val filePath: String = "$basePath${File.separator}$FILE_NAME"
    private var history = mutableMapOf<String, ResolverHistoryEntry>()

    init {
        load()
    }

    /**
     * Sorted ascending by score, so the lowest loss and RTT come first; entries never used are
     * left out.
     */
    fun getBestResolvers(count: Int): List<ResolverHistoryEntry> =
        history.values
            .filter { it.usageCount > 0 }
            .sortedBy { it.score }
            .take(count)

    /**
     * Returns the backing map itself. save replaces that map, so a reference taken before a save
     * does not see later changes.
     */
    fun getAll(): Map<String, ResolverHistoryEntry> = history

    fun hasHistory(): Boolean = history.isNotEmpty()

    fun clearAll() {
        history.clear()
        save()
    }

    fun recordPerformance(resolverIp: String, lossPercent: Double, rttMs: Double) {
        if (resolverIp.isBlank()) return

        val entry = history[resolverIp] ?: ResolverHistoryEntry(resolverIp).also {
            history[resolverIp] = it
        }

        // The first sample is taken as is, and later ones are blended. For example, an average of
        // 100 ms and a new 200 ms give 0.7 × 100 + 0.3 × 200 = 130 ms.
        if (entry.usageCount == 0) {
            entry.avgLossPercent = lossPercent
            entry.avgRttMs = rttMs
        } else {
            val alpha = EMA_ALPHA
            entry.avgLossPercent = (1 - alpha) * entry.avgLossPercent + alpha * lossPercent
            entry.avgRttMs = (1 - alpha) * entry.avgRttMs + alpha * rttMs
        }

        entry.usageCount++
        entry.lastUsedUtc = System.currentTimeMillis() / 1000
    }

    fun save() {
        try {
            val cutoffUnix = System.currentTimeMillis() / 1000 - HISTORY_RETENTION_SEC
            // Pruning replaces the in-memory map as well, so dropped entries also leave getAll and
            // getBestResolvers, even if the write below fails.
            history = history.values
                .filter { it.usageCount > 0 && it.lastUsedUtc > cutoffUnix }
                .associateBy { it.resolverIp }
                .toMutableMap()

            val arr = JSONArray().apply {
                history.values.forEach { put(it.toJson()) }
            }

            File(filePath).writeText(arr.toString(2))
        } catch (ex: Exception) {
            // Write and serialisation errors are logged and not rethrown.
            log.debug("Resolver history save failed: ${ex.message}")
        }
    }

    private fun load() {
        try {
            val file = File(filePath)
            if (!file.exists()) return

            val arr = JSONArray(file.readText())
            val loaded = mutableMapOf<String, ResolverHistoryEntry>()
            for (i in 0 until arr.length()) {
                val json = arr.getJSONObject(i)
                val entry = ResolverHistoryEntry.fromJson(json)
                // If an IP appears more than once in the file, the later entry wins.
                loaded[entry.resolverIp] = entry
            }
            history = loaded
        } catch (ex: Exception) {
            log.debug("Resolver history load failed: ${ex.message}")
            // Any read or parse error throws away everything loaded so far, and the history starts
            // empty.
            history = mutableMapOf()
        }
    }

    companion object {
        private const val FILE_NAME = "resolver_history.json"
        /**
         * Weight of the newest sample in the moving average.
         */
        private const val EMA_ALPHA = 0.3
        /**
         * 30 days in seconds, in the same units as lastUsedUtc.
         */
        private const val HISTORY_RETENTION_SEC = 30L * 24 * 3600
    }
}
