/*
 * Maps a lazy-list index to the content type of the bill item at that index.
 */
package com.galrono.voice.ui.screens.common

import com.galrono.voice.models.BillItem

/**
 * Adapts an item-based contentType function to the index-based form.
 */
public class BillItemsContentType(
    private val contentType: (BillItem) -> Any?,
    private val items: List<BillItem>,
) : (Int) -> Any? {
    /**
     * Index must be in range; a null result is passed on unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
