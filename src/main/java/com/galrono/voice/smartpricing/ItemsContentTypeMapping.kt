/*
 * Turns a content-type function that takes an item into one that takes a list position, looking
 * the item up in the given list.
 */
package com.galrono.voice.smartpricing

internal class ItemsContentTypeMapping(
    private val contentType: (SmartItem) -> Any?,
    private val items: List<SmartItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
