package com.galrono.voice.ui.screens.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.galrono.voice.models.AppUser
import com.galrono.voice.models.AttendanceRecord

class StaffItemContent(
    private val items: List<AppUser>,
    private val monthlyAttendanceState: State<List<AttendanceRecord>>,
    private val detailTitleState: MutableState<String>,
    private val detailListState: MutableState<List<AttendanceRecord>>,
    private val detailTypeState: MutableState<String>,
    private val showDetailDialogState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val staff = items[index]
        // Recomputed on every recomposition; only records whose staffId equals this staff's uid
        // count.
        val staffRecords = monthlyAttendanceState.value.filter { it.staffId == staff.uid }
        val presentRecords = staffRecords.filter { it.status == "Present" }
        val absentRecords = staffRecords.filter { it.status == "Absent" }
        val halfDayRecords = staffRecords.filter { it.status == "Half Day" }
        // Deductions are chosen by amount, not status, so a record can also appear in a status
        // list.
        val deductionRecords = staffRecords.filter { it.deductionAmount > 0.0 }
        var totalDeduction = 0.0
        for (record in deductionRecords) {
            totalDeduction += record.deductionAmount
        }
        // Daily rate assumes a 30-day month
        val dailyRate = if (staff.monthlySalary > 0.0) staff.monthlySalary / 30.0 else 0.0
        // Absent days earn nothing and half days earn half the rate. For example, a salary of
        // 30000 with 20 present days, 2 half days and 500 deducted gives 20000 + 1000 - 500 =
        // 20500. The result is floored at zero.
        val netSalary = (presentRecords.size * dailyRate + halfDayRecords.size * dailyRate * 0.5 - totalDeduction)
            .coerceAtLeast(0.0)

        // remember compares keys with equals, so a newly filtered list holding the same records
        // reuses the existing action.
        val onPresentClick = remember(staff, presentRecords) {
            PresentDatesAction(
                staff, presentRecords, detailTitleState, detailListState, detailTypeState, showDetailDialogState
            )
        }
        val onAbsentClick = remember(staff, absentRecords) {
            AbsentDatesAction(
                staff, absentRecords, detailTitleState, detailListState, detailTypeState, showDetailDialogState
            )
        }
        val onHalfDayClick = remember(staff, halfDayRecords) {
            HalfDayDatesAction(
                staff, halfDayRecords, detailTitleState, detailListState, detailTypeState, showDetailDialogState
            )
        }
        val onDeductionClick = remember(staff, deductionRecords) {
            DeductionDatesAction(
                staff, deductionRecords, detailTitleState, detailListState, detailTypeState, showDetailDialogState
            )
        }

        StaffSalaryCard(
            staff,
            presentRecords.size,
            absentRecords.size,
            halfDayRecords.size,
            totalDeduction,
            netSalary,
            onPresentClick,
            onAbsentClick,
            onHalfDayClick,
            onDeductionClick,
        )
    }
}
