/*
 * A key function that returns null for every item it is given.
 */
package com.galrono.voice.ui.screens.admin

object StaffListDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
