/*
 * Opens the shared detail dialog on one staff member's absent records. It sets the title, record
 * list and "Attendance" type states, then turns on the show flag.
 */
package com.galrono.voice.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.galrono.voice.models.AppUser
import com.galrono.voice.models.AttendanceRecord

class AbsentDatesAction(
    private val staff: AppUser,
    private val absentRecords: List<AttendanceRecord>,
    private val detailTitleState: MutableState<String>,
    private val detailListState: MutableState<List<AttendanceRecord>>,
    private val detailTypeState: MutableState<String>,
    private val showDetailDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The title uses the nickname, or the name when the nickname is empty, followed by " -
        // Absent Dates".
        detailTitleState.value = "${if (staff.nickname.isEmpty()) staff.name else staff.nickname} - Absent Dates"
        detailListState.value = absentRecords
        detailTypeState.value = "Attendance"
        showDetailDialogState.value = true
    }
}
