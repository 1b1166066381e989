package com.brivatix.vpndnsandroidclient.ui.screens

// Maps a list index to the content type of the item at that index
internal class ResolverItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * An index outside items throws before contentType is ever called.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
