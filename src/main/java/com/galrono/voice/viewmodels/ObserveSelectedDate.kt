/*
 * For each selected date, reloads that date's attendance and the store's staff breakdown.
 */
package com.galrono.voice.viewmodels

internal suspend fun AttendanceViewModel.observeSelectedDate(effectiveStoreId: String) {
    selectedDate.collect { date ->
        observeAttendanceForDate(date)
        fetchStaffBreakdownForDate(effectiveStoreId, date)
    }
}
