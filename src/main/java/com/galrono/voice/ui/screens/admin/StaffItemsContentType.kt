/*
 * Gets an item's content type from its index by applying contentType to the staff member at that
 * index.
 */
package com.galrono.voice.ui.screens.admin

import com.galrono.voice.models.AppUser

class StaffItemsContentType(
    private val contentType: (AppUser) -> Any?,
    private val items: List<AppUser>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
