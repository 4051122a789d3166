/*
 * Computes each user's pay from their attendance records, keyed by uid: a daily rate times full
 * and half days, minus deductions.
 */
package com.galrono.voice.viewmodels

import com.galrono.voice.models.AppUser
import com.galrono.voice.models.AttendanceRecord

fun calculateStaffEarnings(users: List<AppUser>, records: List<AttendanceRecord>): Map<String, Double> {
    val result = mutableMapOf<String, Double>()
    val recordsByStaff = records.groupBy { it.staffId }

    for (staff in users) {
        // Users with no records still get an entry of 0.0.
        val currentRecords = recordsByStaff[staff.uid] ?: emptyList()
        // Daily rate is based on a 30-day month
        val activeDailyRate = if (staff.monthlySalary > 0) (staff.monthlySalary / 30.0) else 0.0
        
        val presentDays = currentRecords.count { it.status == "Present" }
        val halfDays = currentRecords.count { it.status == "Half Day" }
        val totalDeductions = currentRecords.sumOf { it.deductionAmount }

        // E.g. salary 3000 gives 100 a day; 20 present and 2 half days with 150 deducted gives
        // 2000 + 100 - 150 = 1950.
        val earnings = (presentDays * activeDailyRate) + (halfDays * activeDailyRate * 0.5) - totalDeductions
        // Pay never goes below zero, and a repeated uid keeps only its last result.
        result[staff.uid] = earnings.coerceAtLeast(0.0)
    }
    return result
}
