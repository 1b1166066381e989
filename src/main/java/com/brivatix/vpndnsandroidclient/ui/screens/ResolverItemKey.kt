/*
 * Turns a per-address key function into an index-based key lookup.
 */
package com.brivatix.vpndnsandroidclient.ui.screens

class ResolverItemKey(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
