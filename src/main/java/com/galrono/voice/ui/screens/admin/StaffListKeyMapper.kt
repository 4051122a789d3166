/*
 * Adapts an item-level key function into an index lookup over the list.
 */
package com.galrono.voice.ui.screens.admin

class StaffListKeyMapper(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
