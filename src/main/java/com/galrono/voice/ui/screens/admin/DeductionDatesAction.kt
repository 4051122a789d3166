/*
 * Opens the shared detail dialog on one staff member's deduction records. It sets the title,
 * record list and type states, then turns on the show flag.
 */
package com.galrono.voice.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.galrono.voice.models.AppUser
import com.galrono.voice.models.AttendanceRecord

class DeductionDatesAction(
    private val staff: AppUser,
    private val deductionRecords: List<AttendanceRecord>,
    private val detailTitleState: MutableState<String>,
    private val detailListState: MutableState<List<AttendanceRecord>>,
    private val detailTypeState: MutableState<String>,
    private val showDetailDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        detailTitleState.value = "${if (staff.nickname.isEmpty()) staff.name else staff.nickname} - Deductions"
        detailListState.value = deductionRecords
        // EditDeductionAction allows editing only while this type reads "Deduction". The
        // attendance actions set "Attendance", so their lists cannot be edited.
        detailTypeState.value = "Deduction"
        showDetailDialogState.value = true
    }
}
