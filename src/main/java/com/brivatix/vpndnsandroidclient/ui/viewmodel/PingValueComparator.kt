/*
 * Orders map entries by ascending Long value, ignoring keys, so the smallest pings come first.
 */
package com.brivatix.vpndnsandroidclient.ui.viewmodel

class PingValueComparator : Comparator<Map.Entry<String, Long>> {
    override fun compare(o1: Map.Entry<String, Long>, o2: Map.Entry<String, Long>): Int {
        return o1.value.compareTo(o2.value)
    }
}
