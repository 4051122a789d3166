/*
 * Builds the content of one row in a lazy staff list. StaffItemContent draws a daily attendance
 * row, and PayrollStaffItemContent draws a monthly salary summary. Both read Compose State holders
 * given at construction and are called once per index with a LazyItemScope that neither uses.
 * Attendance actions go to the view model or set the selected-deduction state. Payroll clicks go
 * to action objects that fill the shared detail-dialog states.
 */
package com.galrono.voice.ui.screens.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.galrono.voice.components.StaffSalaryCard
import com.galrono.voice.models.AppUser
import com.galrono.voice.models.AttendanceRecord
import com.galrono.voice.viewmodels.AttendanceViewModel
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Keeps State holders rather than plain values, so each call reads the current values and the row
 * recomposes when they change.
 */
class StaffItemContent(
    private val items: List<AppUser>,
    private val isAdmin: Boolean,
    private val isToday: Boolean,
    private val userRole: String,
    private val viewModel: AttendanceViewModel,
    private val attendanceRecordsState: State<List<AttendanceRecord>>,
    private val userProfileState: State<AppUser?>,
    private val staffEarningsState: State<Map<String, Double>>,
    private val selectedStaffForDeductionState: MutableState<AppUser?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val item = items[idx]
        // Takes the first record whose staffId matches. With no record, the row gets a null
        // status, no billing time and a zero deduction.
        val record = attendanceRecordsState.value.find { it.staffId == item.uid }
        val lastTimeStr = record?.lastBillingTime?.toDate()?.let { SimpleDateFormat("hh:mm a", Locale.getDefault()).format(it) }
        // Admins can always deduct. Anyone else can only on their own row, when their role is
        // "staff" and the list is for today. The result is passed to the row as isAdmin.
        val canDeduct = if (isAdmin) true else isToday && userRole == "staff" && item.uid == userProfileState.value?.uid
        // Staff with no earnings entry show 0. Below, "%.0f" rounds to whole rupees, so 99.6 shows
        // as "₹100 earned".
        val totalEarnings = staffEarningsState.value[item.uid] ?: 0.0

        // The display name falls back from nickname to name, then to "Staff " plus the first four
        // characters of the uid.
        com.galrono.voice.components.StaffAttendanceRow(
            name = if (item.nickname.isNotEmpty()) item.nickname else (if (item.name.isNotEmpty()) item.name else "Staff ${item.uid.take(4)}"),
            role = "${item.role} • ₹${String.format(Locale.US, "%.0f", totalEarnings)} earned",
            status = record?.status,
            // The last billing time is only shown for attendance marked automatically by a voice bill
            lastBillingTime = if (record?.markedBy == "auto_voice_bill") lastTimeStr else null,
            deductionAmount = record?.deductionAmount ?: 0.0,
            isAdmin = canDeduct,
            onMarkAttendance = {
                viewModel.markPermanentAttendance(item.uid, it)
            },
            onAddDeduction = {
                selectedStaffForDeductionState.value = item
            }
        )
    }
}

/**
 * One payroll row of PayrollReportScreen.
 */
class PayrollStaffItemContent(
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
        // Statuses must match these exact strings; a record with any other status lands in none of
        // the three day buckets.
        val staffRecords = monthlyAttendanceState.value.filter { it.staffId == staff.uid }
        val presentRecords = staffRecords.filter { it.status == "Present" }
        val absentRecords = staffRecords.filter { it.status == "Absent" }
        val halfDayRecords = staffRecords.filter { it.status == "Half Day" }
        // Deductions are collected from every record of this staff member, whatever its status, so
        // a deducted absent day still counts.
        val deductionRecords = staffRecords.filter { it.deductionAmount > 0.0 }
        var totalDeduction = 0.0
        for (record in deductionRecords) {
            totalDeduction += record.deductionAmount
        }
        // Daily rate assumes a 30-day month
        val dailyRate = if (staff.monthlySalary > 0.0) staff.monthlySalary / 30.0 else 0.0
        // Example: a monthly salary of 30000 gives a daily rate of 1000. Then 20 present days, 2
        // half days and 500 in deductions give 20000 + 1000 − 500 = 20500. Absent days earn
        // nothing, and the total is clamped so it never goes below 0.
        val netSalary = (presentRecords.size * dailyRate + halfDayRecords.size * dailyRate * 0.5 - totalDeduction)
            .coerceAtLeast(0.0)

        // The action is rebuilt only when the staff member or the filtered list changes, with the
        // keys compared by equals.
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

        // Arguments are passed by position, so their order must match the StaffSalaryCard
        // parameters.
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
