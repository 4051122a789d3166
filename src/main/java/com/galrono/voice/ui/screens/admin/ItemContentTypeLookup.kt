/*
 * Turns a per-item content-type function into an index lookup over a fixed list.
 */
package com.galrono.voice.ui.screens.admin

internal class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
