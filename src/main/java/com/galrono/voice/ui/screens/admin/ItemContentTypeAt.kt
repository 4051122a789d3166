package com.galrono.voice.ui.screens.admin

/**
 * Like ItemKeyAt, but the content type function may return null for an item.
 */
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Applies the content type function to the item at the given index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
