/*
 * Measures one resolver's RTT while holding a semaphore permit, then stores it in the shared map
 * and flow.
 */
package com.brivatix.vpndnsandroidclient.ui.viewmodel

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore

internal suspend fun MainViewModel.pingResolverJob(
    semaphore: Semaphore,
    ip: String,
    results: MutableMap<String, Long>
) {
    semaphore.acquire()
    try {
        val rtt = measureDnsRtt(ip)
        // Concurrent jobs share this map, so each write takes its lock.
        synchronized(results) {
            results[ip] = rtt
        }
        _resolverPings.update { it + (ip to rtt) }
    } finally {
        semaphore.release()
    }
}
