/*
 * Ranks IPs found in the set ahead of all others.
 */
package com.brivatix.vpndnsandroidclient.ui.viewmodel

class BestIpsComparator(private val bestIps: Set<String>) : Comparator<String> {
    override fun compare(o1: String, o2: String): Int {
        val isBestO1 = bestIps.contains(o1)
        val isBestO2 = bestIps.contains(o2)
        // Operands are swapped because Boolean false sorts below true.
        return isBestO2.compareTo(isBestO1) // true first
    }
}
