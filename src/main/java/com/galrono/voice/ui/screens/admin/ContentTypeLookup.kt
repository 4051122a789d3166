/*
 * Adapts a per-record content-type function into an index-based lookup over a fixed record list.
 */
package com.galrono.voice.ui.screens.admin

import com.galrono.voice.models.AttendanceRecord

class ContentTypeLookup(private val contentType: (AttendanceRecord) -> Any?, private val items: List<AttendanceRecord>) : (Int) -> Any? {

    override fun invoke(index: Int) = contentType(items[index])

}
