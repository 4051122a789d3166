/*
 * Gets an item's key from its index by applying key to the staff member at that index.
 */
package com.galrono.voice.ui.screens.admin

import com.galrono.voice.models.AppUser

class StaffItemsKey(
    private val key: (AppUser) -> Any,
    private val items: List<AppUser>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
