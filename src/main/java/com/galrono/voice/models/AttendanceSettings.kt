/*
 * Holds per-store attendance options; every field has a default, so a no-argument constructor
 * exists.
 */
package com.galrono.voice.models

data class AttendanceSettings(
    val storeId: String = "",
    val isAutoAttendanceEnabled: Boolean = true,
    val cutoffTime: String = "10:00 AM",
    val weeklyOffDays: List<String> = listOf("Sunday"),
    val isWorkspaceEnabled: Boolean = true
)
