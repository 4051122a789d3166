/*
 * Maps a list index to that item's key by applying the given key function to the item.
 */
package com.galrono.voice.ui.screens.common

public class VariantItemsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Index must lie in 0 until items.size; the key result is never null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
