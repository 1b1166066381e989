package com.brivatix.vpndnsandroidclient.ui.screens

/**
 * Turns a list index into the key of that item, so the key function must give unique, stable keys.
 */
class ResolverItemKey : (Int) -> Any {
    private val key: (String) -> Any
    private val items: List<String>
    public constructor(key: (String) -> Any, items: List<String>) : super() {
        this.key = key
        this.items = items
    }
    public override fun invoke(index: Int): Any = key(items[index])
}
