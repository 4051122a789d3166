/*
 * Supplies the default content type for bill items.
 */
package com.galrono.voice.ui.screens.common

/**
 * Returns null for every item, so all items get the same null value.
 */
public object BillItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Nothing? fits wherever any nullable result type is expected.
     */
    override fun invoke(item: Any?): Nothing? = null
}
