/*
 * Counts records marked "Present", ignoring case, whose staffId belongs to one of the given users.
 */
package com.galrono.voice.viewmodels

import com.galrono.voice.models.AppUser
import com.galrono.voice.models.AttendanceRecord

internal suspend fun AttendanceViewModel.presentCount(users: List<AppUser>, records: List<AttendanceRecord>): Int {
    // The set collapses duplicate uids and gives constant-time membership checks.
    val allIds = users.map { it.uid }.toSet()
    return records.count { it.staffId in allIds && it.status.equals("Present", ignoreCase = true) }
}
