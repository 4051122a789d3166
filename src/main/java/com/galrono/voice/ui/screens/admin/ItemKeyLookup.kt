/*
 * Turns a per-record key function into an index-based key lookup over the given records.
 */
package com.galrono.voice.ui.screens.admin

import com.galrono.voice.models.AttendanceRecord

class ItemKeyLookup(private val key: (AttendanceRecord) -> Any, private val items: List<AttendanceRecord>) : (Int) -> Any {

    override fun invoke(index: Int) = key(items[index])

}
