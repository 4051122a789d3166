/*
 * Returns null for any input, supplying no key at all.
 */
package com.galrono.voice.ui.screens.admin

object StaffListItemNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
