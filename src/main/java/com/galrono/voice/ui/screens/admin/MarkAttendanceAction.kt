/*
 * Binds one staff member to the attendance view model, so invoking it with a status marks that
 * member's attendance.
 */
package com.galrono.voice.ui.screens.admin

import com.galrono.voice.models.AppUser
import com.galrono.voice.viewmodels.AttendanceViewModel

private class MarkAttendanceAction(
    private val viewModel: AttendanceViewModel,
    private val staff: AppUser
) : (String) -> Unit {
    override fun invoke(status: String) {
        viewModel.markAttendance(staff.uid, status)
    }
}
