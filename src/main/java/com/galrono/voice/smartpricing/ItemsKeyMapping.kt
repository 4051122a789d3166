/*
 * Turns a key function that takes an item into one that takes a list position; a position outside
 * the list throws IndexOutOfBoundsException.
 */
package com.galrono.voice.smartpricing

internal class ItemsKeyMapping(
    private val key: (SmartItem) -> Any,
    private val items: List<SmartItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
