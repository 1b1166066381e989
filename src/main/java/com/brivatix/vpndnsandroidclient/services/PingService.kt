/*
 * Sends keep-alive pings at a rate set by how long it has been since the last data activity, from
 * every 0.1 s when busy down to every 15 s when quiet with no streams. Callers report traffic
 * through updateActivity and the stream count through setActiveConnections, and runAsync reads
 * these volatile fields on each pass. Each pass picks a level, logs any change of level, pings if
 * the interval has passed, then sleeps no longer than the level's cap.
 */
package com.brivatix.vpndnsandroidclient.services

import com.brivatix.vpndnsandroidclient.helpers.LogService
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class PingService(
    private val sendPing: () -> Unit,
    private val log: LogService? = null
) {
    @Volatile private var activeConnections = 0
    /**
     * Seconds as a Double from the monotonic clock; lastPingTime starts equal to it, so the first
     * ping waits one interval instead of firing at once.
     */
    @Volatile private var lastDataActivity = System.nanoTime() / 1e9
    @Volatile private var lastPingTime = lastDataActivity
    @Volatile var hasQueuedData: () -> Boolean = { false }
    /**
     * Starts at DeepIdle, so the first pass after recent activity logs a change to Active.
     */
    @Volatile private var currentLevel = ActivityLevel.DeepIdle

    private enum class ActivityLevel { Active, Idle, SlowIdle, DeepIdle }

    fun updateActivity() {
        lastDataActivity = System.nanoTime() / 1e9
    }

    fun setActiveConnections(count: Int) {
        activeConnections = count
    }

    // Ping interval and sleep cap (both in seconds) grow with the time since the last data activity.
    suspend fun runAsync() {
        // Example: 7 s idle gives Idle with a 0.5 s interval. If the last ping was 0.2 s ago, the
        // loop sleeps 0.3 s. Right after a ping it sleeps only the 0.3 s cap, so a level change is
        // seen before the next ping.
        while (currentCoroutineContext().isActive) {
            val now = System.nanoTime() / 1e9
            val idleTime = now - lastDataActivity

            val level: ActivityLevel
            val intervalTime: Double
            val maxSleep: Double

            when {
                idleTime < 5.0 -> {
                    level = ActivityLevel.Active
                    intervalTime = 0.1
                    maxSleep = 0.08
                }
                idleTime < 10.0 -> {
                    level = ActivityLevel.Idle
                    intervalTime = 0.5
                    maxSleep = 0.3
                }
                idleTime < 30.0 -> {
                    level = ActivityLevel.SlowIdle
                    intervalTime = 2.0
                    maxSleep = 1.0
                }
                else -> {
                    // Past 30 s idle, open streams keep pings every 5 s; with no streams they drop
                    // to every 15 s.
                    if (activeConnections != 0) {
                        level = ActivityLevel.DeepIdle
                        intervalTime = 5.0
                        maxSleep = 2.0
                    } else {
                        level = ActivityLevel.DeepIdle
                        intervalTime = 15.0
                        maxSleep = 3.0
                    }
                }
            }

            if (level != currentLevel) {
                log?.debug("Ping level: $currentLevel → $level (idle=${"%.1f".format(idleTime)}s, streams=$activeConnections)")
                currentLevel = level
            }

            val timeSinceLastPing = now - lastPingTime
            val sleepTime: Double
            if (timeSinceLastPing >= intervalTime) {
                sendPing()
                // Reads the clock again after sending, so time spent inside sendPing does not
                // count toward the next interval.
                lastPingTime = System.nanoTime() / 1e9
                sleepTime = intervalTime
            } else {
                sleepTime = intervalTime - timeSinceLastPing
            }

            val actualSleep = minOf(sleepTime, maxSleep)
            if (actualSleep > 0) {
                // Seconds become whole milliseconds, and any fraction of a millisecond is dropped.
                delay((actualSleep * 1000).toLong())
            }
        }
    }
}
