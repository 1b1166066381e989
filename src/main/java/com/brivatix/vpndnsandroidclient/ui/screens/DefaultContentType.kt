/*
 * Content-type function returning null for every item, ignoring its value.
 */
package com.brivatix.vpndnsandroidclient.ui.screens

object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
