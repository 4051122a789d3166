/*
 * Maps an index to the key function's result for that user in items.
 */
package com.galrono.voice.ui.screens.admin

import com.galrono.voice.models.AppUser

class StaffListItemKey(
    private val key: (AppUser) -> Any,
    private val items: List<AppUser>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
