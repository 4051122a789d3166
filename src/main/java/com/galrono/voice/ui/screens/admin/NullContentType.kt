/*
 * Supplies a content-type function that gives null for every attendance record.
 */
package com.galrono.voice.ui.screens.admin

import com.galrono.voice.models.AttendanceRecord

object NullContentType : (AttendanceRecord) -> Nothing? {
    override fun invoke(item: AttendanceRecord): Nothing? = null
}
