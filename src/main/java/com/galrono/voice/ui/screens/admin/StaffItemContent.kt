package com.galrono.voice.ui.screens.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.galrono.voice.viewmodels.AttendanceViewModel
import java.text.SimpleDateFormat
import java.util.Locale

class StaffItemContent(
    private val items: List<com.galrono.voice.models.AppUser>,
    private val isAdmin: Boolean,
    private val isToday: Boolean,
    private val userRole: String,
    private val viewModel: AttendanceViewModel,
    private val attendanceRecordsDelegate: State<List<com.galrono.voice.models.AttendanceRecord>>,
    private val userProfileDelegate: State<com.galrono.voice.models.AppUser?>,
    private val staffEarningsDelegate: State<Map<String, Double>>,
    private val selectedStaffForDeductionDelegate: androidx.compose.runtime.MutableState<com.galrono.voice.models.AppUser?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val i = idx
        // idx must be within items, or this throws.
        val item = items[i]
        // Uses the first record for this staff member; with none, status is null and deduction
        // shows 0.
        val record = attendanceRecordsDelegate.value.find { it.staffId == item.uid }
        val lastTimeStr = record?.lastBillingTime?.toDate()?.let { SimpleDateFormat("hh:mm a", Locale.getDefault()).format(it) }
        // Admins can always deduct; anyone else only on today's view, with role exactly "staff",
        // and only on their own row. This result is what the row receives as isAdmin.
        val canDeduct = if (isAdmin) true else isToday && userRole == "staff" && item.uid == userProfileDelegate.value?.uid
        // Missing earnings show as 0; the row rounds to whole rupees, so 1234.6 shows as 1235.
        val totalEarnings = staffEarningsDelegate.value[item.uid] ?: 0.0

        com.galrono.voice.components.StaffAttendanceRow(
            name = if (item.nickname.isNotEmpty()) item.nickname else (if (item.name.isNotEmpty()) item.name else "Staff ${item.uid.take(4)}"),
            role = "${item.role} • ₹${String.format(java.util.Locale.US, "%.0f", totalEarnings)} earned",
            status = record?.status,
            // The last billing time is only shown for attendance marked automatically by a voice bill
            lastBillingTime = if (record?.markedBy == "auto_voice_bill") lastTimeStr else null,
            deductionAmount = record?.deductionAmount ?: 0.0,
            isAdmin = canDeduct,
            onMarkAttendance = {
                viewModel.markPermanentAttendance(item.uid)
            },
            onAddDeduction = {
                selectedStaffForDeductionDelegate.value = item
            }
        )
    }
}
