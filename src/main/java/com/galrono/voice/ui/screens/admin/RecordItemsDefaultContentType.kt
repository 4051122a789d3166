package com.galrono.voice.ui.screens.admin

// Default content type for each record item: none.
object RecordItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item and returns null for every input.
     */
    override fun invoke(item: Any?): Nothing? = null
}
