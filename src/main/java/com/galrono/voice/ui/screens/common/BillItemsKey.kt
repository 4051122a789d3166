/*
 * Maps a lazy-list index to the key of the bill item at that index.
 */
package com.galrono.voice.ui.screens.common

import com.galrono.voice.models.BillItem

/**
 * Adapts an item-based key function to the index-based form.
 */
public class BillItemsKey(
    private val key: (BillItem) -> Any,
    private val items: List<BillItem>,
) : (Int) -> Any {
    /**
     * Index must lie in 0 until items.size, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
