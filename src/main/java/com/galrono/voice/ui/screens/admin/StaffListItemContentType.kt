/*
 * Turns a per-user content-type function into an index lookup over items; the index must be in
 * range.
 */
package com.galrono.voice.ui.screens.admin

import com.galrono.voice.models.AppUser

class StaffListItemContentType(
    private val contentType: (AppUser) -> Any?,
    private val items: List<AppUser>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
