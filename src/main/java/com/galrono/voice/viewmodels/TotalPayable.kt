/*
 * Adds up the same per-user pay as calculateStaffEarnings into one total for the users given.
 */
package com.galrono.voice.viewmodels

import com.galrono.voice.models.AppUser
import com.galrono.voice.models.AttendanceRecord

fun calculateTotalPayable(users: List<AppUser>, records: List<AttendanceRecord>): Double {
    var total = 0.0
    val recordsByStaff = records.groupBy { it.staffId }

    for (staff in users) {
        val currentRecords = recordsByStaff[staff.uid] ?: emptyList()
        // Daily rate is based on a 30-day month
        val activeDailyRate = if (staff.monthlySalary > 0) (staff.monthlySalary / 30.0) else 0.0
        
        val presentDays = currentRecords.count { it.status == "Present" }
        val halfDays = currentRecords.count { it.status == "Half Day" }
        val totalDeductions = currentRecords.sumOf { it.deductionAmount }

        // Each user is clamped at zero before adding, so one user's excess deductions never lower
        // the total, and a repeated uid is counted each time.
        total += ((presentDays * activeDailyRate) + (halfDays * activeDailyRate * 0.5) - totalDeductions).coerceAtLeast(0.0)
    }
    return total
}
