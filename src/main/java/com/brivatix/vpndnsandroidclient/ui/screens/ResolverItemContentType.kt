/*
 * Adapts a per-address content-type function to index lookup, reading items[index] before
 * delegating.
 */
package com.brivatix.vpndnsandroidclient.ui.screens

class ResolverItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
