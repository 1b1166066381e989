package com.brivatix.vpndnsandroidclient.ui.screens

// Maps a list index to the key of the item at that index
internal class ResolverItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
