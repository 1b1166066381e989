package com.brivatix.vpndnsandroidclient.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brivatix.vpndnsandroidclient.models.display.ResolverInfoItem

// Shows the resolver card for the item at the given index
internal class ResolverItemsContent(
    private val items: List<Any>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException when the item at index is not a ResolverInfoItem.
        LiveResolverCard(items[index] as ResolverInfoItem)
    }
}
