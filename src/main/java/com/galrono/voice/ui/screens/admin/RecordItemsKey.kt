/*
 * Turns a per-record key function into an index-based one by applying it to items[index].
 */
package com.galrono.voice.ui.screens.admin

import com.galrono.voice.models.AttendanceRecord

class RecordItemsKey(
    private val key: (AttendanceRecord) -> Any,
    private val items: List<AttendanceRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
