package com.brivatix.vpndnsandroidclient.ui.screens

/**
 * Turns a list index into the content type of the item at that index.
 */
class ResolverItemContentType : (Int) -> Any? {
    private val contentType: (String) -> Any?
    private val items: List<String>
    public constructor(contentType: (String) -> Any?, items: List<String>) : super() {
        this.contentType = contentType
        this.items = items
    }
    public override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
