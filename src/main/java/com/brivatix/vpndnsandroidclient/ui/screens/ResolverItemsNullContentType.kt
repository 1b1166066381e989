package com.brivatix.vpndnsandroidclient.ui.screens

// Returns no value for any resolver item
internal object ResolverItemsNullContentType : (Any) -> Nothing? {
    /**
     * Ignores the item, so every item maps to null alike.
     */
    override fun invoke(item: Any): Nothing? = null
}
