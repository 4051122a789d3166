package com.galrono.voice.ui.screens.admin

/**
 * The index must be within items; an index out of range throws IndexOutOfBoundsException.
 */
private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Applies the key function to the item at the given index.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
