package com.galrono.voice.smartpricing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Renders one card per item; deleting a card removes the item from the store.
internal fun SmartItemListContent(
    items: List<SmartItem>,
    manager: SmartPricingManager,
    storeId: String,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    SmartItemCard(item) { manager.deleteItem(storeId, item.name) }
}
