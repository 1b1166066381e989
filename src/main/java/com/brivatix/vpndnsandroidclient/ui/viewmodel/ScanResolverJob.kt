/*
 * Measures one resolver's RTT while holding a semaphore permit, recording every result in the
 * shared map but publishing only non-negative ones to the flow.
 */
package com.brivatix.vpndnsandroidclient.ui.viewmodel

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore

internal suspend fun MainViewModel.scanResolverJob(
    semaphore: Semaphore,
    ip: String,
    results: MutableMap<String, Long>
) {
    semaphore.acquire()
    try {
        val rtt = measureDnsRtt(ip)
        synchronized(results) {
            results[ip] = rtt
        }
        // Publish to StateFlow as soon as we find it
        if (rtt >= 0) _resolverPings.update { it + (ip to rtt) }
    } finally {
        semaphore.release()
    }
}
